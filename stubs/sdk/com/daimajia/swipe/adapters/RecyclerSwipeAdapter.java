// A stand-in for AndroidSwipeLayout's RecyclerSwipeAdapter, for runs and tests: a RecyclerView
// adapter whose rows hold a SwipeLayout, with the item manager that keeps their open state.
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;

/**
 * The library's adapter also has its own open, close and mode methods; here only mItemManger is
 * exposed.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    /** The id of the SwipeLayout inside the row at this position. */
    public abstract int getSwipeLayoutResourceId(int position);
}
