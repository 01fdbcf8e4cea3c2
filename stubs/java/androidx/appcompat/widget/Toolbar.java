// Stand-in for androidx.appcompat.widget.Toolbar (AndroidX AppCompat, not available here).
// The platform android.widget.Toolbar already does what the code calls (setTitleTextColor,
// getNavigationIcon); this class gives it the AndroidX name so layouts and casts find it.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
