package com.ralsaria.pflotsh.superhd_a;

/**
 * Second step of the delayed scroll: it moves the results scroll view to the bottom of its content.
 */
class ScrollToBottomTask implements Runnable {
    final ScrollAfterLayoutTask scrollTask;

    ScrollToBottomTask(ScrollAfterLayoutTask task) {
        this.scrollTask = task;
    }

    @Override
    public void run() {
        scrollTask.activity.resultsScrollView.scrollTo(0, scrollTask.activity.resultsScrollView.getChildAt(0).getBottom());
    }
}
