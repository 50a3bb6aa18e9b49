/*
 * Lets a task be stopped, with isCancelled polled by the work, for example between entries.
 */
package net.mivorio.dev694783.app739145;

/**
 * A task that can be told to stop.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
