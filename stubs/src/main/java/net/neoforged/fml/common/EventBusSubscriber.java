// Stand-in for NeoForge 21.1's EventBusSubscriber (not the loader's code): only what Bookling Gear uses.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** Marks a class whose static {@code @SubscribeEvent} methods the launcher registers on a bus. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The owning mod; empty means the mod whose package holds the class. */
    String modid() default "";

    /** The bus to register on. */
    Bus bus() default Bus.GAME;

    /** The two buses: the game bus (NeoForge.EVENT_BUS) and the owning mod's bus. */
    enum Bus {
        GAME,
        MOD
    }
}
