package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.R;

/** What a user does on the map screen: picks a drawer item, taps a dot of the time slider. */
public final class MapScreen {

    private MapScreen() {
    }

    /** Starts the app as the launcher does (MainActivityStartTest.launch), for tests in other packages. */
    public static MainActivity launch() {
        return MainActivityStartTest.launch();
    }

    /** Opens the drawer with the menu button and taps the item with the given title. */
    public static void drawer(MainActivity activity, int titleRes) {
        activity.findViewById(R.id.menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View navigation = activity.findViewById(R.id.navigationView);
        assertTrue(navigation.getVisibility() == View.VISIBLE);
        ListView list = findList(navigation);
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return findList(((android.view.ViewGroup) view).getChildAt(0));
    }

    /** The next activity that the screen started with the given action, skipping others; null if none. */
    public static Intent started(Activity activity, String action) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The next activity of the given class that the screen started, skipping others; null if none. */
    public static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The text of a TextView on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The hourly time series of a model run from init (Unix seconds): 48 frames, as the server gives it. */
    public static String series(long init) {
        StringBuilder series = new StringBuilder("[");
        for (int k = 0; k < 48; k++) {
            series.append(k == 0 ? "" : ",").append("{\"t\":").append(init + k * 3600).append(",\"i\":").append(init).append(",\"u\":\"run\"}");
        }
        return series.append("]").toString();
    }
}
