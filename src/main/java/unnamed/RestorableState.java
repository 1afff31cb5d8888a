/*
 * Restores its state from the given Bundle during construction, delegating the work to
 * SavedStateBase.
 */
package unnamed;

import android.os.Bundle;

public class RestorableState extends SavedStateBase {

	public RestorableState(Bundle bundle) {
		restoreState(bundle);
	}

	@Override
	public void restoreState(Bundle bundle) {
		super.restoreState(bundle);
	}

}
