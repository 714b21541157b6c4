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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the polling tasks of the screens that are shown (a bike card, the bike map). Screens
 * reach it through runWhenBound/bindAndRun, which bind the service to the application first;
 * it stays bound as long as the process lives.
 */
public class BoltService extends Service {
    private static BoltService instance;
    private static boolean binding;
    private static final List<Runnable> pending = new ArrayList<>();

    private final Set<RepeatTask> tasks = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    /** The bound service, or null before the first bind has completed. */
    public static BoltService getInstance() {
        return instance;
    }

    /**
     * Runs the action once the service is bound: at once when it already is, else after the bind
     * (on the main thread).
     */
    public static void runWhenBound(Context context, Runnable action) {
        if (instance != null) {
            action.run();
            return;
        }
        pending.add(action);
        if (!binding) {
            binding = true;
            Context app = context.getApplicationContext();
            app.bindService(new Intent(app, BoltService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void bindAndRun(Context context, Runnable action) {
        runWhenBound(context, action);
    }

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof LocalBinder)) {
                return;
            }
            instance = ((LocalBinder) service).getService();
            List<Runnable> actions = new ArrayList<>(pending);
            pending.clear();
            for (Runnable action : actions) {
                action.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            instance = null;
            binding = false;
        }
    };

    /** Starts the task; adding a task that runs already does nothing. */
    public void addTask(RepeatTask task) {
        if (tasks.add(task)) {
            task.attach(this, handler);
            task.start();
        }
    }

    public void removeTask(RepeatTask task) {
        if (tasks.remove(task)) {
            task.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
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
