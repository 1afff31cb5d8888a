// A stand-in for AndroidSwipeLayout's item manager of a RecyclerSwipeAdapter, for runs and tests.
// It remembers which positions are open, so a recycled row shows its own state, and keeps at most
// one row open at a time.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Map<SwipeLayout, PositionListener> shownLayouts = new HashMap<>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void bind(View view, int position) {
        SwipeLayout swipeLayout = view.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (swipeLayout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        PositionListener listener = shownLayouts.get(swipeLayout);
        if (listener == null) {
            listener = new PositionListener();
            swipeLayout.addSwipeListener(listener);
            shownLayouts.put(swipeLayout, listener);
        }
        listener.position = position;
        if (openPositions.contains(position)) {
            swipeLayout.open();
        } else {
            swipeLayout.close();
        }
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts.keySet()) {
            layout.close();
        }
    }

    public void removeShownLayouts(SwipeLayout layout) {
        PositionListener listener = shownLayouts.remove(layout);
        if (listener != null) {
            layout.removeSwipeListener(listener);
        }
    }

    private final class PositionListener extends SimpleSwipeListener {

        int position;

        @Override
        public void onOpen(SwipeLayout layout) {
            // Always keeps at most one row open, as the library's default Single mode does. Its
            // Multiple mode is not offered here.
            openPositions.clear();
            openPositions.add(position);
            for (SwipeLayout other : shownLayouts.keySet()) {
                if (other != layout) {
                    other.close();
                }
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }
    }
}
