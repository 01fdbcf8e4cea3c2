// Stand-in for a task of Google Play services Tasks (not available here), for an answer known when
// the task is made: it holds whether the work succeeded and its result, and tells each listener
// on the main thread of the listener's activity, never inside addOnCompleteListener.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;

public class Task {
    private final boolean successful;
    private final Object result;

    public Task(boolean successful, Object result) {
        this.successful = successful;
        this.result = result;
    }

    public Task addOnCompleteListener(Activity activity, final OnCompleteListener listener) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return this.successful;
    }

    public Object getResult() {
        return this.result;
    }
}
