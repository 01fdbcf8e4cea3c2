// Stand-in for androidx.cursoradapter.widget.CursorAdapter (AndroidX, not available here).
// The platform android.widget.CursorAdapter does the work (newView/bindView, changeCursor,
// getCursor); this class gives it the AndroidX name with the constructor the code uses.
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {

    public CursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
