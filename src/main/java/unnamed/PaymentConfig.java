/*
 * Holds payment settings that are fixed once when the class loads: a tag from TagProvider, which
 * is passed to Checks.checkNotNull before it is stored, one method entry and two country codes.
 */
package unnamed;

import java.util.List;

public final class PaymentConfig {

    public static final String tag;
    public static final String[] methods;
    public static final List<String> countryCodes;

    static {
        String providedTag = TagProvider.getTag();
        Checks.checkNotNull(providedTag, "getTag()");
        tag = providedTag;
        methods = new String[]{"mbway"};
        countryCodes = Lists.listOf(new String[]{"PT", "ES"});
    }
    /**
     * Returns the shared array itself, so a caller who writes into it changes the value for every
     * later reader.
     */
    public static final String[] getMethods() {
        return methods;
    }
    public static final List getCountryCodes() {
        return countryCodes;
    }
    public static final String getTag() {
        return tag;
    }
}
