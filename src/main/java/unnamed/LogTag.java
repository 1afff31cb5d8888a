/*
 * Fetches the tag from TagProvider once, during class initialisation, and always returns that same
 * value afterwards.
 */
package unnamed;

public final class LogTag {
    public static final String TAG;

    static {
        TAG = TagProvider.getTag();
    }

    public static final String getTag() {
        return TAG;
    }
}
