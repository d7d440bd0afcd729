// Stand-in for Google Play services' Task: the result is computed for the activity's app and delivered on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {

    /** Produces the result, using the given application context. */
    protected abstract TResult compute(Context context);

    /**
     * Computes again for each listener added, unlike a real Task.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        final Context context = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(compute(context));
            }
        });
        return this;
    }

    /** The stand-in's result never fails, so the listener is not called. */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
