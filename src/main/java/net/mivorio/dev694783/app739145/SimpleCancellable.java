/*
 * Once cancel is called the flag stays set, and volatile makes it visible to isCancelled on other
 * threads.
 */
package net.mivorio.dev694783.app739145;

/**
 * A cancel flag that may be set on one thread and read on another.
 */
public class SimpleCancellable implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
