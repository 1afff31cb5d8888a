package unnamed;

import java.util.Date;

/**
 * A class that holds the tag of a type.
 * Use this only with either {@link Date} or with subclasses of {@link Date}
 */
public abstract class DateTypeToken<T extends Date> {
    public final Class<T> type;

    public DateTypeToken(Class<T> type) {
        this.type = type;
    }

    /**
     * The braces create an anonymous subclass, required because the class is abstract.
     */
    public static final DateTypeToken<Date> DATE = new DateTypeToken<Date>(Date.class) {
    };
}
