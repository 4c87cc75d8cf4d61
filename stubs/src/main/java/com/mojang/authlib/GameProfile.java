// Stand-in for authlib's GameProfile (not Mojang's code): only what Bookling Gear calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name (type only beyond its constructor). */
public class GameProfile {
    public GameProfile(UUID id, String name) {
    }
}
