/*
 * Draws a white circle over a text view's own content, driven by one ValueAnimator whose updates
 * only ask for a redraw. Each frame, onDraw reads the animator's fraction to size and fade the
 * circle. Starting a ripple cancels the old animator first, so at most one runs. A finished
 * animator stays in the field but is ignored, because it no longer runs.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** A button text that shows a ripple growing from a point over it and fading out. */
public class RippleTextView extends TextView {

    /**
     * Only its alpha changes per frame; the colour is set once in the constructor.
     */
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;

    /**
     * The only constructor takes attributes, the form a layout inflater calls.
     */
    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    /** Starts a ripple from (x, y) in this view's coordinates, restarting any that runs. */
    public void startRipple(int x, int y) {
        cancelRipple();
        rippleX = x;
        rippleY = y;
        // Shorter than the finger's 1000 ms cycle, so each ripple ends before the next starts.
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(600);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    /** Stops any ripple and clears it from the view. */
    public void cancelRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleAnimator == null || !rippleAnimator.isRunning()) {
            return;
        }
        final float fraction = rippleAnimator.getAnimatedFraction();
        // Grows to reach the farthest corner while it fades out.
        final float maxRadius = (float) Math.hypot(Math.max(rippleX, getWidth() - rippleX),
                Math.max(rippleY, getHeight() - rippleY));
        // Alpha falls from 0x99 to 0: halfway it is (int) (153 * 0.5) = 76.
        ripplePaint.setAlpha((int) (0x99 * (1 - fraction)));
        // At least 1 pixel, so even the first frame draws a dot.
        canvas.drawCircle(rippleX, rippleY, Math.max(1f, maxRadius * fraction), ripplePaint);
    }
}
