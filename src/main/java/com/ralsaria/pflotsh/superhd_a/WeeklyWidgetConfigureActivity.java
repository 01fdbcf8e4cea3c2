/*
 * Sets up one weekly forecast widget: the user picks the current location or searches a bundled
 * places database, and picks one of four themes. Each edit of the search field runs a LIKE query,
 * and its cursor feeds a CursorAdapter. Tapping a row turns that cursor row into a Place held in
 * selectedPlace. The add button writes the place and theme to default SharedPreferences under keys
 * ending in the widget id, which SuperHDWidget reads. It then broadcasts an update for that id and
 * returns RESULT_OK. onCreate opens the database that the search and getPlaceAt read, and
 * onDestroy closes it together with the last cursor.
 */
package com.ralsaria.pflotsh.superhd_a;

import androidx.preference.PreferenceManager;

import androidx.cursoradapter.widget.CursorAdapter;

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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralsaria.pflotsh.library_a.DatabaseHelper;

/**
 * The configuration screen for the {@link SuperHDWidget WeatherWidget} AppWidget.
 */
public class WeeklyWidgetConfigureActivity extends androidx.appcompat.app.AppCompatActivity  {
    /**
     * One row of the places table, filled by getPlaceAt; only its coordinates and name are saved
     * when the widget is added.
     */
    class Place
    {
        double latitude;
        double longitude;
        String name;
        String nameDe;
        String nameEn;

        /**
         * Two places are equal when both coordinates match exactly; the names play no part, and
         * the argument's class must be exactly Place.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj.getClass() != Place.class)
                return false;
            Place place = (Place) obj;
            return latitude == place.latitude && longitude == place.longitude;
        }
    }

    SQLiteDatabase database;
    CursorAdapter placeAdapter;
    ListView placeList;
    ScrollView resultsScrollView;
    TextView selectedPlaceView;
    /**
     * Stays null until a result row is tapped; while null, the add button stores no place keys.
     */
    Place selectedPlace = null;
    RadioGroup themeGroup1;
    RadioGroup themeGroup2;
    RadioButton radioThemeDefault;
    RadioButton radioThemeDark;
    RadioButton radioThemeTransparent;
    RadioButton radioThemeLight;
    final String logTag = "WeeklyConfigureActivity";
    /**
     * Set while one theme listener clears the other group, so the callback that the clear triggers
     * does not start another clear; that callback resets it.
     */
    boolean clearingOtherGroup = false;
    /**
     * True in here mode, which is the starting mode; while true, the add button saves no place
     * even if a row was tapped earlier.
     */
    boolean useCurrentLocation = true;

