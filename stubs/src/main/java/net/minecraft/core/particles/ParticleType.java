// Stand-in for Minecraft 1.21.1's ParticleType (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.core.particles;

/** A kind of particle (type only). */
public abstract class ParticleType<T> {
}
