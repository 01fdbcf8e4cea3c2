package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * List adapter over a cursor of places rows (the cursor needs the _id column); the search screen
 * supplies the row views with newView and bindView.
 */
public abstract class PlaceCursorAdapter extends CursorAdapter {

    public PlaceCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
