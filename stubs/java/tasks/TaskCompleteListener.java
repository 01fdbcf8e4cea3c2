// Stand-in for the task completion listener of Google Play services Tasks (not available here).
package tasks;

public interface TaskCompleteListener {
    void onComplete(ResultTask task);
}
