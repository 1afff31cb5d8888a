package unnamed;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The item animator of the payment and distributor lists.
 */
public class RecyclerItemAnimator extends DefaultItemAnimator {
}
