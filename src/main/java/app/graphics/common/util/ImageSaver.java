/*
 * Saves a bitmap as a quality-90 JPEG; a file that cannot be opened, written or closed gives false
 * instead of an exception.
 */
package app.graphics.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    /** Writes the bitmap to the file as a JPEG; false when it could not be written. */
    public static boolean save(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
