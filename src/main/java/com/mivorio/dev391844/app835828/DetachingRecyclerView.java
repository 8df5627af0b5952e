/*
 * A RecyclerView that drops its adapter when it is removed from its window, so a detached view and
 * its adapter no longer reference each other.
 */
package com.mivorio.dev391844.app835828;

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
        // The superclass detach runs first; then the adapter is swapped for none, and the true
        // flag removes and recycles the item views already shown.
        super.onDetachedFromWindow();
        // release the adapter so it no longer holds on to this view
        swapAdapter(null, true);
    }
}
