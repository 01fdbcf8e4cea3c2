// Stand-in for the task completion listener of Google Play services Tasks (not available here).
package com.google.android.gms.tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
