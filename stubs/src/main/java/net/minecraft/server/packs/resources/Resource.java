// Stand-in for Minecraft 1.21.1's Resource (not the game's code): only what Bookling Gear calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One resource file found by a resource manager. */
public class Resource {
    private final URL url;

    Resource(URL url) {
        this.url = url;
    }

    /** Opens the resource's contents; the caller closes the stream. */
    public InputStream open() throws IOException {
        return url.openStream();
    }
}
