package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A textview that is scrolling when the window focus is lost
 * (a standard TextView stops scrolling if the window has lost focus)
 *
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        // Always reporting focus keeps the marquee running while another view holds focus.
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are not passed to TextView, so scrolling does not stop.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Only window focus gains reach TextView, because a loss would stop the marquee.
        if (focused) {

        super.onWindowFocusChanged(focused);
        }
    }
}
