// Stand-in for DataFixerUpper's MapCodec (not Mojang's code): the type only, as Bookling Gear names it.
package com.mojang.serialization;

/** A codec of a map-like value (type only). */
public abstract class MapCodec<A> {
}
