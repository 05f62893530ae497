/*
 * Draws a drawable over the strips of a frame layout that system window insets cover.
 * fitSystemWindows stores a copy of the insets and turns drawing on when a scrim drawable exists.
 * draw then paints the children first and the scrim on top in four strips. The drawable's callback
 * is tied to window attachment.
 */
package com.fenvanix.wisconsinusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link android.widget.FrameLayout} that draws scrims on the top, bottom, right and left
 * system window insets it receives in {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface InsetsCallback {
    }

    /**
     * Stored by setOnInsetsCallback; the interface declares no methods.
     */
    private InsetsCallback insetsCallback;

    private Drawable scrimDrawable;

    /**
     * Null until the first fitSystemWindows call; draw paints no scrim while it is null.
     */
    private Rect systemInsets;

    /**
     * Reused for every strip, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }


    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Attribute index 0 of the styleable is read as the scrim drawable; if it is absent,
        // scrimDrawable stays null.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(0);
        array.recycle();

        // Drawing stays off until insets arrive; fitSystemWindows turns it back on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first so the scrim lands on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed on screen while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080 by 1920 view with insets top 63, bottom 126, left and right 0 gets a
            // top strip (0,0,1080,63) and a bottom strip (0,1794,1080,1920); the side strips,
            // spanning 63 to 1794, have zero width.
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips run only between the top and bottom strips, so corners are not
            // painted twice.
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A copy is kept so that later changes to the caller's Rect do not move the scrims.
        systemInsets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With the view as its callback, a changing drawable can request redraws; the callback
            // is cleared on detach so the drawable no longer points at a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Assigns an {@link InsetsCallback}
     *
     * @param callback a callback
     */
    public void setOnInsetsCallback(final InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
