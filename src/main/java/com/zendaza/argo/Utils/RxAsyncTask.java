/*
 * A small background task: doInBackground runs on a worker thread; if it throws, onError is
 * called on the main thread.
 */
package com.zendaza.argo.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RxAsyncTask<Params, Result> {

    private static final String TAG = "RxAsyncTask";
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... params);

    protected void onError(Throwable e) {
        CustomLog.e(TAG, "onError : " + e);
    }

    @SafeVarargs
    public final void executeOnExecutor(Params... params) {
        executor.execute(() -> {
            try {
                doInBackground(params);
            } catch (Throwable e) {
                new Handler(Looper.getMainLooper()).post(() -> onError(e));
            }
        });
    }
}
