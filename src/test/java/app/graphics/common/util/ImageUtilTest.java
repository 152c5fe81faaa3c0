/*
 * Checks the blur and JPEG helpers on real bitmap pixels, which the native graphics mode provides
 * under Robolectric.
 */
package app.graphics.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Test
    public void blurTurnsASharpEdgeIntoAGradient() {
        final Bitmap sharp = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 4; y++) {
                sharp.setPixel(x, y, Color.WHITE);
            }
        }
        final Bitmap blurred = BlurUtil.blur(sharp, 3);
        assertEquals(20, blurred.getWidth());
        assertEquals(4, blurred.getHeight());
        // The source keeps its sharp edge, so blur did not change it in place.
        assertEquals(Color.WHITE, sharp.getPixel(10, 2));
        assertEquals(Color.BLACK, blurred.getPixel(0, 2));
        assertEquals(Color.WHITE, blurred.getPixel(19, 2));
        int previous = 0;
        // With radius 3 each output averages seven pixels. At x = 7 the window holds one white
        // pixel (255 / 7 = 36), and at x = 12 it holds six (1530 / 7 = 218). So red climbs
        // strictly and stays below 255, and the identical rows leave the column pass unchanged.
        for (int x = 7; x <= 12; x++) {
            final int red = Color.red(blurred.getPixel(x, 2));
            assertTrue(red > previous && red < 255);
            assertEquals(255, Color.alpha(blurred.getPixel(x, 2)));
            previous = red;
        }
    }

    @Test
    public void saveFailsForAFileItCannotWrite() {
        final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The folder does not exist, so opening the stream fails before anything is written.
        assertFalse(ImageSaver.save(bitmap, new File("no-such-folder/wallpaper.jpg")));
    }
}
