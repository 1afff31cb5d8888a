/*
 * Runs coroutine work on an underlying dispatcher with at most parallelism workers at once.
 * dispatch queues the runnable and, if a worker slot can be reserved, dispatches this object
 * itself as a worker; run drains the queue and yields after 16 tasks when the underlying
 * dispatcher asks for dispatch. An idle worker releases its slot under the lock.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public final class LimitedDispatcher extends CoroutineDispatcher implements Runnable, DispatcherCapability {
    public final CoroutineDispatcher dispatcher;
    public final int parallelism;
    public final DispatcherCapability capability;
    public final TaskQueue<Runnable> queue;
    public final Object lock;
    private volatile int runningWorkers;

    public LimitedDispatcher(CoroutineDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
        DispatcherCapability own = dispatcher instanceof DispatcherCapability ? (DispatcherCapability) dispatcher : null;
        this.capability = own == null ? DefaultCapability.get() : own;
        this.queue = new TaskQueue<>(false);
        this.lock = new Object();
    }


    @Override // kotlinx.coroutines.CoroutineDispatcher
    public void dispatch(CoroutineContext context, Runnable runnable) {
        // enqueueAndCheckFull reads runningWorkers without the lock as a quick check, and
        // tryReserveWorker confirms under the lock. Example: with parallelism 2 and two workers
        // running, the task is only queued and a running worker picks it up.
        if (!this.enqueueAndCheckFull(runnable) && this.tryReserveWorker()) {
            this.dispatcher.dispatch(this, this);
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        Runnable item;
        int processed = 0;
        while (true) {
            processed = 0;
            while (true) {
                item = this.queue.poll();
                if (item != null) {
                    try {
                        item.run();
                    } catch (Throwable th) {
                        ExceptionHandling.handle(EmptyCoroutineContext.INSTANCE, th);
                    }
                    processed += 1;
                    // Hand the worker back to the underlying dispatcher periodically so other work gets a turn.
                    if (processed >= 16 && this.dispatcher.isDispatchNeeded(this)) {
                        // The worker keeps its reserved slot while yielding; the re-dispatched run
                        // continues with it.
                        this.dispatcher.dispatch(this, this);
                        return;
                    }
                } else {
                    break;
                }
            }
            // Checking the queue under the lock covers a task added after the last poll whose
            // dispatch found every slot taken and started no worker; this worker takes its slot
            // back and drains it.
            synchronized (this.lock) {
                this.runningWorkers -= 1;
                if (this.queue.size() == 0) {
                    break;
                }
                this.runningWorkers += 1;
            }
        }
    }

    public final boolean enqueueAndCheckFull(Runnable runnable) {
        this.queue.add(runnable);
        return this.runningWorkers >= this.parallelism;
    }

    public final boolean tryReserveWorker() {
        synchronized (this.lock) {
            int running = this.runningWorkers;
            if (running >= this.parallelism) {
                return false;
            }
            this.runningWorkers = running + 1;
            return true;
        }
    }
}
