/*
 * Supplies one shared Producer instance whose produce method returns what ResultFactory.create
 * yields.
 */
package unnamed;

import java.util.List;

public final class ProducerSingleton implements Producer {
    public static final ProducerSingleton INSTANCE = new ProducerSingleton();

    @Override
    public final Object produce() {
        List items = ListHolder.items;
        return ResultFactory.create();
    }

}
