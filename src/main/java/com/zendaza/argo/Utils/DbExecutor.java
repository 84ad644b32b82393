/*
 * Runs database work off the main thread, one job at a time; query hands the result back on the
 * main thread.
 */
package com.zendaza.argo.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbExecutor {

    private static final String TAG = "DbExecutor";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Callback<T> {
        void onResult(T result);
    }

    public static void execute(Runnable work) {
        executor.execute(work);
    }

    public static <T> void query(Callable<T> work, Callback<T> done) {
        executor.execute(() -> {
            T result = null;
            try {
                result = work.call();
            } catch (Exception e) {
                CustomLog.e(TAG, "query : " + e);
            }
            T value = result;
            new Handler(Looper.getMainLooper()).post(() -> done.onResult(value));
        });
    }
}
