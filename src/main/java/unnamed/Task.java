/*
 * Declares the lifecycle contract for a unit of work: control calls, state queries, and a check of
 * whether one task supersedes another.
 */
package unnamed;

public interface Task {

    void start();

    void cancel();

    void clear();

    boolean isFinished();

    boolean isCancelled();

    boolean isRunning();

    boolean isQueued();

    boolean isPaused();

    void pause();

    boolean supersedes(Task other);
}
