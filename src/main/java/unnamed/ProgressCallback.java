/*
 * Callback interface: one start notice, then a setTransitionVisibility result.
 */
package unnamed;

import com.cardinalcommerce.a.setTransitionVisibility;

public interface ProgressCallback {
  public void onStarted();

  public void onResult(setTransitionVisibility result);
}
