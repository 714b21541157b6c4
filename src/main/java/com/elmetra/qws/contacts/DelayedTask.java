/*
 * Stores a Runnable and a delay through chained setters that return this, plus empty lifecycle
 * hooks. Every instance shares one static Handler, created by the first constructor on the thread
 * that runs it.
 */
package com.elmetra.qws.contacts;

import android.os.Handler;

/**
 * <h2>延时任务</h2>
 */
public class DelayedTask {

    private Runnable task;
    private long interval, delay;

    private Runnable emptyTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    private static Handler mainHandler;

    /**
     * new Handler() binds to the calling thread's Looper, so the first instance must be built on a
     * thread that has one; later instances reuse that Handler whatever thread they are built on.
     */
    public DelayedTask() {
        if (mainHandler == null) {
            mainHandler = new Handler();
        }
    }

    public DelayedTask setDelay(long delay) {
        this.delay = delay;
        return this;
    }

    public DelayedTask setTask(Runnable task) {
        this.task = task;
        return this;
    }

    public void onStart() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {

    }

}
