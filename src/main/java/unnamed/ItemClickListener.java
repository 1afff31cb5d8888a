package unnamed;

import android.view.View;

/**
 * Taps and long presses on a RecyclerView row, as reported by RecyclerItemTouchListener.
 */
public interface ItemClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
