// Stand-in for androidx.appcompat.app.ActionBar (AndroidX AppCompat, not available here).
// Passes each call to the activity's platform action bar; does nothing when the theme has none.
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {
    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        android.app.ActionBar bar = this.activity.getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public void setTitle(CharSequence title) {
        android.app.ActionBar bar = this.activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    public void setBackgroundDrawable(Drawable background) {
        android.app.ActionBar bar = this.activity.getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(background);
        }
    }
}
