/*
 * Loads named files from the jar's root as bytes or as images, through one lazily created shared
 * instance.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads resources from the jar's root. */
public final class ResourceLoader {
    private static ResourceLoader loader;

    public static ResourceLoader instance() {
        if (loader == null) {
            loader = new ResourceLoader();
        }
        return loader;
    }

    public byte[] readBytes(String name) {
        // The leading slash makes the name absolute, so it is not resolved against this class's
        // package.
        InputStream in = getClass().getResourceAsStream(new StringBuffer("/").append(name).toString());
        if (in == null) {
            // A missing resource and a read error both surface as an IllegalArgumentException
            // carrying the name.
            throw new IllegalArgumentException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops on -1, which read returns at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(name);
        }
    }

    public Image readImage(String name) {
        byte[] data = readBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
