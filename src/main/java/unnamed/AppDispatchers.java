/*
 * Gathers the app's coroutine dispatchers as static constants: computation backed by
 * ComputationScheduler, I/O backed by IoScheduler and the unconfined dispatcher. getMainDispatcher
 * reads MainDispatcherHolder.dispatcher on each call instead of holding it in a field.
 */
package unnamed;

import kotlinx.coroutines.CoroutineDispatcher;

public final class AppDispatchers {
    public static final AppDispatchers INSTANCE = new AppDispatchers();
    public static final CoroutineDispatcher computationDispatcher = ComputationScheduler.INSTANCE;
    public static final CoroutineDispatcher unconfinedDispatcher = kotlinx.coroutines.Unconfined.INSTANCE;
    public static final CoroutineDispatcher ioDispatcher = IoScheduler.INSTANCE;

    public static final CoroutineDispatcher getComputationDispatcher() {
        return computationDispatcher;
    }

    public static final CoroutineDispatcher getIoDispatcher() {
        return ioDispatcher;
    }

    public static final MainDispatcher getMainDispatcher() {
        return MainDispatcherHolder.dispatcher;
    }
}
