/*
 * Extends Fetchable with a call that takes a Continuation for T and returns an Object.
 */
package unnamed;

public interface SuspendingFetcher<T> extends Fetchable {
    Object awaitResult(Continuation<? super T> continuation);
}
