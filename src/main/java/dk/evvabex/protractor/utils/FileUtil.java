/*
 * Copies bytes from a stream or a file into a file, overwriting any file that already exists
 * there.
 */
package dk.evvabex.protractor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static void copyFile(File from, File to) throws IOException {
        copy(new FileInputStream(from), to);
    }

    /**
     * Writes the stream to the file and closes the stream.
     */
    public static void copy(InputStream in, File to) throws IOException {
        // Both the input stream and the file output are closed whether the copy ends normally or
        // throws. The output is closed first.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream. Each pass writes just the bytes read, which
            // may be fewer than 8192.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
