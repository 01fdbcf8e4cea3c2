/*
 * Checks with Robolectric that picking search results builds a history of recent places, and that
 * favourites added or deleted stay stored from one start of their screen to the next. pick types a
 * query into a fresh search screen, taps the first row and reads back the result that screen set.
 * rows reads each row's text by asking the adapter for a new row view. Every check starts the
 * screens anew, so what earlier starts stored is what the next start shows.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsaria.pflotsh.library_a.FavoritesActivity;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.SearchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath place search and favourites: the search history and the stored favourites. */
@RunWith(RobolectricTestRunner.class)
public class PlaceHistoryAndFavoritesListTest {

    /**
     * Idles the main looper after setup, so work the screen posted while starting has run before
     * its views are read.
     */
    static SearchActivity startSearch() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /** Searches for the text and picks the first result; returns the screen's answer. */
    static Intent pick(String query) {
        SearchActivity search = startSearch();
        ((EditText) search.findViewById(R.id.search_src_text)).setText(query);
        shadowOf((ListView) search.findViewById(R.id.listView)).performItemClick(0);
        return shadowOf(search).getResultIntent();
    }

    /** The rows that a list shows. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with no view to reuse builds a fresh row, and the cast holds only while each
            // row is itself a TextView; trim drops any padding around the name.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString().trim());
        }
        return rows;
    }

    @Test
    public void historyKeepsTheLastFivePicksNewestFirstAndAPickAgainMovesToTheTop() {
        // Six picks against a history of five: Zürich, the oldest, drops out. The rows show each
        // place's own name, so Genf is listed as Geneva and Bern as Berne.
        for (String query : new String[]{"Zürich", "Genf", "Basel", "Lausanne", "Bern", "Winterthur"}) {
            pick(query);
        }
        // A search screen with nothing typed lists the history.
        assertEquals(Arrays.asList("Winterthur", "Berne", "Lausanne", "Basel", "Geneva"), rows((ListView) startSearch().findViewById(R.id.listView)));

        // Basel, already third, moves to the top instead of being listed twice, so Geneva stays
        // last and the list stays at five.
        pick("Basel");
        SearchActivity search = startSearch();
        ListView history = search.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Basel", "Winterthur", "Berne", "Lausanne", "Geneva"), rows(history));

        // Two letters keep the history; a tap on it returns that place.
        ((EditText) search.findViewById(R.id.search_src_text)).setText("Ba");
        shadowOf(history).performItemClick(0);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(47.5596, result.getDoubleExtra("latitude", 0), 1e-4);
        assertEquals(7.5886, result.getDoubleExtra("longitude", 0), 1e-4);
    }

    /** Starts the favourites as the map's favourites button does, with the map's current view. */
    static FavoritesActivity startFavorites(long timestamp, String imageType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class)
                .putExtra("timestamp", timestamp).putExtra("latitude", 46.2044).putExtra("longitude", 6.1432)
                .putExtra("zoom", 8.0f).putExtra("imageType", imageType);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return favorites;
    }

    @Test
    public void favoritesAddedAndDeletedAreKeptAcrossStarts() {
        startFavorites(1000L, "TMP2m").findViewById(R.id.favoritesAddButton).performClick();
        startFavorites(2000L, "RH2m").findViewById(R.id.favoritesAddButton).performClick();

        FavoritesActivity favorites = startFavorites(3000L, "GUST10m");
        ListView list = favorites.findViewById(R.id.favoritesList);
        // Only the two added favourites count, because this start's GUST10m view was never added.
        // getChildCount counts laid-out rows, which equals the list length while both rows fit.
        assertEquals(2, list.getChildCount());
        // Row 0 holds the 1000 TMP2m favourite, as the checks below show by finding only the 2000
        // RH2m one left.
        list.getChildAt(0).findViewById(R.id.favoriteDeleteButton).performClick();

        favorites = startFavorites(3000L, "GUST10m");
        list = favorites.findViewById(R.id.favoritesList);
        assertEquals(1, list.getChildCount());
        shadowOf(list).performItemClick(0);
        // The result carries the picked favourite as a JSON string with the values it was added
        // with.
        JsonObject picked = JsonParser.parseString(shadowOf(favorites).getResultIntent().getStringExtra("favorite")).getAsJsonObject();
        assertEquals(2000L, picked.get("timestamp").getAsLong());
        assertEquals("RH2m", picked.get("imageType").getAsString());
        assertEquals(46.2044, picked.get("latitude").getAsDouble(), 1e-9);
        assertEquals(8.0, picked.get("zoom").getAsDouble(), 1e-9);
    }
}
