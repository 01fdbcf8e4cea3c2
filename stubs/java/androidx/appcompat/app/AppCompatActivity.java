// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, not available here).
// A plain android.app.Activity that offers the support action bar (a wrapper over the platform
// action bar) and routes the home/up button to onSupportNavigateUp().
package androidx.appcompat.app;

import android.app.Activity;
import android.view.MenuItem;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    /** Never null; its calls reach the platform action bar when the theme has one. */
    public ActionBar getSupportActionBar() {
        if (this.supportActionBar == null) {
            this.supportActionBar = new ActionBar(this);
        }
        return this.supportActionBar;
    }

    /** Up as the platform does it (to a declared parent activity); without a parent it finishes. */
    public boolean onSupportNavigateUp() {
        if (!super.onNavigateUp()) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onSupportNavigateUp();
        }
        return super.onOptionsItemSelected(item);
    }
}
