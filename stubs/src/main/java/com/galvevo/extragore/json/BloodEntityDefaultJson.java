// Stand-in for Extra Gore's BloodEntityDefaultJson (not its code): only what Bookling Gear calls.
package com.galvevo.extragore.json;

import com.google.gson.JsonObject;

/** The built-in blood profile. */
public final class BloodEntityDefaultJson {
    private BloodEntityDefaultJson() {
    }

    /** A new root of a profile file: version, the built-in defaults and no groups. */
    public static JsonObject createRoot() {
        JsonObject defaults = new JsonObject();
        defaults.addProperty("color", "#8A0303");
        defaults.addProperty("style", BloodStyle.DROPS.name());
        defaults.addProperty("amalgamation", BloodAmalgamationPolicy.ALL.name());
        defaults.addProperty("brightness", BloodBrightnessMode.WORLD.name());
        defaults.addProperty("count", 24);
        defaults.add("speed", range(0.1, 0.6));
        defaults.addProperty("dripChance", 0.2);
        defaults.addProperty("viscosity", 0.5);
        defaults.add("scale", range(0.5, 1.2));
        defaults.add("life", range(20, 80));
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("defaults", defaults);
        root.add("groups", new JsonObject());
        return root;
    }

    private static JsonObject range(Number min, Number max) {
        JsonObject range = new JsonObject();
        range.addProperty("min", min);
        range.addProperty("max", max);
        return range;
    }
}
