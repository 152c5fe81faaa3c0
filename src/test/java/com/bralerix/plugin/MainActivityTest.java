/*
 * Runs the real activity under Robolectric and asserts what WallpaperInstallView lays out, draws
 * and animates. Each test takes the screen from the content frame. The finger tests pause the
 * choreographer, so animation time passes only in the 16 ms frames that idle runs. Bitmaps that
 * arrive later are polled with awaitBitmap, and drawnPixel renders a view offscreen so a ripple
 * can be spotted.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralerix.plugin.view.RippleTextView;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.cool.smoke.skull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity activity;

    private WallpaperInstallView start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The cast relies on the screen being the first child of the content frame.
        return (WallpaperInstallView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Frames run only as the test moves the clock, so the finger's cycle can be watched. */
    private WallpaperInstallView startWithPausedFrames() {
        ShadowChoreographer.setPaused(true);
        // Each frame then needs 16 ms of clock, matching the step that idle takes.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        final WallpaperInstallView view = start();
        idle(16);
        return view;
    }

    /** Moves the clock a frame at a time, so that each frame runs at its own time. */
    private static void idle(long millis) {
        // Only whole frames run, so the time rounds up to a multiple of 16: idle(10) moves 16 ms,
        // idle(500) 512 ms and idle(1050) 1056 ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Idles the main looper, in a bounded loop, until the image view shows a bitmap. */
    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        // Sleeping lets work off the main thread finish, and idling runs what it posted back; 100
        // rounds bound the wait at about five seconds of sleep.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle(10);
        }
        // If no bitmap ever arrived, this cast or the getBitmap call throws and fails the test.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Where the install button ended on the first layout: the screenshot was still empty then, so
     * the button sat below a panel of no height at the top.
     */
    private static int firstButtonBottom(View view) {
        // Taking away the preview's bottom removes its margin and height. For example, a button
        // bottom of 900 and a preview bottom of 600 give 300.
        return view.findViewById(R.id.install).getBottom() - view.findViewById(R.id.rlPreview).getBottom();
    }

    private static int drawnPixel(View view, int x, int y) {
        // The bitmap matches the view's size, so x and y are in the view's own coordinates, and
        // everything its onDraw paints, ripple included, reaches the pixel.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void startShowsTheInstallScreen() {
        final WallpaperInstallView view = start();
        for (int id : new int[] {R.id.iv_bg_blur, R.id.scrollView, R.id.rlPreview, R.id.keyboard_screenshot,
                R.id.description, R.id.install, R.id.finger}) {
            assertNotNull(view.findViewById(id));
        }
        assertEquals("Install", ((TextView) view.findViewById(R.id.install)).getText().toString());
    }

    @Test
    public void previewTakesHalfTheSpaceLeftBelowTheButton() {
        final WallpaperInstallView view = start();
        final View preview = view.findViewById(R.id.rlPreview);
        final int margin = ((RelativeLayout.LayoutParams) preview.getLayoutParams()).topMargin;
        assertTrue(margin > 0);
        // With a 1000-pixel-tall view and a first button bottom of 400, the expected margin is
        // (1000 - 400) / 2 = 300.
        assertEquals((view.getHeight() - firstButtonBottom(view)) / 2, margin);
    }

    @Test
    @Config(qualifiers = "w320dp-h100dp")
    public void shortScreenScrollsTheButtonIntoView() {
        final WallpaperInstallView view = start();
        final ScrollView scrollView = view.findViewById(R.id.scrollView);
        final int overflow = firstButtonBottom(view) - view.getHeight();
        assertTrue(overflow > 0);
        // The expected scroll brings the button's bottom exactly to the view's bottom, with no
        // margin left above the preview.
        assertEquals(overflow, scrollView.getScrollY());
        assertEquals(0, ((RelativeLayout.LayoutParams) view.findViewById(R.id.rlPreview).getLayoutParams()).topMargin);
    }

    @Test
    public void descriptionShowsOnlyNonEmptyText() {
        final WallpaperInstallView view = start();
        final TextView description = view.findViewById(R.id.description);
        assertEquals(View.GONE, description.getVisibility());
        view.setInstallDescription("Tap to install");
        // The empty text is expected to be ignored, keeping the earlier text and visibility.
        view.setInstallDescription("");
        assertEquals("Tap to install", description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    @Test
    public void clicksReachTheListenersAndNullKeepsThem() {
        final WallpaperInstallView view = start();
        final AtomicInteger installs = new AtomicInteger();
        final AtomicInteger previews = new AtomicInteger();
        view.setOnInstallListener(v -> installs.incrementAndGet());
        view.setOnPreviewInstallListener(v -> previews.incrementAndGet());
        // Null is expected to keep the earlier listeners, so each click below is counted once.
        view.setOnInstallListener(null);
        view.setOnPreviewInstallListener(null);
        view.findViewById(R.id.install).performClick();
        view.findViewById(R.id.rlPreview).performClick();
        assertEquals(1, installs.get());
        assertEquals(1, previews.get());
    }

    /** The bundled wallpaper is solid #3050A0; JPEG and scaling may shift each channel a little. */
    private static void assertWallpaperColor(Bitmap bitmap) {
        final int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(0x30, (pixel >> 16) & 0xFF, 8);
        assertEquals(0x50, (pixel >> 8) & 0xFF, 8);
        assertEquals(0xA0, pixel & 0xFF, 8);
    }

    @Test
    public void previewShowsTheSavedWallpaper() throws Exception {
        final WallpaperInstallView view = start();
        // Starting the activity is expected to have written the wallpaper JPEG into the app's
        // external files folder.
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
        assertWallpaperColor(awaitBitmap(view.findViewById(R.id.keyboard_screenshot)));
    }

    @Test
    public void attachedViewBlursTheScreenshotIntoTheBackground() throws Exception {
        final WallpaperInstallView view = start();
        final Bitmap shown = awaitBitmap(view.findViewById(R.id.keyboard_screenshot));
        // The start's first result may come before the window attaches, so load again once attached.
        view.loadScreenshot();
        final Bitmap blurred = awaitBitmap(view.findViewById(R.id.iv_bg_blur));
        // A separate bitmap object shows the background is not the screenshot itself; a solid
        // colour blurs to the same colour, so the colour check still holds.
        assertNotSame(shown, blurred);
        assertWallpaperColor(blurred);
    }

    @Test
    public void fingerMovesAndEachRepeatRipplesTheButton() {
        final WallpaperInstallView view = startWithPausedFrames();
        final ImageView finger = view.findViewById(R.id.finger);
        final RippleTextView button = view.findViewById(R.id.install);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        assertEquals(View.VISIBLE, finger.getVisibility());
        assertEquals(R.id.description, params.getRule(RelativeLayout.BELOW));
        assertEquals(view.getWidth() * 3 / 4, finger.getLeft());
        // The finger's top-left corner in the button's coordinates is the point where the ripple
        // is looked for.
        final int x = finger.getLeft() - button.getLeft();
        final int y = finger.getTop() - button.getTop();
        final int plain = drawnPixel(button, x, y);
        // After 512 ms the finger is expected to have moved left.
        idle(500);
        assertTrue(finger.getTranslationX() < 0);
        // Another 560 ms passes the 1000 ms cycle, so a ripple should be drawn at the finger's
        // point.
        idle(550);
        assertNotEquals(plain, drawnPixel(button, x, y));

        // While paused, 304 ms of frames must leave the translation unchanged; after resuming it
        // must move again.
        view.pauseAnimation();
        final float paused = finger.getTranslationX();
        idle(300);
        assertEquals(paused, finger.getTranslationX(), 0f);
        view.resumeAnimation();
        idle(300);
        assertNotEquals(paused, finger.getTranslationX(), 0f);
    }

    @Test
    public void detachingCancelsTheFingerAndReattachingResumesIt() {
        final WallpaperInstallView view = startWithPausedFrames();
        view.resumeAnimation();
        final ImageView finger = view.findViewById(R.id.finger);
        final RippleTextView button = view.findViewById(R.id.install);
        final int x = finger.getLeft() - button.getLeft();
        final int y = finger.getTop() - button.getTop();
        final int plain = drawnPixel(button, x, y);
        idle(1050);
        final ViewGroup content = (ViewGroup) view.getParent();
        // Removing the view detaches it, which is expected to freeze the finger and clear the
        // ripple, so the button draws as it did at first.
        content.removeView(view);
        final float stopped = finger.getTranslationX();
        idle(300);
        assertEquals(stopped, finger.getTranslationX(), 0f);
        assertEquals(plain, drawnPixel(button, x, y));
        content.addView(view);
        // After re-adding and resuming, another 1056 ms must bring a ripple back.
        view.resumeAnimation();
        idle(1050);
        assertNotEquals(plain, drawnPixel(button, x, y));
    }
}
