package com.elmetra.qws.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elmetra.qws.service.timer.RepeatTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that runs the screens' polling tasks on the main looper. Screens add a task while
 * they are shown and remove it when they go away; the tasks stop with the service.
 */
public class BoltService extends Service {
    private static BoltService instance;
    private static boolean binding;
    private static final List<Runnable> pending = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RepeatTask> tasks = new ArrayList<>();

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binding = false;
            instance = ((LocalBinder) service).getService();
            List<Runnable> runs = new ArrayList<>(pending);
            pending.clear();
            for (Runnable r : runs) {
                r.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            instance = null;
        }
    };

    /**
     * Runs at once when the service is bound; otherwise binds it first (with the application
     * context, so the binding outlives the screen) and runs once it is connected.
     */
    public static void bindAndRun(Context context, Runnable runnable) {
        if (instance != null) {
            runnable.run();
            return;
        }
        pending.add(runnable);
        if (!binding) {
            Context app = context.getApplicationContext();
            binding = app.bindService(new Intent(app, BoltService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void runWhenBound(Context context, Runnable runnable) {
        bindAndRun(context, runnable);
    }

    public static BoltService getInstance() {
        return instance;
    }

    /** A task already running is not started twice. */
    public void addTask(RepeatTask task) {
        if (tasks.contains(task)) {
            return;
        }
        tasks.add(task);
        task.attach(this, handler);
        task.start();
    }

    public void removeTask(RepeatTask task) {
        if (tasks.remove(task)) {
            task.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        for (RepeatTask task : tasks) {
            task.stop();
        }
        tasks.clear();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public BoltService getService() {
            return BoltService.this;
        }
    }
}
