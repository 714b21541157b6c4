/*
 * Runs a subclass's work over and over on an Android Handler, starting runs at least the interval
 * apart. run() records the start time and calls onExecute with a completion callback. When the
 * subclass calls that callback, delayedRunner either runs again at once or posts this task for the
 * time that is left. stop() sets a flag and bumps a generation counter under a lock on the class,
 * so late callbacks from earlier runs are dropped. The lock is shared by every instance.
 */
package com.elmetra.qws.service.timer;

import android.content.Context;
import android.os.Handler;

public abstract class RepeatTask implements Runnable {
    private Context context;
    private long intervalMillis;
    private Handler handler;
    private long lastRunTime;
    private boolean stopped = false;
    private int generation = 0;

    public RepeatTask(long intervalMillis) {
        setIntervalMillis(intervalMillis);
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void attach(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        synchronized (RepeatTask.class) {
            if (stopped) {
                return ;
            }

            lastRunTime = System.currentTimeMillis();
            // The generation is captured so that a callback from a run begun before stop()
            // compares unequal and does nothing.
            final int gen = generation;
            onExecute(context, new Runnable() {
                @Override
                public void run() {
                    synchronized (RepeatTask.class) {
                        if (gen == generation) {
                            delayedRunner.run();
                        }
                    }
                }
            });
        }
    }

    // Runs the task once the interval has passed since the last run, otherwise reschedules it for the remaining time
    private Runnable delayedRunner = new Runnable() {
        @Override
        public void run() {
            long cur = System.currentTimeMillis();
            if (cur - lastRunTime >= intervalMillis) {
                RepeatTask.this.run();
            } else {
                // Example: with an interval of 5000 and a callback 3000 ms after the last run,
                // this posts the task with a 2000 ms delay.
                handler.postDelayed(RepeatTask.this, intervalMillis - (cur - lastRunTime));
            }
        }
    };

    public void start() {
        stopped = false;
        delayedRunner.run();
    }

    public void stop() {
        synchronized (RepeatTask.class) {
            stopped = true;
            generation++;
            handler.removeCallbacks(this);
        }
    }

    protected abstract void onExecute(Context context, Runnable delayedRunner);
}
