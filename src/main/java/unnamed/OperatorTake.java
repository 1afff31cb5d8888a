package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Emits only the first {@code limit} values emitted by the source Observable. If the source emits
 * fewer than {@code limit} values then all of its values are emitted. After that, regardless of
 * how the source completes, the returned Observable completes immediately.
 */
public final class OperatorTake<T> implements rx.Observable.Operator<T, T> {
    /**
     * Zero is allowed, and it completes the child at once.
     */
    public final int limit;

    public OperatorTake(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("limit >= 0 required but it was " + limit);
        }
        this.limit = limit;
    }

    @Override
    public StreamSubscriber<? super T> call(final StreamSubscriber<? super T> subscriber) {
        final StreamSubscriber<T> parent = new StreamSubscriber<T>() {

            /** Whether a terminal event has been received. */
            public boolean completed;

            /** Number of values received so far. */
            public int count;

            @Override
            public void onCompleted() {
                // Only the first terminal event reaches the child.
                if (!completed) {
                    completed = true;
                    subscriber.onCompleted();
                }
            }

            @Override
            public void onError(final Throwable e) {
                if (!completed) {
                    completed = true;
                    try {
                        subscriber.onError(e);
                    } finally {
                        unsubscribe();
                    }
                }
            }

            @Override
            public void onNext(T args) {

                if (isUnsubscribed()) {
                    return;
                }
                // Post-increment makes localCount the index of this value. Values at index limit
                // or beyond are dropped.
                int localCount = this.count++;
                if (localCount < limit) {
                    // Computed before forwarding. With limit 3, the third value (localCount 2) is
                    // forwarded and completion follows.
                    final boolean stop = localCount + 1 == limit;
                    subscriber.onNext(args);
                    // completed stops a second terminal event reaching the child. The unsubscribe
                    // in finally runs even if the child throws.
                    if (stop && !completed) {
                        completed = true;
                        try {
                            subscriber.onCompleted();
                        } finally {
                            unsubscribe();
                        }
                    }
                }
            }

            @Override
            public void setProducer(final RequestProducer producer) {
                subscriber.setProducer(new RequestProducer() {
                    public final AtomicLong requested = new AtomicLong(0);

                    @Override
                    public void request(long n) {
                        // Caps the total requested upstream at limit. With limit 5, requests of 3
                        // then 4 forward 3 and 2, and later requests forward nothing. The CAS loop
                        // retries when requests race.
                        if (n > 0 && !completed) {
                            long r, next;
                            do {
                                r = requested.get();
                                next = Math.min(n, limit - r);
                                if (next == 0)
                                    return;
                            } while (!requested.compareAndSet(r, r + next));
                            producer.request(next); // only do if not completed
                        }
                    }
                });
            }
        };

        // The child completes before any value arrives. The parent is unsubscribed but is still
        // added and returned.
        if (limit == 0) {
            subscriber.onCompleted();
            parent.unsubscribe();
        }
        // add ensures that unsubscribing the child unsubscribes the parent
        subscriber.add(parent);
        return parent;
    }
}
