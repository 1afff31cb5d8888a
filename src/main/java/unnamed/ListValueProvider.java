/*
 * A singleton Producer whose resolve returns a new object from ValueFactory.newValue on every
 * call.
 */
package unnamed;

import java.util.List;

public final class ListValueProvider implements Producer {
    public static final ListValueProvider instance = new ListValueProvider();
    
    @Override
    public final Object resolve() {
        List items = ListRegistry.items;
        return ValueFactory.newValue();
    }
}
