package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.SpecialEffectsController;

/**
 * A factory for creating a {@link SpecialEffectsController} for a particular
 * {@link ViewGroup}.
 */
public interface SpecialEffectsFactory {
	/**
	 * Creates a {@link SpecialEffectsController} for the given {@code container}.
	 * @param container the container to create a {@link SpecialEffectsController} for
	 * @return the new {@link SpecialEffectsController}
	 */
	SpecialEffectsController create(ViewGroup container);
}
