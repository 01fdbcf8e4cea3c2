/*
 * Lets the user set up one home-screen daily widget: choose the current location or a place found
 * by searching a places database, pick a theme, and save. onCreate opens the database and wires up
 * the radio groups, search box, list and save button. Typing runs a LIKE query whose cursor feeds
 * a CursorAdapter, and tapping a row stores selectedLocation. Save writes preferences keyed by the
 * widget id, broadcasts an update to SuperHDDailyWidget and returns RESULT_OK. The database and
 * the last cursor stay open until onDestroy closes them.
 */
package com.ralsaria.pflotsh.superhd_a;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.preference.PreferenceManager;

import com.ralsaria.pflotsh.library_a.DatabaseHelper;

public class DailyWidgetConfigureActivity extends AppCompatActivity {

    ListView listView;
    ScrollView scrollView;
    CursorAdapter locationAdapter;
    SQLiteDatabase database;
    TextView selectedNameView;
    RadioGroup themeRadioGroup1;
    RadioGroup themeRadioGroup2;
    /**
     * Set just before one theme group clears the other. The cleared group's listener then sees
     * checkedId -1, falls into its else branch and resets the flag, so the two groups act like a
     * single choice.
     */
    boolean suppressRadioCheck = false;
    /**
     * Stays null until a list row is tapped; Save writes a location only when it is set.
     */
    LocationItem selectedLocation = null;
    /**
     * Starts true to match the search box and list being hidden at first.
     */
    boolean currentLocationMode = true;
    final String logTag = "WidgetConfigureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports cancellation by default, so leaving the screen without Save tells the widget
        // host that setup did not finish. Save replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.daily_widget_configure);


        listView = findViewById(R.id.listView);


