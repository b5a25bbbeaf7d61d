/*
 * Collects every byte of an input stream in memory in 8 KB chunks, then decodes them with the
 * named charset; an unknown charset name throws after reading.
 */
package net.obretro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static String asString(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } finally {
            // Closing in finally also covers a read failure or a bad charset name.
            in.close();
        }
    }
}
