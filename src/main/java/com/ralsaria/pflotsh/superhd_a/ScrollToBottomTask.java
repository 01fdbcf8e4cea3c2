package com.ralsaria.pflotsh.superhd_a;

/**
 * Second step of the delayed scroll: it moves the results scroll view to its bottom edge.
 */
class ScrollToBottomTask implements Runnable {
    final ScrollAfterLayoutTask scrollTask;

    ScrollToBottomTask(ScrollAfterLayoutTask task) {
        this.scrollTask = task;
    }

    @Override
    public void run() {
        scrollTask.activity.resultsScrollView.scrollTo(0, scrollTask.activity.resultsScrollView.getBottom());
    }
}
