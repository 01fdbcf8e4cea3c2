/*
 * Gives the widget's list a WeeklyViewsFactory built from the application context and the incoming
 * intent, loading its data once through onDataSetChanged before returning it.
 */
package com.ralsaria.pflotsh.superhd_a;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * RemoteViewsService that supplies the views for the widget's list.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.v("widget", "On Get View Factory called");
        WeeklyViewsFactory factory = new WeeklyViewsFactory(getApplicationContext(), intent);
        factory.onDataSetChanged();

        return factory;
    }
}