    /**
     * Shows or hides the search field and results list for the chosen mode. In somewhere mode it
     * also focuses the field, asks for the soft keyboard and schedules a scroll.
     */
    private void onLocationModeChanged(EditText addressField, RadioGroup group, int id) {
        if (id == R.id.placeSearchRadioHere) {
            Log.v(logTag, "Radio button here");
            addressField.setVisibility(View.INVISIBLE);
            placeList.setVisibility(View.INVISIBLE);
            useCurrentLocation = true;
        } else if (id == R.id.placeSearchRadioSomewhere) {
            Log.v(logTag, "Radio button somewhere");
            addressField.setVisibility(View.VISIBLE);
            placeList.setVisibility(View.VISIBLE);
            addressField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(addressField, InputMethodManager.SHOW_IMPLICIT);
            useCurrentLocation = false;

            // After 300 ms, ScrollAfterLayoutTask posts ScrollToBottomTask to the scroll view's
            // child, which scrolls to that child's bottom edge.
            resultsScrollView.postDelayed(new ScrollAfterLayoutTask(this), 300);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED, null);

        setContentView(R.layout.super_hd_widget_configure);
        resultsScrollView = findViewById(R.id.scrollResultView);
        placeList = findViewById(R.id.superhd_widget_place);

        radioThemeDefault = findViewById(R.id.superhd_widget_theme_default);
        radioThemeDark = findViewById(R.id.superhd_widget_theme_dark);
        radioThemeTransparent = findViewById(R.id.superhd_widget_theme_transparent);
        radioThemeLight = findViewById(R.id.superhd_widget_theme_light);

        radioThemeDefault.setButtonDrawable(R.drawable.switch_track);
        radioThemeDark.setButtonDrawable(R.drawable.switch_track_dark);
        radioThemeTransparent.setButtonDrawable(R.drawable.switch_track_transparent);
        radioThemeLight.setButtonDrawable(R.drawable.switch_track_light);

        themeGroup1 = findViewById(R.id.superhd_widget_theme_group_1);
        themeGroup2 = findViewById(R.id.superhd_widget_theme_group_2);

        // The theme buttons are split over two groups; checking one clears the other.
        themeGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.v("superhd", "Changed ThemeRadioGroup1 - checkedID: " + i +  " - checkedInGroup: " + themeGroup1.getCheckedRadioButtonId());
                // Trace: group 2 has a checked button and the user taps one in group 1. Here i is
                // that id, group 2 still has a check and the flag is clear, so the flag is set and
                // group 2 is cleared. Group 2's own callback then gets -1, takes its else branch
                // and resets the flag.
                if (i != -1 && themeGroup2.getCheckedRadioButtonId() != -1 && !clearingOtherGroup) {
                    clearingOtherGroup = true;
                    themeGroup2.check(-1);
                } else {
                    // Reached by the -1 callback that a clear causes, or when the other group had
                    // nothing checked.
                    clearingOtherGroup = false;
                }
            }
        });
        themeGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.v("superhd", "Changed ThemeRadioGroup2 - checkedID: " + i +  " - checkedInGroup: " + themeGroup2.getCheckedRadioButtonId());
                if (i != -1 && themeGroup1.getCheckedRadioButtonId() != -1 && !clearingOtherGroup) {
                    clearingOtherGroup = true;
                    themeGroup1.check(-1);
                } else {
                    clearingOtherGroup = false;
                }
            }
        });
        selectedPlaceView = findViewById(R.id.superhd_widget_place_selected);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            Toolbar toolbar = findViewById(R.id.main_toolbar);
            if (toolbar != null) {
                String toolbarGrey = "#6a6a6a";
                toolbar.setTitleTextColor(Color.parseColor(toolbarGrey));
                Drawable drawable = toolbar.getNavigationIcon();
                drawable.setColorFilter(Color.parseColor(toolbarGrey), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Any failure while creating or opening the bundled database is rethrown as an Error,
        // which ends onCreate.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }
        database = dbHelper.getWritableDatabase();
        try {
            // IF NOT EXISTS makes these statements do nothing on later starts; a failure is only
            // logged, and searches still run.
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lat on places(latitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lon on places(longitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_pop on places(population);");
        } catch (SQLException ex) {
            Log.e(logTag, "Exception: " + ex.getLocalizedMessage());
        }

        EditText editText = findViewById(R.id.superhd_widget_search);
        // Both start hidden to match the starting here mode; onLocationModeChanged shows them.
        editText.setVisibility(View.INVISIBLE);
        placeList.setVisibility(View.INVISIBLE);

        RadioGroup placeSearchRadio = findViewById(R.id.superhd_widget_search_radio);
        placeSearchRadio.setOnCheckedChangeListener((group, id) -> {
            onLocationModeChanged(editText, group, id);
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                Log.v(logTag, "Changed:" + text);
                Log.e("storm", "Query changed: " + text);
                // Example: typing zur gives the pattern %zur%, which matches that text anywhere in
                // name, name_de or name_en; at most 20 rows come back, the most populous first. A
                // % or _ typed by the user also acts as a LIKE wildcard.
                if (text.length() > 0) {
                    String pattern = "%" + text + "%";
                    Cursor places = database.rawQuery("Select * from places where name like ? OR " +
                            "name_de like ? OR " +
                            "name_en like ? order by population DESC limit 20", new String[] {pattern, pattern, pattern});

                    // The adapter is built on the first non-empty query; later queries pass the
                    // new cursor to changeCursor, which closes the previous one.
                    if (placeAdapter == null) {
                        placeAdapter = new CursorAdapter(WeeklyWidgetConfigureActivity.this, places, 0) {
                            @Override
                            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                // Inflate a list item view here
                                return LayoutInflater.from(context).inflate(R.layout.place_item, parent, false);
                            }

                            @Override
                            public void bindView(View view, Context ctx, Cursor cursor) {

                                // The display name is a non-empty name_de when geocoding_locale is
                                // de, otherwise a non-empty name_en, and otherwise name. Example:
                                // locale de with name_de empty and name_en Geneva shows Geneva.
                                String locale = WeeklyWidgetConfigureActivity.this.getString(R.string.geocoding_locale);
                                String nameDe = "";
                                if (locale.equals("de"))
                                {
                                    nameDe = cursor.getString(cursor.getColumnIndex("name_de"));
                                    if (nameDe == null || nameDe.equals(""))
                                    {
                                        nameDe = "";
                                    }
                                }
                                String name = nameDe;
                                if (nameDe.equals(""))
                                {
                                    name = cursor.getString(cursor.getColumnIndex("name_en"));
                                    if (name == null || name.equals(""))
                                    {
                                        name = cursor.getString(cursor.getColumnIndex("name"));
                                    }
                                }

                                // Example: is_in Zurich,Switzerland,Europe has its second comma at
                                // index 18, so it becomes Zurich,Switzerland and then Zurich,
                                // Switzerland. With a single comma nothing is cut and only the
                                // space is added. A null or empty value shows as empty text.
                                String isIn = cursor.getString(cursor.getColumnIndex("is_in"));
                                if (isIn ==  null || isIn.equals("")) {}
                                else
                                {
                                    // Keep only the first two parts of the region list
                                    if (isIn.contains(",")) {
                                        int secondComma = isIn.indexOf(",", isIn.indexOf(",") + 1);
                                        if (secondComma != -1) {
                                            isIn = isIn.substring(0, secondComma);
                                        }
                                    }
                                    isIn = isIn.replace(",", ", ");
                                }
                                TextView regionTextView = view.findViewById(R.id.resultRegionText);
                                TextView nameView = view.findViewById(R.id.resultTitle);
                                nameView.setText(name);
                                regionTextView.setText(isIn);
                            }
                        };
                    } else {
                        placeAdapter.changeCursor(places);
                    }
                    // The adapter is reattached on every non-empty query, which brings the list
                    // back after an empty query removed it.
                    placeList.setAdapter(placeAdapter);
                } else {
                    // An empty field detaches the adapter; its cursor stays open until the next
                    // query or onDestroy.
                    placeList.setAdapter(null);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        findViewById(R.id.superhd_widget_add_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stays 0 when there are no extras; INVALID_APPWIDGET_ID is also 0, so the place
                // keys are then skipped.
                int widgetID = 0;
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    widgetID =  extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WeeklyWidgetConfigureActivity.this);
                // The coordinates are narrowed to float. The raw name column, not the localized
                // display name, is stored, and SuperHDWidget.loadPlaceName uses it as the title.
                if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID && !useCurrentLocation && selectedPlace != null) {
                    preferences
                            .edit()
                            .putFloat("com.example.superhd.weeklywidget.lat." + widgetID, (float) selectedPlace.latitude)
                            .putFloat("com.example.superhd.weeklywidget.lon." + widgetID, (float) selectedPlace.longitude)
                            .putString("com.example.superhd.weeklywidget.name." + widgetID, selectedPlace.name)
                            .apply();
                }
                // Group 1 is read first, and group 2 only when group 1 has no check; no check at
                // all gives theme 0.
                int checkedTheme = themeGroup1.getCheckedRadioButtonId();
                if (checkedTheme == -1) {
                    checkedTheme = themeGroup2.getCheckedRadioButtonId();
                }
                int theme = 0;
                // These codes match SuperHDWidget.onUpdate: 1 is black with white text, 2 is
                // transparent with white text, 3 is transparent with black text, and anything else
                // is a white background.
                if (checkedTheme == R.id.superhd_widget_theme_dark) theme = 1;
                else if (checkedTheme == R.id.superhd_widget_theme_transparent) theme = 2;
                else if (checkedTheme == R.id.superhd_widget_theme_light) theme = 3;
                preferences
                        .edit()
                        .putInt("com.example.superhd.weeklywidget.theme." + widgetID, theme)
                        .apply();

                // It is the responsibility of the configuration activity to update the app widget
                Intent broadcastIntent = new Intent(WeeklyWidgetConfigureActivity.this, SuperHDWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetID});
                // The broadcast makes SuperHDWidget run onUpdate for this id alone, reading the
                // preferences written above.
                sendBroadcast(broadcastIntent);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
                // RESULT_OK with the id replaces the CANCELED result set in onCreate, so the host
                // keeps the widget.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current cursor, which holds the latest query's
                // rows.
                selectedPlace = getPlaceAt(position);
                selectedPlaceView.setText(selectedPlace.name);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the last search cursor and the places database that onCreate opened.
        if (placeAdapter != null) {
            // changeCursor closes the old cursor, so the last result is released before the
            // database closes.
            placeAdapter.changeCursor(null);
        }
        database.close();
        super.onDestroy();
    }

    /**
     * Moves the adapter's cursor to position and copies that row into a new Place. It needs
     * placeAdapter, which exists only after a non-empty search.
     */
    public Place getPlaceAt(int position) {
        Cursor places = placeAdapter.getCursor();
        places.moveToPosition(position);
        Log.v("storm", "Clicked: " + places.getString(places.getColumnIndex("name")));

        Place place = new Place();
        place.latitude =  places.getDouble(places.getColumnIndex("latitude"));
        place.longitude =  places.getDouble(places.getColumnIndex("longitude"));
        place.name =  places.getString(places.getColumnIndex("name"));
        place.nameDe =  places.getString(places.getColumnIndex("name_de"));
        place.nameEn =  places.getString(places.getColumnIndex("name_en"));
        return place;
    }
}
