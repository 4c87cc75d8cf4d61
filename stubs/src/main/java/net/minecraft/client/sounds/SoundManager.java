// Stand-in for Minecraft 1.21.1's SoundManager (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.launcher.game.Console;

/** Plays nothing; records every sound it is asked to play and prints {@code Played sound: <id>}. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public SoundManager(Options options) {
    }

    public void play(SoundInstance sound) {
        played.add(sound);
        Console.print("Played sound: " + sound.getLocation());
    }

    /** Stand-in only: the sounds played so far, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }
}
