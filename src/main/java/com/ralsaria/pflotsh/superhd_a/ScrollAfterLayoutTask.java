/*
 * Queues a ScrollToBottomTask on the first child of the activity's results scroll view when run.
 */
package com.ralsaria.pflotsh.superhd_a;

class ScrollAfterLayoutTask implements Runnable {
    final WeeklyWidgetConfigureActivity activity;

    ScrollAfterLayoutTask(WeeklyWidgetConfigureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resultsScrollView.getChildAt(0).post(new ScrollToBottomTask(this));
    }
}
