/*
 * Feeds small KML strings, JSON grids and lightning records to the parser, Grid, MapData, Polygon
 * and StormView, and checks the numbers and texts they give. KML coordinates are written
 * longitude,latitude while LatLng takes latitude first, so a point that queries a polygon reads in
 * the reverse order of the tuples in the string. Some tests set the static
 * MenuDataUtils.metricUnits, which the legends read, and the imperial test puts it back to metric
 * in finally.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the map's overlays and tap values: KML parsing, grid lookup, value at a point. */
@RunWith(RobolectricTestRunner.class)
public class MapValuesTest {

    static ArrayList<Polygon> parse(String kml) {
        // US_ASCII bytes, since the parser takes raw bytes rather than a string.
        return new KmlParser().parse(kml.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void kmlStylesAndPlacemarksBecomePolygonsWithColourLegendAndBounds() {
        // Each placemark's colour comes from the Style whose id its styleUrl names after '#'.
        ArrayList<Polygon> polygons = parse("<kml><Document>"
                + "<Style id=\"cold\"><PolyStyle><color>ff804020</color></PolyStyle></Style>"
                + "<Style id=\"warm\"><PolyStyle><color>ff0000ff</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#warm</styleUrl><name>15 to 20</name><coordinates>8.5,47.0,0 9.0,47.0,0 9.0,95.0,0 8.5,47.0,0</coordinates></Placemark>"
                + "<Placemark><styleUrl>#cold</styleUrl><name>10 to 15</name><coordinates>179.5,-10.0 190.0,-10.0 190.0,-5.0 179.5,-10.0</coordinates></Placemark>"
                + "</Document></kml>");

        assertEquals(2, polygons.size());
        Polygon warm = polygons.get(0);
        // aabbggrr: ff0000ff is pure red
        assertEquals(1f, warm.red, 0f);
        assertEquals(0f, warm.green, 0f);
        assertEquals(0f, warm.blue, 0f);
        assertEquals("15 to 20", warm.legend);
        // the altitude is dropped and a latitude at or past the pole is held just inside it
        assertArrayEquals(new float[] {47f, 47f, 89.9f, 47f}, warm.lat, 0f);
        assertArrayEquals(new float[] {8.5f, 9f, 9f, 8.5f}, warm.lon, 0f);
        assertEquals(89.9, warm.north, 1e-4);
        assertEquals(47.0, warm.south, 0);
        assertEquals(9.0, warm.east, 0);
        assertEquals(8.5, warm.west, 0);

        Polygon cold = polygons.get(1);
        // ff804020 in aabbggrr order is blue 0x80, green 0x40 and red 0x20, each scaled to 0..1.
        assertEquals(0x20 / 255f, cold.red, 1e-6);
        assertEquals(0x40 / 255f, cold.green, 1e-6);
        assertEquals(0x80 / 255f, cold.blue, 1e-6);
        // longitudes past 180 come back into -180..180
        assertArrayEquals(new float[] {179.5f, -170f, -170f, 179.5f}, cold.lon, 0f);
        assertEquals(-170.0, cold.west, 0);
        assertEquals(179.5, cold.east, 0);

        // isolines come with line styles, and a KML without styles has no polygons
        ArrayList<Polygon> lines = parse("<kml><Style id=\"l\"><LineStyle><color>ff000000</color></LineStyle></Style>"
                + "<Placemark><styleUrl>#l</styleUrl><name>1005 to 1005</name><coordinates>8.3,46.0 8.3,49.0</coordinates></Placemark></kml>");
        assertEquals(1, lines.size());
        assertArrayEquals(new float[] {46f, 49f}, lines.get(0).lat, 0f);
        assertTrue(parse("<kml><Document></Document></kml>").isEmpty());
    }

    @Test
    public void kmlTuplesMayBePartedByLineBreaksAndTabs() {
        Polygon polygon = parse("<kml><Style id=\"l\"><LineStyle><color>ff000000</color></LineStyle></Style>"
                + "<Placemark><styleUrl>#l</styleUrl><name>1 to 2</name><coordinates>\n8.3,46.0\n\t8.3,49.0 9.0,49.0\n</coordinates></Placemark></kml>").get(0);
        // A newline or a tab separates tuples just as a space does.
        assertArrayEquals(new float[] {46f, 49f, 49f}, polygon.lat, 0f);
        assertArrayEquals(new float[] {8.3f, 8.3f, 9f}, polygon.lon, 0f);
    }

    @Test
    public void gridGivesTheNearestPointAndMinusOneOutside() {
        // Values are stored row by row from the north-west corner: row 0 at latitude 48 holds 10,
        // 20, 30 and row 1 at 47.5 holds 40, 50, 60.
        Grid grid = new Gson().fromJson("{\"north\":48.0,\"west\":8.0,\"latres\":0.5,\"lonres\":0.5,\"width\":3,\"height\":2,"
                + "\"values\":[10,20,30,40,50,60]}", Grid.class);
        assertEquals(10, grid.getVal(48.0, 8.0), 0);
        assertEquals(30, grid.getVal(48.0, 9.0), 0);
        assertEquals(40, grid.getVal(47.5, 8.0), 0);
        // nearest point: rows go south, columns east
        assertEquals(50, grid.getVal(47.6, 8.4), 0);
        assertEquals(60, grid.getVal(47.3, 9.2), 0);
        // 47.0 is two steps south, row 2, past the two rows; the next three fall north of row 0,
        // east of column 2 and west of column 0.
        assertEquals(-1, grid.getVal(47.0, 8.5), 0);
        assertEquals(-1, grid.getVal(48.5, 8.5), 0);
        assertEquals(-1, grid.getVal(47.5, 9.5), 0);
        assertEquals(-1, grid.getVal(47.5, 7.0), 0);

        // on a grid around the world the longitude wraps: just west of the first column is it
        Grid world = new Gson().fromJson("{\"north\":0,\"west\":-180,\"latres\":1,\"lonres\":90,\"width\":4,\"height\":1,"
                + "\"values\":[1,2,3,4]}", Grid.class);
        // 179 is (179 + 180) / 90 ≈ 3.99 steps from -180, so the nearest column is 4, which wraps
        // to column 0 and its 1; 260 gives ≈ 4.89, column 5, which wraps to 1 and its 2.
        assertEquals(1, world.getVal(0, 179), 0);
        assertEquals(4, world.getVal(0, 100), 0);
        assertEquals(2, world.getVal(0, 260), 0);
    }

    static MapData frame(String model) {
        // North-east corner 48/9 and south-west corner 46.5/8, in a 320 by 470 view.
        MapData frame = new MapData(null, model, new LatLng(48.0, 9.0), new LatLng(46.5, 8.0), 320, 470, 0);
        // getLegend follows modelName for units and format, as the change to sunminutes below
        // shows.
        frame.modelName = model;
        return frame;
    }

    @Test
    public void theValueAtAPointComesFromThePolygonHoldingItOrFromTheGrid() {
        // The expected Celsius legends need metric units.
        MenuDataUtils.metricUnits = true;
        MapData frame = frame("TMP2m");
        // a triangle and a square beside it
        frame.kmlPolygons = parse("<kml><Style id=\"a\"><PolyStyle><color>ff0000ff</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#a</styleUrl><name>10 to 15</name><coordinates>8.0,47.0 9.0,47.0 8.0,48.0 8.0,47.0</coordinates></Placemark>"
                + "<Placemark><styleUrl>#a</styleUrl><name>15 to 20</name><coordinates>9.0,47.0 10.0,47.0 10.0,48.0 9.0,48.0 9.0,47.0</coordinates></Placemark></kml>");
        // 47.2/8.2 lies in the triangle 8/47, 9/47, 8/48. The next point is 0.8 north plus 0.8
        // east of its corner, a sum of 1.6, past the slanted side where the sum is 1. It is also
        // west of the square, which starts at 9, so it gets ???.
        assertEquals("10°  –  15° C", frame.getLegend(new LatLng(47.2, 8.2)));
        // inside the triangle's box, beyond its slanted side
        assertEquals("???", frame.getLegend(new LatLng(47.8, 8.8)));
        assertEquals("15°  –  20° C", frame.getLegend(new LatLng(47.5, 9.5)));

        // a second layer drawn over the first answers first
        frame.kml2Polygons = parse("<kml><Style id=\"s\"><PolyStyle><color>ff00ffff</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#s</styleUrl><name>30 to 45</name><coordinates>8.0,47.0 8.5,47.0 8.5,47.5 8.0,47.5 8.0,47.0</coordinates></Placemark></kml>");
        frame.modelName = "sunminutes";
        // The same point now also falls in the second layer's square, whose legend wins, and the
        // model name sunminutes gives the min/h format.
        assertEquals("30 -  45 min/h ", frame.getLegend(new LatLng(47.2, 8.2)));

        // clouds with weather symbols: the symbol where there is one, else the cloud class
        MapData combi = frame("combi2");
        // A 2 by 2 grid of 1-degree cells, with 61 and 0 in the row at 48 and 0.05 and 95 in the
        // row at 47.
        combi.grid = new Gson().fromJson("{\"north\":48.0,\"west\":8.0,\"latres\":1,\"lonres\":1,\"width\":2,\"height\":2,"
                + "\"values\":[61,0,0.05,95]}", Grid.class);
        combi.kmlPolygons = parse("<kml><Style id=\"c\"><PolyStyle><color>ff808080</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#c</styleUrl><name>50 to 75</name><coordinates>7.5,46.5 9.5,46.5 9.5,48.5 7.5,48.5 7.5,46.5</coordinates></Placemark></kml>");
        // 47.9/8.1 is nearest the north-west point, 61, and 47.1/8.9 is nearest the south-east
        // point, 95.
        assertEquals("significant61", combi.getLegend(new LatLng(47.9, 8.1)));
        assertEquals("significant95", combi.getLegend(new LatLng(47.1, 8.9)));
        // The south-west point holds only 0.05, so the answer comes from the cloud polygon
        // covering the whole view.
        assertEquals("50 -  75 % ", combi.getLegend(new LatLng(47.1, 8.1)));
    }

    @Test
    public void imperialLegendsAndValuesConvertRatesAndAreas() {
        Polygon polygon = new Polygon();
        polygon.legend = "1 to 2";
        // Changed inside try so finally restores metric for the other tests even when an assert
        // fails.
        MenuDataUtils.metricUnits = false;
        try {
            // a square mile is 2.59 km²
            assertEquals("2.59 /sqm/d  –  5.18 /sqm/d", polygon.decodeLegend("Lightning01"));
            assertEquals("2.59 /sqm/h  –  5.18 /sqm/h", polygon.decodeLegend("LFrate"));
            // The imperial rate is the metric rate from indexToRainRate divided by 25.4,
            // millimetres to inches.
            assertEquals(MenuDataUtils.indexToRainRate("ICON_D2", "maxDBZ", 40) / 25.4, polygon.getValue(40, "maxDBZ"), 1e-9);
        } finally {
            MenuDataUtils.metricUnits = true;
        }
    }

    @Test
    public void anIndexLegendAboveOneKeepsItsLowerBound() {
        Polygon polygon = new Polygon();
        polygon.legend = "20 to 25";
        // The KX legend prints both bounds with two decimals, and 20 stays 20.
        assertEquals("20.00 -  25.00 ", polygon.decodeLegend("KX"));
    }

    @Test
    public void aLightningTapTellsItsTimeStrengthAndKind() {
        StormView view = new StormView(RuntimeEnvironment.getApplication(), null);
        // t 1 with amplitude -45.2 is the ground strike, t 0 with 2.9 the cloud flash; d is a UTC
        // time.
        Lightning ground = new Gson().fromJson("{\"lat\":47,\"lon\":8,\"t\":1,\"a\":-45.2,\"c\":0,\"d\":\"20240501 12:34:56\"}", Lightning.class);
        Lightning cloud = new Gson().fromJson("{\"lat\":47,\"lon\":8,\"t\":0,\"a\":2.9,\"c\":3,\"d\":\"20240501 23:05:01\"}", Lightning.class);
        SimpleDateFormat local = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The expected time is d converted from UTC to the test machine's zone, since
            // describeLightning shows local time; -45.2 rounds to -45kA.
            assertEquals(local.format(utc.parse(ground.d)) + " strong -45kA (cloud-to-ground lightning)", view.describeLightning(ground));
            // Only the start of the cloud flash's text is fixed: 2.9 rounds to 3kA and is called
            // very weak.
            assertTrue(view.describeLightning(cloud), view.describeLightning(cloud).startsWith(local.format(utc.parse(cloud.d)) + " very weak 3kA ("));
        } catch (java.text.ParseException e) {
            // Turns a bad date string into a test failure.
            throw new AssertionError(e);
        }
    }
}
