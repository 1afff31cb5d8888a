package unnamed;

public final class LogTag {
    public static final String TAG;

    static {
        String changeTag = TagProvider.getTag();
        TAG = changeTag;
    }

    public static final String getTag2() {
        return TAG;
    }
}