        this.scrollView = findViewById(R.id.scroll_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitleTextColor(Color.parseColor("#6a6a6a"));
                toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#6a6a6a"), PorterDuff.Mode.SRC_ATOP);

            }
        }



        selectedNameView = findViewById(R.id.selectedNameView);

        this.themeRadioGroup1 = findViewById(R.id.themeRadioGroup1);
        this.themeRadioGroup2 = findViewById(R.id.themeRadioGroup2);

        this.themeRadioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.v("superhd","Changed ThemeRadioGroup1 - checkedID: " + checkedId + " - checkedInGroup: " + themeRadioGroup1.getCheckedRadioButtonId());
                // Only a real check (not -1) made while the other group still has a choice clears
                // that other group.
                if (checkedId != -1 && themeRadioGroup2.getCheckedRadioButtonId() != -1 && !suppressRadioCheck) {
                    suppressRadioCheck = true;
                    themeRadioGroup2.check(-1);
                }
                else
                    suppressRadioCheck = false;
            }
        });

        this.themeRadioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.v("superhd","Changed ThemeRadioGroup2 - checkedID: " + checkedId + " - checkedInGroup: " + themeRadioGroup2.getCheckedRadioButtonId());
                if (checkedId != -1 && themeRadioGroup1.getCheckedRadioButtonId() != -1 && !suppressRadioCheck) {
                    suppressRadioCheck = true;
                    themeRadioGroup1.check(-1);
                }
                else
                    suppressRadioCheck = false;
            }
        });

        // get database
        DatabaseHelper myDbHelper = new DatabaseHelper(DailyWidgetConfigureActivity.this);
        // Any failure becomes an Error that onCreate does not catch, so the activity cannot
        // continue without the database.
        try {
            myDbHelper.createDatabase();
            myDbHelper.openDatabase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }

        // Used by the search watcher, which builds the cursor that getLocationAt reads, and closed
        // in onDestroy.
        database = myDbHelper.getWritableDatabase();

        try {
            // IF NOT EXISTS lets these statements run on every launch. A failure is only logged,
            // because the search query does not depend on the indexes existing.
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lat on places(latitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lon on places(longitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_pop on places(population);");
        } catch (SQLException e) {
            Log.e(logTag, "Exception: " + e.getLocalizedMessage());
        }


        // handle listview ui
        // init search box and list view
        final EditText searchBox = (EditText) findViewById(R.id.editText);
        // Both start hidden because current-location mode is the initial mode.
        searchBox.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);

        // handle radio buttons
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The current-location choice hides the search UI. The specific-location choice
                // shows it, focuses the box, opens the keyboard and scrolls down.
                if (checkedId == R.id.currentLocationRadioButton) {
                    Log.v(logTag, "Radio button here");
                    searchBox.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    currentLocationMode = true;
                } else if (checkedId == R.id.specificLocationRadioButton) {
                    Log.v(logTag, "Radio button somewhere");
                    searchBox.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    searchBox.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                    currentLocationMode = false;

                    // Waits 300 ms and then posts to the content child, so the scroll to its
                    // bottom runs after the newly visible views have been laid out.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        scrollView.getChildAt(0).post(new Runnable() {
                            @Override
                            public void run() {
                                // Scroll to the bottom of the content child.
                                scrollView.scrollTo(0, scrollView.getChildAt(0).getBottom());
                            }
                        });
                        }
                    }, 300L);
                }
            }
        });


        // set search listener for list view
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s0) {
                Log.v(logTag, "Changed:" + s0);
                Log.e("storm", "Query changed: " + s0);
                // search places
                if (s0.length() > 0) {
                    // Wraps the text for a substring LIKE match on all three name columns, passed
                    // as bound parameters. For example, "ber" becomes "%ber%", and a typed % or _
                    // acts as a LIKE wildcard. Results are capped at 20, most populous first.
                    final String s = "%" + s0.toString() + "%";
                    Cursor dbcursor = database.rawQuery("Select * from places where name like ? OR name_de like ?"
                            + " OR name_en like ? order by population DESC limit 20", new String[]{s, s, s});
                    // create new adapter if it doesn't exist yet
                    if (locationAdapter == null) {
                        locationAdapter = new CursorAdapter(DailyWidgetConfigureActivity.this, dbcursor, 0) {

                            @Override
                            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                return LayoutInflater.from(context).inflate(R.layout.location_list_item, parent, false);
                            }

                            @Override
                            public void bindView(View view, Context context, Cursor cursor) {
                                String localizedName = "";
                                // The name used is name_de when the app's country string is "de"
                                // and that column is non-empty. Otherwise it is name_en, and if
                                // that is null or empty, name.
                                if (getString(R.string.country).equals("de")) {
                                    localizedName = cursor.getString(cursor.getColumnIndex("name_de"));
                                    if (localizedName == null || localizedName.equals("")) {
                                        localizedName = "";
                                    }
                                }
                                if (localizedName.equals("")) {
                                    localizedName = cursor.getString(cursor.getColumnIndex("name_en"));
                                    if (localizedName == null || localizedName.equals(""))
                                        localizedName = cursor.getString(cursor.getColumnIndex("name"));

                                }

                                String is_in = cursor.getString(cursor.getColumnIndex("is_in"));
                                if (is_in != null && !is_in.equals("")) {
                                    // Keeps at most the first two comma-separated parts and adds a
                                    // space after each comma. For example, "A,B,C" becomes "A, B"
                                    // and "A,B" becomes "A, B".
                                    if (is_in.contains(",")) {
                                        int firstComma = is_in.indexOf(",");
                                        int secondComma = is_in.indexOf(",", firstComma + 1);
                                        if (secondComma != -1)
                                            is_in = is_in.substring(0, secondComma);
                                    }
                                    is_in = is_in.replace(",", ", ");

                                }
                                TextView textViewPrimary = view.findViewById(R.id.nameTextView);
                                TextView textViewSecondary = view.findViewById(R.id.secondaryTextView);
                                textViewPrimary.setText(localizedName);
                                textViewSecondary.setText(is_in);
                            }
                        };
                    } else {

                        locationAdapter.changeCursor(dbcursor);
                    }


                    listView.setAdapter(locationAdapter);
                } else {
                    // Clearing the box detaches the adapter from the list but leaves the adapter
                    // and its last cursor open for the next query.
                    listView.setAdapter(null);
                }
            }
        });


        // configure save button
        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get selected widget
                int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no id.
                    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
                }

                // Save widget data
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DailyWidgetConfigureActivity.this);

                // check if custom location mode
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !currentLocationMode && selectedLocation != null) {
                    sharedPref.edit()
                            .putFloat("com.ralsaria.superhd.dailywidget.lat." + appWidgetId, (float) selectedLocation.latitude)
                            .putFloat("com.ralsaria.superhd.dailywidget.lon." + appWidgetId, (float) selectedLocation.longitude)
                            .putString("com.ralsaria.superhd.dailywidget.name." + appWidgetId, selectedLocation.name)
                            .apply();
                }

                // Group 1's choice wins, and group 2 is read only when group 1 has none. theme0
                // maps to 1, theme3 to 2 and theme4 to 3; any other button, or no choice, stores
                // 0.
                int selectedThemeId = themeRadioGroup1.getCheckedRadioButtonId();
                if (selectedThemeId == -1)
                    selectedThemeId = themeRadioGroup2.getCheckedRadioButtonId();

                int selectedTheme = 0;
                if (selectedThemeId == R.id.theme0RadioButton)
                    selectedTheme = 1;
                else if (selectedThemeId == R.id.theme3RadioButton)
                    selectedTheme = 2;
                else if (selectedThemeId == R.id.theme4RadioButton)
                    selectedTheme = 3;

                // The theme is written in every case, unlike the location above.
                sharedPref.edit()
                        .putInt("com.ralsaria.superhd.dailywidget.theme." + appWidgetId, selectedTheme)
                        .apply();

                // Trigger update
                Intent refreshIntent = new Intent(DailyWidgetConfigureActivity.this, SuperHDDailyWidget.class);
                // Sends a widget-update broadcast to SuperHDDailyWidget for this widget id only.
                refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        new int[]{appWidgetId});
                sendBroadcast(refreshIntent);

                // Get outta here
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // RESULT_OK with the id tells the host that setup succeeded, and finish closes the
                // screen.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        // handle locationadapter click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The tapped position indexes the current search cursor, and the label shows that
               // row's name column.
               selectedLocation = getLocationAt(position);
               selectedNameView.setText(selectedLocation.name);
           }
        });

    }


    @Override
    protected void onDestroy() {
        // Closes the last search cursor and the places database that onCreate opened.
        if (locationAdapter != null) {
            // changeCursor(null) closes the adapter's current cursor before the database it came
            // from is closed.
            locationAdapter.changeCursor(null);
        }
        database.close();
        super.onDestroy();
    }

    /**
     * Moves the adapter's shared cursor to the given row and copies its coordinates and three name
     * columns into a new LocationItem. It expects locationAdapter to exist and the position to be
     * in range.
     */
    public LocationItem getLocationAt(int position) {
        Cursor cursor = locationAdapter.getCursor();
        cursor.moveToPosition(position);
        Log.v("storm","Clicked: " + cursor.getString(cursor.getColumnIndex("name")));
        LocationItem item = new LocationItem();
        item.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        item.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.nameDe = cursor.getString(cursor.getColumnIndex("name_de"));
        item.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        return item;
    }

    class LocationItem {
        double latitude;
        double longitude;
        String name;
        String nameDe;
        String nameEn;

        @Override
        public boolean equals(Object o) {
            // Two items are equal when both coordinates match exactly, whatever their names.
            if (o.getClass() != LocationItem.class)
                return false;

            LocationItem other = (LocationItem)o;

            return this.latitude == other.latitude && this.longitude == other.longitude;
        }
    }
}
