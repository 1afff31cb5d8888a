/*
 * Runnable that, when run, takes the owning dispatcher's lock and hands the stored task result to
 * that dispatcher's listener, skipping the call when no listener is set.
 */
package unnamed;

public final class CompleteNotifier implements Runnable {

    public final TaskResult task;
    public final Dispatcher owner;

    public CompleteNotifier(Dispatcher dispatcher, TaskResult taskResult) {
        this.owner = dispatcher;
        this.task = taskResult;
    }

    @Override
    public final void run() {
        synchronized (Dispatcher.getLock(this.owner)) {
            if (Dispatcher.getListener(this.owner) != null) {
                Dispatcher.getListener(this.owner).onComplete(this.task);
            }
        }
    }
}
