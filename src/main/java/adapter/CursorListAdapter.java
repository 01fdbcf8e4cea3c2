package adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * List adapter over a cursor (the cursor needs the _id column); the widget configure screens
 * supply the row views with newView and bindView.
 */
public abstract class CursorListAdapter extends CursorAdapter {

    public CursorListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
