/*
 * Maps RecyclerView's scroll callbacks onto two hooks with no arguments: any real movement, and
 * reaching SCROLL_STATE_IDLE. The dragging and settling states are ignored.
 */
package com.telmemex.vpn;

import androidx.recyclerview.widget.RecyclerView;

public abstract class OnRcvScrollListener extends RecyclerView.OnScrollListener {

    /** The list moved; not called for the zero move of a layout pass. */
    public abstract void onScrolled();

    public abstract void onScrollIdle();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dx != 0 || dy != 0) {
            onScrolled();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Fires once each time the list comes to rest, whether after a drag or a fling.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            onScrollIdle();
        }
    }
}
