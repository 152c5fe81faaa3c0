/*
 * Shows a keyboard preview over a blurred copy of the app's wallpaper drawable, with a finger
 * image that moves toward an install button and sets off a ripple on it each cycle. After
 * inflation, the drawable is written to a JPEG in the external files directory and loaded into the
 * preview with Glide; the loaded bitmap is blurred on a worker thread and posted back as the
 * background. The first layout places the preview panel and the finger, and creates a repeating
 * finger animator whose listener starts the ripple on every repeat. The `attached` flag, set and
 * cleared by window attach and detach, gates blur results; detach also cancels the animation and
 * drops the listener.
 */
package com.bralerix.plugin.view;

import app.graphics.common.util.BlurUtil;
import app.graphics.common.util.ImageSaver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.cool.smoke.skull.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    private ImageView blurBackground;
    private ImageView keyboardScreenshot;
    private RelativeLayout previewLayout;
    private TextView installDescription;
    private RippleTextView installButton;
    /**
     * Guards the one-time call to `updateLayout` from `onLayout`.
     */
    private boolean laidOut;
    private ValueAnimator fingerAnimator;
    private RippleFollowListener rippleListener;
    private ImageView fingerView;
    /**
     * Read from the blur worker thread as well as the UI thread, so late blur results are skipped
     * once the view leaves the window.
     */
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuses one listener when it exists, as it is already added. Swapping its ripple view cancels
     * any ripple still running on the old view.
     */
    private void attachRippleListener(RippleTextView rippleView) {
        if (rippleListener != null) {
            rippleListener.setRippleView(rippleView);
        } else {
            rippleListener = new RippleFollowListener(rippleView, fingerView);
            fingerAnimator.addListener(rippleListener);
        }
    }

    /**
     * Blurs with radius 25 on a fresh single-thread executor and posts the result to the UI
     * thread. `attached` is checked twice because a detach can happen between the worker's check
     * and the posted runnable. If the blur throws, the exception is dropped and the background
     * stays unset.
     */
    private void applyBlur(final Bitmap bitmap) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BlurUtil.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        // Lets the thread end once the blur has run.
        executor.shutdown();
    }

    /**
     * With `RESTART`, each cycle snaps back to the origin and fires `onAnimationRepeat`, which the
     * ripple listener relies on.
     */
    private ValueAnimator createFingerAnimator(View target, int offset, int duration) {
        // Both axes use the same offset, so the finger moves diagonally up and left.
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -offset);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -offset);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * `cancel` stops the animator at its current translation. `restartFingerAnimation` later
     * starts it again from zero.
     */
    public void stopFingerAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    /**
     * `getIdentifier` returns 0 when the package has no drawable named "wallpaper", and that case
     * falls back to the bundled keyboard background.
     */
    private int getWallpaperResId(Resources res, String pkg) {
        try {
            // first check if background image exists
            final int resId = res.getIdentifier("wallpaper", "drawable", pkg);
            if (resId != 0) {
                return resId;
            }
        } catch (Exception e) {
        }
        return R.drawable.keyboard_background;
    }

    public void updateLayout() {
        layoutPreview();
        showFinger();
    }

    public void pauseAnimation() {
        stopFingerAnimation();
    }

    public void resumeAnimation() {
        restartFingerAnimation();
    }

    /**
     * Returns null when external storage is unavailable, when `ImageSaver.save` reports failure,
     * or when any step throws.
     */
    private File saveWallpaperToFile(Context context) {
        try {
            final File externalDir = context.getExternalFilesDir(null);
            if (externalDir == null) return null;
            final Resources res = context.getResources();
            final Bitmap bg = BitmapFactory.decodeResource(res, getWallpaperResId(res, context.getPackageName()));
            final File imgFile = new File(externalDir, "wallpaper.jpg");
            if (ImageSaver.save(bg, imgFile)) {
                return imgFile;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void loadScreenshot() {
        // Both callbacks return false, so Glide still applies its own handling to
        // `keyboardScreenshot`. The blur runs only on a successful load while attached.
        Glide.with(getContext())
                .load(saveWallpaperToFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(final Exception e, final File model,
                                               final Target<Bitmap> target, final boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, final File model,
                                                   final Target<Bitmap> target, final boolean isFirstResource, final boolean isFromMemoryCache) {
                        if (attached) {
                            applyBlur(bitmap);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    /**
     * `showFinger` repositions the finger and reattaches a ripple listener if a detach dropped it.
     * Cancel followed by start then restarts the cycle from the origin. `fingerView` must already
     * be inflated.
     */
    public void restartFingerAnimation() {
        showFinger();
        if (this.fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Clearing the ripple view cancels any ripple in progress. Removing and dropping the
        // listener makes the next `showFinger` build and add a new one.
        if (rippleListener != null) {
            // A non-null `rippleListener` implies `fingerAnimator` is non-null, because the
            // listener is only created in `attachRippleListener`, which adds it to that animator.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFingerView(null);
            rippleListener.setRippleView(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);
        // Loading starts right after the child views are found, because the Glide callback writes
        // into `keyboardScreenshot` and `blurBackground`.
        loadScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Width and height are only known after layout, so positioning waits for the first pass.
        // Changing layout params triggers another layout, and the flag keeps that from repeating
        // `updateLayout`.
        if (!laidOut) {
            updateLayout();
            laidOut = true;
        }
    }

    /**
     * Make the finger and ripple view show in appropriate position
     */
    private void showFinger() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.description);
        final ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        // The finger sits below the description, three quarters of the way across, and lower by
        // half the button's layout-param height plus its top margin. Example: width 1080, height
        // 120 and top margin 40 give margins of 810 left and 100 top.
        layoutParams.setMargins(getWidth() * 3 / 4, marginLP.height / 2 + marginLP.topMargin, 0, 0);
        fingerView.setLayoutParams(layoutParams);
        fingerView.setVisibility(View.VISIBLE);
        // Only the first call creates and starts the animator. Later calls just point the ripple
        // listener at the button, adding one only after a detach dropped it.
        if (fingerAnimator == null) {
            // The travel scales with screen height. Example: 1920 × 8 / 1080 = 14 px in integer
            // math, covered in 1000 ms.
            fingerAnimator = createFingerAnimator(fingerView, getResources().getDisplayMetrics().heightPixels * 8 / 1080, 1000);
            attachRippleListener(installButton);
            fingerAnimator.start();
        } else {
            attachRippleListener(installButton);
        }
    }

    /**
     * Offsets the preview panel by half of the space left below the install button.
     * If there is no space left, scrolls so that the install button is visible.
     */
    private void layoutPreview() {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Example: a height of 1600 and a button bottom of 1400 give a top margin of 100. A button
        // bottom of 1800 gives −100, so the view scrolls by 200 and the margin becomes 0.
        final int top = (this.getHeight() - installButton.getBottom()) / 2;
        int topMargin = top;
        if (top < 0) {
            // Scroll so that the install button is visible
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }
        layoutParams.topMargin = topMargin;
        previewLayout.setLayoutParams(layoutParams);
    }

    public void setInstallDescription(CharSequence description) {
        // Calls made before inflation, or with null or empty text, leave the current text and
        // visibility unchanged.
        if (installDescription == null || TextUtils.isEmpty(description)) {
            return;
        }
        installDescription.setText(description);
        installDescription.setVisibility(VISIBLE);
    }

    public void setOnInstallListener(OnClickListener onClickListener) {
        // A null listener is ignored, so it cannot clear a listener that was set earlier.
        if (onClickListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onClickListener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener onClickListener) {
        // As with the install listener, null is ignored and the listener only applies once the
        // preview panel has been found.
        if (onClickListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Being a static class, it holds no hidden reference to the enclosing view. Only its two
     * explicit view fields are kept, and both are nulled on detach.
     */
    public static class RippleFollowListener extends AnimatorListenerAdapter {

        RippleTextView rippleView;
        ImageView fingerView;

        public RippleFollowListener(RippleTextView rippleView, ImageView fingerView) {
            this.rippleView = rippleView;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        public void setRippleView(RippleTextView rippleView) {
            // The ripple on the previous view is cancelled before the swap. Passing null cancels
            // it and leaves no target.
            if (this.rippleView != null) {
                this.rippleView.cancelRipple();
            }
            this.rippleView = rippleView;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // `getLeft` and `getTop` ignore translation, so the ripple starts at the finger's
            // resting layout position relative to the button. Example: finger left 810 and button
            // left 60 give x = 750. Both views must be non-null; detach removes this listener
            // before nulling them.
            rippleView.startRipple(fingerView.getLeft() - rippleView.getLeft(), fingerView.getTop() - rippleView.getTop());
        }
    }
}
