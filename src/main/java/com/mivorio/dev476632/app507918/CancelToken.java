/*
 * Holds a cancel flag that, once set, stays set.
 */
package com.mivorio.dev476632.app507918;

/**
 * Lets another thread stop a running load or save.
 */
public class CancelToken {
    /**
     * Volatile, so a worker thread polling isCancelled sees a write made on another thread.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
