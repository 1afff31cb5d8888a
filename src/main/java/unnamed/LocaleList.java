/*
 * Describes an indexed collection of Locale objects, plus a tag and an underlying value.
 */
package unnamed;

import java.util.Locale;

public interface LocaleList {

    String getTag();

    Object getValue();

    Locale get(int index);

    boolean isEmpty();

    int size();

}
