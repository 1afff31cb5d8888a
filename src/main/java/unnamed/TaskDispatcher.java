/*
 * A singleton coroutine dispatcher that hands every runnable to ComputationScheduler.dispatchTask
 * with the shared task context and a false flag.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public final class TaskDispatcher extends CoroutineDispatcher {
    public static final TaskDispatcher INSTANCE = new TaskDispatcher();
    
    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        ComputationScheduler.INSTANCE.dispatchTask(runnable, TaskContexts.SHARED, false);
    }
}
