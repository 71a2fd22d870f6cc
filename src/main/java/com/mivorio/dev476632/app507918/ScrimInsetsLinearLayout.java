/*
 * Linear layout that paints the insetForeground drawable over the system window inset bands around
 * its children. It reads the attribute from the styleable declared for the frame layout variant.
 * fitSystemWindows records the insets and turns drawing on when a drawable exists. draw fills the
 * top, bottom, left and right bands after the children are drawn.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * A single rectangle reused for all four bands on every draw pass.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;

    private InsetsCallback insetsCallback;
    public interface InsetsCallback {}

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without the scrim drawable draw() returns early.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // draw stays unused until fitSystemWindows clears this flag, which happens only if the
        // drawable loaded.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }
        int saveCount = canvas.save();
        // The canvas is shifted by the scroll offset so the bands track the visible edges, not the
        // scrolled content.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores its own copy of the insets; the scheduled redraw then paints the bands with the
        // new sizes.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true tells the framework the insets are consumed; super is not called, so no padding is
        // taken from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Releases the drawable's reference to this view once it leaves the window.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

}
