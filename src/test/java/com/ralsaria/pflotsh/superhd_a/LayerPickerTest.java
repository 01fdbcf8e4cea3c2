/*
 * Checks that picking a layer in the picker switches the map to that layer's frames from the
 * server, and that the choice lasts to a new start, where the picker marks it. openPicker taps the
 * layer banner and builds the picker from the intent that the map started for a result. pick finds
 * the layer's group row with positionOf, clicks it and hands the picker's result back to the map,
 * so the map handles it as a real answer. showsGreen samples the drawn overlay at two points to
 * tell the picked layer's frame from the default one.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.ParameterExpandableListViewActivity;
import com.ralsaria.pflotsh.library_a.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The layer banner opens the picker, and a pick shows that layer from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerPickerTest {

    static final String GREEN = FramesAndTimeTest.kml("ff00ff00", "ff00ff00");

    @Rule
    public DataServerRule server = new DataServerRule();

    /** Taps the layer banner and opens the picker with the intent the map screen starts. */
    static ParameterExpandableListViewActivity openPicker(MainActivity activity) {
        activity.findViewById(R.id.forecastWarning).performClick();
        // Keeping the started-for-result intent lets pick pass the same intent back, which ties
        // the answer to its request.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ParameterExpandableListViewActivity.class, intent).setup().get();
    }

    static int positionOf(ExpandableListView list, String type) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Each group is a String[] whose second entry is the layer code that the type is
            // matched against.
            if (type.equals(((String[]) adapter.getGroup(group))[1])) {
                return group;
            }
        }
        // -1 when no group has that layer code.
        return -1;
    }

    /** Picks the layer in the picker and hands the picker's answer to the map screen. */
    static void pick(MainActivity activity, String type) {
        ParameterExpandableListViewActivity picker = openPicker(activity);
        ExpandableListView list = picker.findViewById(R.id.parameter_expandable_list);
        int position = positionOf(list, type);
        // Clicks the group row itself; the picker ends on that click, as the next line checks.
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        // receiveResult finds the request started with the picker's intent and delivers the result
        // code and data to the map's onActivityResult.
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static boolean showsGreen(View stormView) {
        // Both the quarter and three-quarter points of the middle row need a green channel above
        // 200; a pure green pixel has 255, so a frame that is green on one half only fails.
        return Color.green(MainActivityStartTest.pixel(stormView, 0.25f)) > 200 && Color.green(MainActivityStartTest.pixel(stormView, 0.75f)) > 200;
    }

    @Test
    public void aPickShowsThatLayerFromTheServer() throws Exception {
        FramesAndTimeTest.storeLayer(server, "TMP2m", MainActivityStartTest.ZURICH_BOX, FramesAndTimeTest.RED_BLUE, FramesAndTimeTest.BLUE_RED);
        FramesAndTimeTest.storeLayer(server, "TOTPREC", MainActivityStartTest.ZURICH_BOX, GREEN, GREEN);
        MainActivity activity = MainActivityStartTest.launch();
        View stormView = activity.findViewById(R.id.stormView);
        // A pixel value of 0 is fully transparent, so a nonzero one means the default layer's
        // first frame was drawn before the pick.
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) != 0, 20000));

        pick(activity, "TOTPREC");

        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> showsGreen(stormView), 20000));
        assertEquals(activity.getString(R.string.niederschlagakku), ((TextView) activity.findViewById(R.id.forecastText)).getText().toString());
    }

    @Test
    public void thePickedLayerStaysChosenAtTheNextStartAndIsMarkedInThePicker() throws Exception {
        FramesAndTimeTest.storeLayer(server, "TMP2m", MainActivityStartTest.ZURICH_BOX, FramesAndTimeTest.RED_BLUE, FramesAndTimeTest.BLUE_RED);
        FramesAndTimeTest.storeLayer(server, "TOTPREC", MainActivityStartTest.ZURICH_BOX, GREEN, GREEN);
        MainActivity first = MainActivityStartTest.launch();
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(first.findViewById(R.id.stormView), 0.25f) != 0, 20000));
        pick(first, "TOTPREC");
        // With the first screen finished, the second launch can only learn the choice from what
        // the app stored.
        first.finish();

        MainActivity activity = MainActivityStartTest.launch();
        View stormView = activity.findViewById(R.id.stormView);

        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> showsGreen(stormView), 20000));
        assertEquals(activity.getString(R.string.niederschlagakku), ((TextView) activity.findViewById(R.id.forecastText)).getText().toString());
        ParameterExpandableListViewActivity picker = openPicker(activity);
        ExpandableListView list = picker.findViewById(R.id.parameter_expandable_list);
        int highlight = picker.getColor(R.color.highlight);
        // Only rows up to the picked one are checked; with TOTPREC at position 3, rows 0 to 2 must
        // be unmarked and row 3 marked.
        for (int position = 0; position <= positionOf(list, "TOTPREC"); position++) {
            View row = list.getExpandableListAdapter().getGroupView(position, false, null, list);
            // A row counts as marked only if its background is a ColorDrawable of exactly the
            // highlight colour.
            boolean marked = row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == highlight;
            assertEquals("row " + position, position == positionOf(list, "TOTPREC"), marked);
        }
    }
}
