/*
 * Loads the favourites from the default shared preferences into the list that backs the adapter,
 * and writes the whole list back as JSON after every add or delete. Adding a favourite always
 * copies the view from the extras that started the screen, so pressing Add twice stores the same
 * view twice. Tapping a row returns that favourite as JSON and closes the screen; Up closes it
 * with no result.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Favourites screen: lists the favourites stored as a JSON Favorite[] under
 * MapsActivity.FAVORITES_PREFERENCEKEY, adds the map's current view (the extras timestamp,
 * latitude, longitude, zoom and imageType), deletes one, and returns a tapped one as the JSON extra
 * "favorite" with RESULT_OK.
 */
public class FavoritesActivity extends BaseActivity {
    final ArrayList<Favorite> favorites = new ArrayList<>();
    ArrayAdapter<Favorite> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.favoritesTitle));

        // When nothing is stored, the default "" makes Gson return null rather than an empty
        // array, which the null check below handles.
        Favorite[] stored = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString(MapsActivity.FAVORITES_PREFERENCEKEY, ""), Favorite[].class);
        if (stored != null) {
            favorites.addAll(Arrays.asList(stored));
        }

        // The adapter works on the favorites list itself, so add and remove change what save writes.
        adapter = new ArrayAdapter<Favorite>(this, R.layout.favorite_item, favorites) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so the delete listener is set again on every bind to capture
                // the favourite now shown in that row.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                final Favorite favorite = getItem(position);
                // A timestamp of 0, the default when the extra was missing, is still formatted, as
                // the epoch instant in local time.
                String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(favorite.timestamp));
                ((TextView) view.findViewById(R.id.favoriteTime)).setText(time);
                ((TextView) view.findViewById(R.id.favoriteLayer)).setText(getLayerLabel(favorite.imageType));
                view.findViewById(R.id.favoriteDeleteButton).setOnClickListener(v -> {
                    // Removing through the adapter changes the shared list and refreshes the rows
                    // before save serializes the list.
                    remove(favorite);
                    save();
                });
                return view;
            }
        };
        ListView listView = findViewById(R.id.favoritesList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            // The position indexes the favorites list directly; this matches the rows because the
            // adapter holds this same list.
            result.putExtra("favorite", new Gson().toJson(favorites.get(position)));
            setResult(RESULT_OK, result);
            finish();
        });

        findViewById(R.id.favoritesAddButton).setOnClickListener(v -> {
            Intent intent = getIntent();
            Favorite favorite = new Favorite();
            // A missing extra falls back to zero, and a missing imageType stays null, which
            // getLayerLabel shows as "".
            favorite.timestamp = intent.getLongExtra("timestamp", 0L);
            favorite.latitude = intent.getDoubleExtra("latitude", 0.0d);
            favorite.longitude = intent.getDoubleExtra("longitude", 0.0d);
            favorite.zoom = intent.getFloatExtra("zoom", 0.0f);
            favorite.imageType = intent.getStringExtra("imageType");
            adapter.add(favorite);
            save();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void save() {
        // The ArrayList serializes to a JSON array, so onCreate can read it back as a Favorite[];
        // apply writes in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(MapsActivity.FAVORITES_PREFERENCEKEY, new Gson().toJson(favorites)).apply();
    }

    /**
     * The layer's label from the menu, localized like MapsActivity.getLocalizedString; the image
     * type itself when no string of that name exists.
     */
    private String getLayerLabel(String imageType) {
        if (imageType == null || imageType.isEmpty()) return "";
        // When menuType is null, the image type itself is used as the resource name.
        String label = MenuDataUtils.menuType == null ? imageType : MenuDataUtils.resolveNestedLabel(imageType, MenuDataUtils.menuType);
        // getIdentifier returns 0 when no string has that name, which selects the fallback.
        int resId = getResources().getIdentifier(label, "string", getPackageName());
        return resId == 0 ? imageType : getString(resId);
    }
}
