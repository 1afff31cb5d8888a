/*
 * A singleton Producer whose getElapsedTime returns Clock.elapsedTime() cast to int and boxed as
 * an Integer.
 */
package unnamed;

import java.util.List;

public final class TimeSource implements Producer {
    public static final TimeSource INSTANCE;

    static {
        INSTANCE = new TimeSource();
    }
    @Override
    public final java.lang.Object getElapsedTime() {
        List list = ListHolder.LIST;
        return (int) Clock.elapsedTime();
    }
}
