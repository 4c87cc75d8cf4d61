// Stand-in for Minecraft 1.21.1's NumericTag (not the game's code): only what Bookling Gear calls.
package net.minecraft.nbt;

/** A tag holding a number, readable as any numeric type. */
public abstract class NumericTag implements Tag {
    /** The stored number. */
    public abstract Number getAsNumber();

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((NumericTag) other).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
