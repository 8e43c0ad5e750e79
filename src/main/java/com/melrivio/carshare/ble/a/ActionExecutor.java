/*
 * Runs requests to the box one after another: a first-in, first-out queue plus the one running
 * action, all guarded by the instance lock. perform enqueues and starts work only when idle; a
 * settling action calls onFinished, which starts the next.
 */
package com.melrivio.carshare.ble.a;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs one action at a time, in the order given.
 */
public final class ActionExecutor {

    private static final ActionExecutor INSTANCE = new ActionExecutor();

    private final Queue<VuboxAction<?>> queue = new ArrayDeque<>();
    @Nullable private VuboxAction<?> running;

    private ActionExecutor() {
    }

    public static ActionExecutor getInstance() {
        return INSTANCE;
    }

    public synchronized void perform(VuboxAction<?> action) {
        queue.add(action);
        if (running == null) {
            startNext();
        }
    }

    /** Drops the running action and the queued ones; none of them settles. */
    public synchronized void reset() {
        if (running != null) {
            running.cancel();
            running = null;
        }
        queue.clear();
    }

    synchronized void onFinished(VuboxAction<?> action) {
        // Checked by identity, so a late call from an action already dropped by reset starts
        // nothing.
        if (running == action) {
            running = null;
            startNext();
        }
    }

    private void startNext() {
        running = queue.poll();
        if (running != null) {
            running.start();
        }
    }
}
