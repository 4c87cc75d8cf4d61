// Stand-in for NeoForge 21.1's OnlyIn (not the loader's code): only what Bookling Gear uses.
package net.neoforged.api.distmarker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class or member as present on one physical side only; the stand-in strips nothing. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface OnlyIn {
    /** The side the element belongs to. */
    Dist value();
}
