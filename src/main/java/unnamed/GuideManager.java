package unnamed;

import android.content.Context;

/**
 * Keeps the "guide" flag that tells MainActivity to offer the first-run guide.
 */
public class GuideManager {

    private final Context context;

    public GuideManager(Context context) {
        this.context = context;
    }

    public void setShown(boolean show) {
        UiUtils.getPreferences(context).edit().putBoolean("guide", show).apply();
    }
}
