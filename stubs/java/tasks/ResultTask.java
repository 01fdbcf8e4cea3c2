// Stand-in for a task of Google Play services Tasks (not available here), for an answer known when
// the task is made: it holds whether the work succeeded and its result, and tells each listener
// on the main thread of the listener's activity, never inside addOnCompleteListener.
package tasks;

import android.app.Activity;
import android.os.Handler;

public class ResultTask {
    private final boolean successful;
    private final Object result;

    public ResultTask(boolean successful, Object result) {
        this.successful = successful;
        this.result = result;
    }

    public ResultTask addOnCompleteListener(Activity activity, final TaskCompleteListener listener) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(ResultTask.this);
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
