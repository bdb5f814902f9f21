package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;

    /**
     * Get the singleton loader.
     */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Load an image from the resource bundle.
     * 
     * @param name resource name under /x/.
     * @return        image, or null on failure.
     */
    public static Image loadImage(String name) {
        try {
            // Uses only the absolute path, unlike loadBytes. An IOException yields null.
            return Image.createImage("/x/" + name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Read a resource from the bundle, trying the relative path first.
     * 
     * @param name resource name relative to /x/.
     * @return        byte array, or null if missing.
     */
    public final byte[] loadBytes(String name) {
        // A relative name resolves against this class's package, so a package-local copy is found
        // before the root one.
        String[] candidates = {"x/" + name, "/x/" + name};
        for (int i = 0; i < candidates.length; i++) {
            byte[] data = readStream(candidates[i]);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    private byte[] readStream(String path) {
        try {
            // A missing resource gives a null stream. The exception that read then raises is
            // caught, and this path reports null.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[100];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
