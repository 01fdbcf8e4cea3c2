/*
 * Renders MapData frames through a StormView laid out at 200 by 100 into a bitmap, then reads
 * pixels where known coordinates should fall. Two more tests check that TileImageTask builds no
 * image for a frame without an activity or with a tile that is no image. The frame spans one
 * degree of longitude over 200 pixels, so x = 50 is longitude 0.75 and x = 150 is 1.25, and y = 50
 * is the middle row.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.superhd_a.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** StormView draws a model frame's polygons and isolines where their coordinates lie. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelLayerDrawingTest {

    static final int WIDTH = 200;
    static final int HEIGHT = 100;

    /** Draws the frame, which shows longitudes 0.5 to 1.5 and latitudes 46.5 to 48. */
    static Bitmap draw(MapData frame) {
        // An identity table in which entry y holds y, for each of the 100 rows.
        frame.yIndices = new int[HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            frame.yIndices[y] = y;
        }
        StormView view = new StormView(RuntimeEnvironment.getApplication(), null);
        // Gives the view its size before setUp and draw.
        view.layout(0, 0, WIDTH, HEIGHT);
        view.setUp(frame);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static MapData frame(String model) {
        // North-east 48/1.5 and south-west 46.5/0.5, drawn at the same 200 by 100 as the view.
        MapData frame = new MapData(null, model, new LatLng(48.0, 1.5), new LatLng(46.5, 0.5), WIDTH, HEIGHT, 0);
        frame.modelName = model;
        return frame;
    }

    @Test
    public void polygonsWestOfGreenwichAndIsolinesDrawWhereTheyLie() {
        MapData polygons = frame("TMP2m");
        // In aabbggrr, ff0000ff is red and ffff0000 blue; the red polygon starts at -2, west of
        // Greenwich, and meets the blue one at longitude 1.
        polygons.kmlPolygons = MapValuesTest.parse("<kml><Style id=\"r\"><PolyStyle><color>ff0000ff</color></PolyStyle></Style>"
                + "<Style id=\"b\"><PolyStyle><color>ffff0000</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#r</styleUrl><name>0 to 5</name><coordinates>-2.0,46.0 1.0,46.0 1.0,48.5 -2.0,48.5 -2.0,46.0</coordinates></Placemark>"
                + "<Placemark><styleUrl>#b</styleUrl><name>5 to 10</name><coordinates>1.0,46.0 3.0,46.0 3.0,48.5 1.0,48.5 1.0,46.0</coordinates></Placemark></kml>");
        Bitmap drawn = draw(polygons);
        // Longitude 0.75 lies in the red polygon and 1.25 in the blue one.
        int west = drawn.getPixel(WIDTH / 4, HEIGHT / 2);
        int east = drawn.getPixel(3 * WIDTH / 4, HEIGHT / 2);
        assertTrue(Integer.toHexString(west), Color.red(west) == 255 && Color.blue(west) == 0);
        assertTrue(Integer.toHexString(east), Color.blue(east) == 255 && Color.red(east) == 0);

        // each isoline is drawn once, so all show alike
        MapData isolines = frame("PRMSLmsl");
        // At longitudes 0.75 and 1.25 the two lines cross x = 50 and x = 150, the two pixels
        // compared below.
        isolines.lines = MapValuesTest.parse("<kml><Style id=\"l\"><LineStyle><color>ff000000</color></LineStyle></Style>"
                + "<Placemark><styleUrl>#l</styleUrl><name>1000 to 1000</name><coordinates>0.75,46.0 0.75,48.5</coordinates></Placemark>"
                + "<Placemark><styleUrl>#l</styleUrl><name>1005 to 1005</name><coordinates>1.25,46.0 1.25,48.5</coordinates></Placemark></kml>");
        drawn = draw(isolines);
        int first = drawn.getPixel(WIDTH / 4, HEIGHT / 2);
        assertTrue(Integer.toHexString(first), Color.alpha(first) > 0);
        assertEquals(Integer.toHexString(first), first, drawn.getPixel(3 * WIDTH / 4, HEIGHT / 2));
    }

    @Test
    public void noTileImageIsBuiltForAFrameWithoutItsScreen() {
        // The frame has no activity, and the task returns null rather than an image.
        assertNull(new TileImageTask(frame("radar")).doInBackground());
    }

    @Test
    public void aTileThatIsNoImageLeavesTheFrameLoading() {
        MapData frame = frame("radar");
        // get() creates the activity without starting it, so it serves only as a context.
        frame.activity = Robolectric.buildActivity(MainActivity.class).get();
        frame.product = "RADARCH";
        frame.rowCount = 1;
        frame.columnCount = 1;
        // One row, one column and one tile whose bytes are HTML rather than an image.
        frame.tileBytes.add("<html></html>".getBytes());
        TileImageTask task = new TileImageTask(frame);
        // Both steps run here on the test thread, in the order the task would run them.
        task.onPostExecute(task.doInBackground());
        assertFalse(frame.loadingDone);
    }
}
