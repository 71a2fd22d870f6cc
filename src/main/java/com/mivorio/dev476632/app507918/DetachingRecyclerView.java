/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, so a detached
 * list holds neither adapter nor bound item views.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views while the adapter is removed; an adapter
        // must be set again after reattaching.
        swapAdapter(null, true);
    }

}
