package com.google.android.gms.h;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Google Play services' obfuscated Task (com.google.android.gms.h.g): a piece of work
 * run on a worker thread, whose result or failure reaches its listener on the main thread.
 */
public class g<T> {

    /** Receives the outcome of the work on the main thread. */
    public interface Listener<T> {
        void onSuccess(T result);

        void onFailure(Exception e);
    }

    private static final Executor WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "task-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Callable<T> work;

    public g(Callable<T> work) {
        this.work = work;
    }

    /** Runs the work on the worker thread and hands its outcome to the listener. */
    public void addListener(final Listener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = work.call();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        });
    }
}
