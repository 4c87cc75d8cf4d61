// Stand-in for Extra Gore's BloodBrightnessMode (not its code): the constants Bookling Gear reads.
package com.galvevo.extragore.json;

/** How bright blood particles are drawn. */
public enum BloodBrightnessMode {
    WORLD,
    FULL_BRIGHT
}
