/*
 * Lets the user look up a place by name and returns its latitude and longitude to the calling
 * activity as a result. A bundled SQLite places table is opened in onCreate, and
 * onCreateOptionsMenu wires a search box and the list's click handler. Typing more than two
 * characters fills the list from a cursor query; shorter text shows up to five recently picked
 * places, which are stored as JSON in the default shared preferences. Picking a search result
 * moves it to the front of that history before the activity finishes, while picking a history
 * entry returns it without changing the history.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.preference.PreferenceManager;

public class SearchActivity extends BaseActivity {
    final String tag = "SearchActivity";
    SearchView searchView;
    ListView listView;
    SQLiteDatabase database;
    CursorAdapter cursorAdapter;
    /**
     * Preference key whose value is the history as a JSON array of Place objects, newest first.
     */
    final String historyKey = "com.ralsaria.pflotsh.placeshistorypreference";
    /**
     * Recently picked places, read in onCreate; may be null when nothing has been saved, so every
     * reader checks for null first.
     */
    Place[] places;
    ArrayAdapter adapter;

    /**
     * Serialized by Gson both as the history and for display, so its field names are the JSON keys
     * already stored in preferences.
     */
    class Place {
        double lat;
        double lon;
        String name;
        String nameDe;
        String nameEn;

        @Override
        public boolean equals(Object otherObject) {
            // Equality uses the exact class and the coordinates only, so two entries with the same
            // latitude and longitude count as one place even if their names differ.
            if (otherObject.getClass() != Place.class) return false;
            Place other = (Place)otherObject;
            return lat == other.lat && lon == other.lon;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView);

        // Open database
        DatabaseHelper dbhelper = new DatabaseHelper(this);

        // Failure to copy or open the bundled database is turned into an Error, which ends the
        // activity, because nothing here works without the places table.
        try {
            dbhelper.createDatabase();
            dbhelper.openDatabase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }
        database = dbhelper.getWritableDatabase();

        try {
            // Indexes on latitude, longitude and population; the population index serves the ORDER
            // BY in the search query. A failure is only logged, because the queries still run
            // without them.
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lat on places(latitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lon on places(longitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_pop on places(population);");
        }
        catch (SQLException e) {
            Log.e(tag, "Exception: " + e.getLocalizedMessage() );
        }

        // Load history from preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String json = preferences.getString(historyKey, "");
        // Gson rebuilds the array written by the click handler; with no saved history, places
        // stays null and the list stays empty.
        places = new Gson().fromJson(json, Place[].class);

        showHistory();

    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.searchItem);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setBackgroundColor(getResources().getColor(R.color.searchBackground));
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setQueryHint("Search...");

        // The magnifier icon is detached from its parent so the expanded box shows only the text
        // field.
        ImageView icon = searchView.findViewById(R.id.search_mag_icon);
        ViewGroup iconParent = (ViewGroup)(icon.getParent());
        iconParent.removeView(icon);

        // Make select behaviour on text change
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                Log.e("storm", "Query changed: " + newText);

                // For example, "Ber" runs a search, while "Be" or a cleared box brings the history
                // list back.
                if (newText.length() > 2) {
                    // The text is passed as a bound argument, so it is never parsed as SQL, but
                    // any % or _ the user types still acts as a LIKE wildcard.
                    String pattern = "%" + newText + "%";
                    // Matches any of the three name columns, largest population first, capped at
                    // 20 rows.
                    final Cursor cursor = database.rawQuery("Select * from places where name like ? OR name_de like ? OR name_en like ? order by population DESC limit 20", new String[]{pattern, pattern, pattern});

                    // The adapter is built on the first search only; later searches swap in the
                    // new cursor with changeCursor, which also closes the previous one.
                    if (cursorAdapter == null) {
                        cursorAdapter = new CursorAdapter(SearchActivity.this, cursor, 0) {
                            @Override
                            public void bindView(View view, Context context, Cursor rowCursor) {
                                String name = "";
                                // Name choice: German name when the language resource is "de" and
                                // that name is non-empty, otherwise the English name, otherwise
                                // the plain name column.
                                if (SearchActivity.this.getString(R.string.language).equals("de")) {
                                    String nameDe = rowCursor.getString(rowCursor.getColumnIndex("name_de"));
                                    if (nameDe != null && !nameDe.equals("")) name = nameDe;
                                }
                                if (name.equals("")) {
                                    name = rowCursor.getString(rowCursor.getColumnIndex("name_en"));
                                    if (name == null || name.equals("")) name = rowCursor.getString(rowCursor.getColumnIndex("name"));
                                }
                                // Region text is cut before the second comma and then spaced, e.g.
                                // "A,B,C" becomes "A,B" and then "A, B"; a single part with no
                                // comma is left as is.
                                String region = rowCursor.getString(rowCursor.getColumnIndex("is_in"));
                                if (region != null && !region.equals("")) {
                                    // Keep at most the first two parts
                                    if (region.contains(",")) {
                                        int secondComma = region.indexOf(",", region.indexOf(",") + 1);
                                        if (secondComma != -1) region = region.substring(0, secondComma);
                                    }
                                    region = region.replace(",", ", ");
                                }
                                TextView nameView = (TextView) view.findViewById(R.id.placeName);
                                TextView regionView = (TextView) view.findViewById(R.id.placeRegion);
                                nameView.setText(name);
                                regionView.setText(region);
                            }

                            @Override
                            public View newView(Context context, Cursor rowCursor, ViewGroup parent) {
                                return LayoutInflater.from(context).inflate(R.layout.place_item, parent, false);
                            }
                        };
                    } else {
                        cursorAdapter.changeCursor(cursor);
                    }
                    // Set again on every search because showHistory may have replaced the list's
                    // adapter in between.
                    listView.setAdapter(cursorAdapter);
                } else {
                    showHistory();
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                double latitude;
                double longitude;
                // Decides which list is on screen by comparing the current adapter's class with
                // the search adapter's class; anything else is treated as the history list.
                if (cursorAdapter != null && listView.getAdapter().getClass().equals(cursorAdapter.getClass())) {
                    Log.e("storm", "On Click: " + i);
                    Place place = getPlaceAt(i);
                    longitude = place.lon;
                    latitude = place.lat;

                    // Save in preferences
                    Place[] toSave;
                    if (SearchActivity.this.places != null) {
                        int indexFound = -1;
                        // Find existant
                        int j = 0;
                        // Looks for the picked place in the history by coordinates.
                        for (; j < places.length; j++) {
                            if (places[j].equals(place)) {
                                indexFound = j;
                                break;
                            }
                        }
                        // Moves a found entry to the front: entries before it shift down one slot
                        // and later ones keep their slot, e.g. [A,B,C] with B picked gives
                        // [B,A,C].
                        if (indexFound != -1) {
                            // Put on top of list
                            toSave = new Place[places.length];
                            int k = 0;
                            for (; k < places.length; k++) {
                                if (k != indexFound) {
                                    if (k > indexFound) {
                                        toSave[k] = places[k];
                                    } else {
                                        toSave[k + 1] = places[k];
                                    }
                                }
                            }
                        } else {
                            // Insert
                            int newLength = places.length + 1;
                            // New places go in front and the history holds at most five; with five
                            // entries, slots 0 to 3 move to 1 to 4 and the oldest one is dropped.
                            if (newLength > 5) {
                                newLength = 5; // Hard maximum
                            }
                            toSave = new Place[newLength];
                            for (int k = 0; k < toSave.length - 1; k++) {
                                toSave[k + 1] = places[k];
                            }
                        }
                        toSave[0] = place;
                    } else {
                        toSave = new Place[1];
                        toSave[0] = place;
                    }
                    String json = new Gson().toJson(toSave);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
                    // apply stores the JSON asynchronously, so finishing right after this does not
                    // wait for the write.
                    preferences.edit().putString(historyKey, json).apply();

                }
                else {
                    // History positions match array indices, because the history adapter is built
                    // directly over this same array.
                    Place place = places[i];
                    longitude = place.lon;
                    latitude = place.lat;
                }

                // Return data
                Intent returnIntent = new Intent();
                // The caller reads the coordinates back from these two extras once the result is
                // delivered.
                returnIntent.putExtra("latitude", latitude);
                returnIntent.putExtra("longitude", longitude);
                setResult( Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make Searchbox icons colored
        // Recolors the search text, hint and button to match the theme on every menu preparation;
        // needs searchView set by onCreateOptionsMenu first.
        EditText searchPlate = searchView.findViewById(R.id.search_src_text);
        searchPlate.setTextColor(getResources().getColor(R.color.textColor));
        searchPlate.setHintTextColor(getResources().getColor(R.color.textColor));
        ImageView closeButton = searchView.findViewById (R.id.search_close_btn);
        closeButton.setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing without setResult leaves the default cancelled result, so the caller gets no
        // coordinates.
        finish();
        return true;
    }

    /**
     * Builds a Place from row i of the current search cursor; the cursor is moved, so its
     * position changes as a side effect.
     */
    public Place getPlaceAt(int i) {
        // Retreive cursor for right selected line
        Cursor cursor = cursorAdapter.getCursor();
        // List position i maps directly to cursor row i, since the adapter shows the rows in query
        // order.
        cursor.moveToPosition(i);
        Log.v("storm", "Clicked: " + cursor.getString( cursor.getColumnIndex("name")));
        Place item = new Place();
        item.lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
        item.lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.nameDe = cursor.getString(cursor.getColumnIndex("name_de"));
        item.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        return item;
    }

    public void showHistory() {
        // Show history
        if (places != null) {
            // Rebuilt on each call over the current history array; nothing is shown when places is
            // null.
            adapter = new  ArrayAdapter(this, android.R.layout.simple_list_item_1, places) {
                @Override
                public View getView(int i, View convertView, ViewGroup parent) {
                    String output = "";

                    // Same name fallback as the search rows: German when the language is "de",
                    // then English, then the plain name.
                    if (getString(R.string.language).equals("de")) {
                        if (SearchActivity.this.places[i].nameDe != null && !SearchActivity.this.places[i].nameDe.equals(""))
                            output = SearchActivity.this.places[i].nameDe;
                    }
                    if (output.equals("") && SearchActivity.this.places[i].nameEn != null && !SearchActivity.this.places[i].nameEn.equals(""))
                        output = SearchActivity.this.places[i].nameEn;
                    if (output.equals("")) output = SearchActivity.this.places[i].name;
                    View view = super.getView(i, convertView, parent);
                    TextView textview = ((TextView) view);
                    // The leading space separates the text from the place icon drawn to its left.
                    textview.setText(" " + output);
                    textview.setCompoundDrawablesWithIntrinsicBounds(R.drawable.place_icon, 0, 0, 0);
                    return view;
                }
            };
            listView.setAdapter(adapter);
        }
    }

}
