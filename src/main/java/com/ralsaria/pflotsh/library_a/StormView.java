/*
 * Draws weather overlays on top of a map: lightning strikes, flood areas, storm cells with
 * forecast arcs, polygon and line layers, tropical storm tracks, gridded arrows or coded cells,
 * observations, measurements, air pollution values and a selection popup. setUp takes a MapData
 * whose originLat/originLng and endLat/endLng bounds, together with the view size, convert
 * geographic coordinates to pixels. onDraw reads those bounds on every frame and paints the layers
 * in a fixed order, so later layers cover earlier ones. Taps reach selectAt, which runs the find*
 * hit tests in turn and either starts a detail activity or sets infoText and selectedLatLng for
 * the popup that onDraw paints last. A Handler reposts runnables that flip the blink phase or
 * advance the arrow animation, and each one calls invalidate so onDraw runs again. Display flags
 * are reloaded from shared preferences whenever the view becomes visible.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pixel mapping used throughout: x = mapWidth * (lon - endLng) / (originLng - endLng) and y =
 * mapHeight * (originLat - lat) / (originLat - endLat). endLng lands on the left edge, originLng
 * on the right edge, originLat on the top and endLat on the bottom. For example, with endLng 5,
 * originLng 15 and mapWidth 1000, longitude 10 gives x = 500.
 */
public class StormView extends View {
    /**
     * These three arrays are copied from mapData in setUp. onDraw and the finders read these
     * copies, so a new MapData takes effect only after setUp runs again.
     */
    private Storm[] storms;
    private Flood[] floods;
    private Lightning[] lightnings;
    /**
     * The view size is captured only in setUp, so setUp has to run after layout or every
     * projection is scaled by a zero or stale size.
     */
    public int mapWidth;
    public int mapHeight;
    public float density;
    private boolean showLightnings;
    private boolean showStorms;
    private boolean showFloods;
    private boolean showMeasurements;
    private boolean showAirPollution;
    private boolean hasInfo;
    private boolean hideIntracloud;
    /**
     * Passed to getValue on each measurement. airPollutionType is forced back to 0 on every
     * visibility change.
     */
    private int measurementType;
    private int airPollutionType;
    /**
     * Set by a tropical storm tap in selectAt. While it is non-null, onDraw draws only the tracks
     * whose name starts with the part of this storm's name before the first "_", and draws this
     * exact object in a different colour.
     */
    private TropicalStorm selectedTropicalStorm;
    /**
     * Running range of variant member values. onVisibilityChanged and clearSelection reset it to
     * 99999/-99999, and the popup drawing widens it, so the range only grows between those resets.
     * findMemberIndex needs the same range to turn a touch x back into a member.
     */
    double minValue;
    double maxValue;
    /**
     * Popup geometry written while onDraw paints the variants popup and read by onTouchEvent and
     * findMemberIndex, so touch hit testing always uses the most recently drawn frame.
     */
    int popupOffset;
    int popupLeft;
    int popupRight;
    float popupPadding;
    /**
     * Screen position of selectedLatLng, computed through the map projection during the last draw.
     */
    Point anchorPoint;

    /**
     * Created together in setUp before mapData can be set. onDraw uses them without null checks,
     * which depends on that order. paint is shared by all layers, so each layer sets the style and
     * colour it needs before drawing.
     */
    Paint paint;
    Paint paintLight;
    Paint paintMedium;
    Paint paintDark;
    /**
     * Rebuilt on each draw from the measurements that were actually drawn. Indices are cellY * 10
     * + cellX, in the range 0..99. findMeasurement and findAirPollutionMeasurement search these
     * arrays, so only the values visible in the last frame can be tapped.
     */
    Measurement[] measurementGrid;
    AirPollutionMeasurement[] airPollutionGrid;
    private MapData mapData;
    /**
     * Arrow animation phase. animateRunnable moves it from -6 up to 5 and then back to -6, a
     * 12-step cycle.
     */
    private int animationStep = 0;

    public StormView(Context c, AttributeSet a) {
        super(c, a);
    }

    /**
     * Raw map from drawable name to Bitmap. Whatever decodeResource returns is stored under the
     * name, so each name is resolved through the resources only once for the life of the view.
     */
    HashMap bitmapCache = new HashMap();

    /**
     * Returns the drawable named by name, decoding it on first use and serving it from bitmapCache
     * afterwards. Callers build names from data values, such as a flood warning level or an
     * observation code.
     */
    private Bitmap loadBitmap(String name) {
        if (bitmapCache.containsKey(name)) {
            return (Bitmap) bitmapCache.get(name);
        } else {
            // getIdentifier returns 0 when no drawable has this name, and the decode result for
            // that id is cached like any other.
            int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
            bitmapCache.put(name, bm);
            return bm;
        }
    }

    /**
     * Projects a longitude to a pixel x with rounding. When originLng < endLng the view crosses
     * the ±180° line, so 360 is added to the right edge and to negative longitudes. Example:
     * endLng 170, originLng -170 and mapWidth 1000 give ox = 190. Longitude -175 becomes 185, so x
     * = 1000 * 15 / 20 + 0.5, which gives 750.
     */
    private int toScreenX(double longitude) {
        MapData m = mapData;
        double ox;
        ox = m.originLng;
        if (ox < m.endLng) {
            ox = ox + 360;
            if (longitude < 0) longitude = longitude + 360;
        }
        // Adding 0.5 before the int cast rounds half up for positive results. Negative results are
        // truncated toward zero instead.
        return (int)((mapWidth * (longitude - m.endLng)) / (ox - m.endLng) + 0.5);
    }

    /**
     * Projects a latitude to a linear pixel y and then remaps it through mapData.yIndices, which
     * lets the vertical scale be non-linear. Example: originLat 60, endLat 40 and mapHeight 1000
     * put latitude 50 at row 500, and the method returns yIndices[500]. Lightning, flood and storm
     * positions in onDraw use the plain linear formula instead of this method.
     */
    private int toScreenY(double latitude) {
        MapData m = mapData;
        double oy;
        oy = m.originLat;
        int y = (int)((mapHeight * (oy - latitude)) / (oy - m.endLat) + 0.5);
        // Rows outside the table, including anything above the top or below yIndices.length, are
        // returned unmapped, so off-screen points still get a usable coordinate.
        if (y >= m.yIndices.length || y < 0) return y;
        y = m.yIndices[y];
        return y;
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the view, so the runnables
     * below run on that thread, the same one onDraw runs on.
     */
    final Handler handler = new Handler();
    /**
     * Flips the blink phase and redraws. Only the dense-lightning branch of onDraw posts this
     * runnable, every 500 ms, so blinking continues only while that branch keeps drawing.
     */
    Runnable blinkRunnable = new Runnable() {
        public void run() {
            blinkOn = !blinkOn;
            invalidate();
        }
    };
    /**
     * Clears the selected point and its text and redraws, but leaves hasInfo and the variant range
     * untouched, unlike clearSelection.
     */
    Runnable clearSelectionRunnable = new Runnable() {
        public void run() {
            selectedLatLng = null;
            infoText = null;
            invalidate();
        }
    };
    /**
     * Advances the arrow phase by one step per call. onDraw posts it every 100 ms while arrows are
     * drawn, so one full 12-step cycle takes about 1.2 s.
     */
    Runnable animateRunnable = new Runnable() {
        public void run() {
            animationStep++;
            if (animationStep >= 6) animationStep = -6;
            invalidate();
        }
    };
    /**
     * Boxed so that null can mean "not read yet". setUp reads the configuration's night flag once,
     * and later configuration changes are not picked up. onDraw unboxes it in the measurement and
     * popup code, so setUp must have run before those layers draw.
     */
    Boolean isDarkMode = null;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setUp has supplied map bounds. clearData sets mapData back to
        // null to blank the view.
        if (mapData == null) return;
        // Start-of-frame state for the shared paint. Later layers change style, width, colour and
        // alpha without restoring them, so each layer must set every property it relies on.
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2 * density);
        paint.setStyle(Paint.Style.STROKE);

        // Reads the field once, so the loops below work on a single array even if setUp assigns a
        // new one.
        Lightning[] localLightnings = lightnings;
        double x, y;

        if (localLightnings != null && showLightnings && localLightnings.length != 0) {
            // Sparse case: fewer than 1500 strikes at zoom above 10 draws each strike as a
            // 40-density-pixel icon. Otherwise the thinned 30×30 square layout below is used.
            if (localLightnings.length < 1500 && mapData.zoomLevel > 10) {
                for (Lightning l: localLightnings) {
                    // Strikes with t == 1 are kept in every mode. Any other type is dropped when
                    // hideIntracloud is set.
                    if (!hideIntracloud || l.t == 1) {
                        // draw all lightnings
                        x = (mapWidth * (l.lon - mapData.endLng)) / (mapData.originLng - mapData.endLng);
                        y = (mapHeight * (mapData.originLat - l.lat)) / (mapData.originLat - mapData.endLat);
                        // The 20-pixel margin keeps icons whose centre lies just outside the view,
                        // so their visible half is still drawn.
                        if (x < -20 || x > mapWidth + 20 || y < -20 || y > mapHeight + 20) continue;
                        String type;
                        // The one-character code combines the strike type (t == 1 or not) with the
                        // sign of a, and the switch below turns it into an icon name.
                        if (l.t == 1) {
                            // earth lightning
                            if (l.a >= 0) type = "+";
                            else type = "-";
                        } else {
                            // cloud lightning
                            if (l.a >= 0) type = ".";
                            else type = ",";
                        }
                        if (mapData.zoomLevel > 10) {
                            // draw normal lightnings
                            Bitmap bm;
                            switch (type.charAt(0)) {
                                case '+': bm = loadBitmap("erdblitzpos"); break;
                                case '-': bm = loadBitmap("erdblitzneg"); break;
                                case '.': bm = loadBitmap("wolkenblitzpos"); break;
                                case ',': bm = loadBitmap("wolkenblitzneg"); break;
                                default: bm = null; break;
                            }

                            // Icon half-size: 20 * density, so the destination square measures 40
                            // density pixels on each side and is centred on the strike.
                            double size = 20 * density;
                            Rect destination = new Rect((int)(x - size), (int)(y - size), (int)(x + size), (int)(y + size));
                            canvas.drawBitmap(bm, null, destination, paint);
                        }
                        else {
                            // zoomed out: draw simple lightning
                            if (l.c == 0) {
                                if (!blinkOn) continue;
                            }
                            int color;
                            switch (l.c) {
                                case 0:  color = 0xFFFFFFFF;  mapData.mapReady=true; break;
                                case 1:  color = 0xFFFFFD85;  break;
                                case 2:  color = 0xFFFFFD38;  break;
                                case 3:  color = 0xFFFED731;  break;
                                case 4:  color = 0xFFFDB12A;  break;
                                case 5:  color = 0xFFFD8C25;  break;
                                default: color = 0xFFFFFFFF;  break;
                            }
                            paint.setColor(color);
                            paint.setStyle(Paint.Style.FILL);
                            if (l.c == 0)
                                paint.setColor(0xFF000000);
                            else
                                paint.setColor(0xFFFFFFFF);
                            paint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(new Rect((int) (x - 3 * density), (int) (y - 3 * density), (int)
                                    (x + 3 * density), (int) (y + 3 * density)), paint);
                            paint.setColor(color);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(new Rect((int) (x - 3 * density), (int) (y - 3 * density), (int)
                                    (x + 3 * density), (int) (y + 3 * density)), paint);
                        }
                    }
                }
            }
            else {
                // Screen buckets for the dense layout. Only indices 0..899 (30 × 30 cells) are
                // used. Strikes with c == 0 and all other strikes get separate arrays, so each
                // cell can show one of each kind.
                Lightning[] newestLightnings = new Lightning[1600];
                Lightning[] olderLightnings = new Lightning[1600];

                for (Lightning l: localLightnings) {
                    if (!hideIntracloud || l.t == 1) {
                        // draw all lightnings
                        x = (mapWidth * (l.lon - mapData.endLng)) / (mapData.originLng - mapData.endLng);
                        y = (mapHeight * (mapData.originLat - l.lat)) / (mapData.originLat - mapData.endLat);

                        // Pixel positions are cached on the Lightning objects themselves, because
                        // the drawing loops below read l.x and l.y instead of projecting again.
                        l.x = x;
                        l.y = y;

                        if (x < -20 || x > mapWidth + 20 || y < -20 || y > mapHeight + 20) continue;
                        // During the off phase, c == 0 strikes are not placed in any cell, so they
                        // vanish entirely rather than being replaced by an older strike.
                        if (l.c == 0 && !blinkOn) continue;
                        int cellX, cellY;
                        // Cell size is one thirtieth of the view. Example: mapWidth 900 gives
                        // 30-pixel cells, so x = 455 falls in cellX 15. The clamps below catch the
                        // ±20-pixel margin, for instance x = -10 becomes cell 0.
                        cellX = (int)(x / (mapWidth / 30.));
                        cellY = (int)(y / (mapHeight / 30.));
                        if (cellX > 29) cellX = 29;
                        if (cellY > 29) cellY = 29;
                        if (cellX < 0) cellX = 0;
                        if (cellY < 0) cellY = 0;
                        // First come, first kept: the first strike in array order claims each cell
                        // and later strikes in the same cell are skipped, which limits the work to
                        // at most 900 squares of each kind.
                        if (l.c == 0) {
                            if (newestLightnings[cellY * 30 + cellX] == null)
                                // only keep the first lightning of the list per cell
                                newestLightnings[cellY * 30 + cellX] = l;
                        } else {
                            if (olderLightnings[cellY * 30 + cellX] == null)
                                // only keep the first lightning of the list per cell
                                olderLightnings[cellY * 30 + cellX] = l;
                        }
                    }
                }

                // draw blinking lightnings with white fill
                if (blinkOn) for (int j=0; j<1600; j++) {
                    // Newest strikes get a black outline and then a white fill. Both rectangles
                    // are 6 density pixels wide, centred on the cached position.
                    if (newestLightnings[j] == null) continue;
                    // draw black border
                    paint.setColor(0xFF000000);
                    paint.setStyle(Paint.Style.STROKE);
                    x = newestLightnings[j].x;
                    y = newestLightnings[j].y;
                    canvas.drawRect(new Rect((int)(x - 3 * density), (int)(y - 3 * density), (int)
                            (x + 3 * density), (int)(y + 3 * density)), paint);

                    // fill white
                    paint.setColor(0xFFFFFFFF);
                    paint.setStyle(Paint.Style.FILL);
                    x = newestLightnings[j].x;
                    y = newestLightnings[j].y;
                    canvas.drawRect(new Rect((int)(x - 3 * density), (int)(y - 3 * density), (int)
                            (x + 3 * density), (int)(y + 3 * density)), paint);
                }

                // draw remaining lightnings with colored fill
                for (int j=0; j<1600; j++) {
                    // The remaining strikes are drawn after the blinking ones, so where both
                    // occupy a cell the coloured square ends up on top. The outline is white and
                    // the fill colour comes from c.
                    if (olderLightnings[j] == null) continue;
                    // draw white border
                    paint.setColor(0xFFFFFFFF);
                    paint.setStyle(Paint.Style.STROKE);
                    x = olderLightnings[j].x;
                    y = olderLightnings[j].y;
                    canvas.drawRect(new Rect((int)(x - 3 * density), (int)(y - 3 * density), (int)
                            (x + 3 * density), (int)(y + 3 * density)), paint);
                    // fill
                    int color;
                    switch (olderLightnings[j].c) {
                        // Since only c != 0 ends up in olderLightnings, this case never matches
                        // here.
                        case 0:  color = 0xFFFFFFFF;  mapData.mapReady=true; break;
                        case 1:  color = 0xFFFFFD85;  break;
                        case 2:  color = 0xFFFFFD38;  break;
                        case 3:  color = 0xFFFED731;  break;
                        case 4:  color = 0xFFFDB12A;  break;
                        case 5:  color = 0xFFFD8C25;  break;
                        default: color = 0xFFFFFFFF;  break;
                    }
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    x = olderLightnings[j].x;
                    y = olderLightnings[j].y;
                    canvas.drawRect(new Rect((int)(x - 3 * density), (int)(y - 3 * density), (int)
                            (x + 3 * density), (int)(y + 3 * density)), paint);
                }

                // Removing before posting keeps at most one pending toggle. Each dense frame
                // restarts the 500 ms timer, and the resulting invalidate draws the next phase.
                handler.removeCallbacks(blinkRunnable);
                handler.postDelayed(blinkRunnable, 500);
            }
        }

        // draw floods
        if (floods != null && showFloods) {
            for (Flood flood : floods) {
                // Bounding box of the flood outline. The starting values lie outside any valid
                // coordinate, so the first point replaces them. A flood with no points keeps
                // minLat = 100 and is then skipped by the view test below.
                double minLon = 200, minLat = 100, maxLon = -200, maxLat = -100;
                for (FloodPolygon point : flood.polygon) {
                    if (point.lon > maxLon) maxLon = point.lon;
                    if (point.lon < minLon) minLon = point.lon;
                    if (point.lat > maxLat) maxLat = point.lat;
                    if (point.lat < minLat) minLat = point.lat;
                }
                // Floods whose box lies entirely outside the view bounds are skipped. The
                // longitude comparison uses the bounds as given, without the ±180° adjustment made
                // in toScreenX.
                if (minLat > mapData.originLat || maxLat < mapData.endLat) continue;
                if (minLon > mapData.originLng || maxLon < mapData.endLng) continue;
                int screenMaxX, screenMinX, screenMaxY, screenMinY;
                // The box corners are projected linearly. The maximum screen y comes from the
                // minimum latitude because screen y grows downward.
                screenMaxX = (int) (mapWidth * (maxLon - mapData.endLng) / (mapData.originLng - mapData.endLng));
                screenMinX = (int) (mapWidth * (minLon - mapData.endLng) / (mapData.originLng - mapData.endLng));
                // Example: originLat 50, endLat 40, mapHeight 1000 and a box from 44 to 46 give
                // screenMinY = 400 and screenMaxY = 600.
                screenMaxY = (int) (mapHeight * (mapData.originLat - minLat) / (mapData.originLat - mapData.endLat));
                screenMinY = (int) (mapHeight * (mapData.originLat - maxLat) / (mapData.originLat - mapData.endLat));

                // The tile drawable is chosen by appending warning_level to a fixed prefix, so
                // each level needs a matching drawable resource.
                Bitmap floodTile = loadBitmap("floodtile_" + flood.warning_level);
                Resources res = getResources();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(res, floodTile);
                bitmapDrawable.setTargetDensity(getResources().getDisplayMetrics().densityDpi / 8);
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmapDrawable.setBounds(new Rect(screenMinX, screenMinY, screenMaxX, screenMaxY));
                // 127 is about half of the 0–255 alpha range, so the map stays visible under the
                // tiled fill.
                bitmapDrawable.setAlpha(127);
                bitmapDrawable.draw(canvas);
            }
            // Warning icons get their own pass after every tile has been painted, so no flood's
            // fill can cover another flood's icon.
            for (Flood flood : floods) {
                double minLon = 200, minLat = 100, maxLon = -200, maxLat = -100;
                for (FloodPolygon point : flood.polygon) {
                    if (point.lon > maxLon) maxLon = point.lon;
                    if (point.lon < minLon) minLon = point.lon;
                    if (point.lat > maxLat) maxLat = point.lat;
                    if (point.lat < minLat) minLat = point.lat;
                }
                if (minLat > mapData.originLat || maxLat < mapData.endLat) continue;
                if (minLon > mapData.originLng || maxLon < mapData.endLng) continue;
                int centerX, centerY;
                // Centre of the projected box: the two edge x values are summed, truncated by the
                // int cast, and then halved with integer division. findFlood tests taps against
                // the same geographic centre.
                centerX = (int) (mapWidth * (minLon - mapData.endLng) / (mapData.originLng - mapData.endLng)
                        + mapWidth * (maxLon - mapData.endLng) / (mapData.originLng - mapData.endLng)) / 2;
                centerY = (int) (mapHeight * (mapData.originLat - minLat) / (mapData.originLat - mapData.endLat)
                        + mapHeight * (mapData.originLat - maxLat) / (mapData.originLat - mapData.endLat)) / 2;
                int size = (int) (density * 20.0);
                Bitmap marker = loadBitmap("floodwarn");
                Rect destination = new Rect(centerX - size, centerY - size, centerX + size, centerY + size);
                canvas.drawBitmap(marker, null, destination, paint);
            }
        }

        // draw storms
        if (storms != null && showStorms) {
            for (Storm storm: storms) {
                double lat = storm.lat;
                double lon = storm.lon;
                double lat_p2 = storm.lat_p2;
                double lon_p2 = storm.lon_p2;
                double x1, x2, y1, y2;
                // A storm is drawn only when its current position lies strictly inside the view.
                // The second point and the forecast point can fall outside it.
                if (lon > mapData.endLng && lon < mapData.originLng) {
                    if (lat > mapData.endLat && lat < mapData.originLat) {
                        // (x1, y1) is the current position and (x2, y2) is the lat_p2/lon_p2
                        // point. dist, the pixel distance between them, becomes the radius of the
                        // circle centred on the current position, so the circle passes through the
                        // second point.
                        x1 = (mapWidth * (lon - mapData.endLng)) / (mapData.originLng - mapData.endLng);
                        y1 = (mapHeight * (mapData.originLat - lat)) / (mapData.originLat - mapData.endLat);
                        x2 = (mapWidth * (lon_p2 - mapData.endLng)) / (mapData.originLng - mapData.endLng);
                        y2 = (mapHeight * (mapData.originLat - lat_p2)) / (mapData.originLat - mapData.endLat);
                        double dx = x2 - x1, dy = y2 - y1;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        // intensity picks the outline colour: "moderate", "heavy", or a third
                        // colour for any other value. It must not be null, because equals is
                        // called on it.
                        if (storm.intensity.equals("moderate")) paint.setColor(0xFFFF8C00);
                        else if (storm.intensity.equals("heavy")) paint.setColor(0xFFFF0000);
                        else paint.setColor(0xFF800080);
                        paint.setStrokeWidth(3 * density);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawOval(new RectF((float)(x1 - dist), (float)(y1 - dist), (float) (x1 + dist), (float)(y1 + dist)), paint);
                        double x3, y3;
                        // x1 + dx and y1 + dy equal the second point, so (x3, y3) keeps that
                        // position before x2 and y2 are reused for the forecast point on the next
                        // lines.
                        x3 = x1 + dx;
                        y3 = y1 + dy;
                        double lat_p3 = storm.forecast_lat;
                        double lon_p3 = storm.forecast_lon;
                        // (x2, y2) now holds the forecast position, and the line and arcs below
                        // point toward it.
                        x2 = (mapWidth * (lon_p3 - mapData.endLng)) / (mapData.originLng - mapData.endLng);
                        y2 = (mapHeight * (mapData.originLat - lat_p3)) / (mapData.originLat - mapData.endLat);

                        // draw Pflotsch
                        double stormSize = 20 * density;
                        // The track line runs from the second point to the forecast point.
                        canvas.drawLine((float)(x3), (float)(y3), (float) x2, (float) y2, paint);

                        // Spacing between the successive arcs: one 4.7th of the track line. A
                        // 94-pixel track gives 20-pixel steps.
                        double distance = Math.sqrt((x2 - x3) * (x2 - x3) +
                                                    (y2 - y3) * (y2 - y3)) / 4.7;
                        double angle;
                        // Heading in radians from the current position to the forecast point,
                        // built from atan with quadrant corrections, like atan2. Example: dx =
                        // -10, dy = 10 gives atan(-1) + π = 3π/4, which is 135° on screen,
                        // pointing down and to the left.
                        if (x2 - x1 >= 0)
                            angle = Math.atan((y2 - y1) / (x2 - x1));
                        else if (x2 == x1)
                            angle = (y2 - y1 >= 0) ? Math.PI : -Math.PI;
                        else if (y2 - y1 >= 0)
                            angle = Math.atan((y2 - y1) / (x2 - x1)) + Math.PI;
                        else
                            angle = Math.atan((y2 - y1) / (x2 - x1)) - Math.PI;
                        // sweep angles are given in degrees
                        canvas.drawArc(new RectF((float)(x1 - dist - distance),
                                                 (float)(y1 - dist - distance),
                                                 (float)(x1 + dist + distance),
                                                 (float)(y1 + dist + distance)),
                                (float)((angle - 0.25) * 180 / Math.PI), 28.64789f, false, paint);
                        // The four arcs have radii dist + k * distance for k = 1..4. Each starts
                        // at heading − offset, where the offsets are 0.25, 0.15, 0.1 and 0.07 rad.
                        // The sweeps of 28.64789°, 17.188736°, 11.459156° and 8.021409° are twice
                        // those offsets converted to degrees (0.5, 0.3, 0.2 and 0.14 rad). So
                        // every arc is centred on the heading and gets narrower the farther out it
                        // lies.
                        canvas.drawArc(new RectF((float)(x1 - dist - distance*2),
                                        (float)(y1 - dist - distance*2),
                                        (float)(x1 + dist + distance*2),
                                        (float)(y1 + dist + distance*2)),
                                (float)((angle - 0.15f) * 180 / Math.PI), 17.188736f, false, paint);
                        canvas.drawArc(new RectF((float)(x1 - dist - distance*3),
                                        (float)(y1 - dist - distance*3),
                                        (float)(x1 + dist + distance*3),
                                        (float)(y1 + dist + distance*3)),
                                (float)((angle - 0.1f) * 180 / Math.PI), 11.459156f, false, paint);
                        canvas.drawArc(new RectF((float)(x1 - dist - distance*4),
                                        (float)(y1 - dist - distance*4),
                                        (float)(x1 + dist + distance*4),
                                        (float)(y1 + dist + distance*4)),
                                (float)((angle - 0.07f) * 180 / Math.PI), 8.021409f, false, paint);

                        // The storm icon sits on the second point, which is where findStorm tests
                        // taps, with a half-size of 20 density pixels.
                        Bitmap stormBitmap = loadBitmap("sturmpflotsch");
                        Rect destination = new Rect((int)(x3 - stormSize), (int)(y3 - stormSize),
                                (int)(x3 + stormSize), (int)(y3 + stormSize));
                        canvas.drawBitmap(stormBitmap, null, destination, paint);

                        double rotation_nullrad_pos_meanlat, rotation_nullrad_pos_meanlon;
                        double rotation_nullrad_neg_meanlat, rotation_nullrad_neg_meanlon;


                        // Rotation icons appear only for the levels "moderate", "heavy" or
                        // "extreme". Any other value, or null, draws nothing. The icon name is
                        // "rotation_" + level + "_pos", and the negative case below uses "_neg".
                        if (storm.rotation_level_pos != null &&
                                (storm.rotation_level_pos.equals("moderate") ||
                                storm.rotation_level_pos.equals("heavy") ||
                                storm.rotation_level_pos.equals("extreme"))) {
                            rotation_nullrad_pos_meanlat = storm.rotation_nullrad_pos_meanlat;
                            rotation_nullrad_pos_meanlon = storm.rotation_nullrad_pos_meanlon;

                            x = (mapWidth * (rotation_nullrad_pos_meanlon - mapData.endLng)) /
                                    (mapData.originLng - mapData.endLng);
                            y = (mapHeight * (mapData.originLat - rotation_nullrad_pos_meanlat)) /
                                    (mapData.originLat - mapData.endLat);

                            // A drawable must exist for each of the three accepted levels, because
                            // the name is built directly from the level string.
                            Bitmap bitmap = loadBitmap("rotation_" + storm.rotation_level_pos + "_pos");
                            canvas.drawBitmap(bitmap, null, new Rect((int) (x - 20 * density), (int)
                                    (y - 20 * density), (int) (x + 20 * density), (int) (y + 20 *
                                    density)), paint);
                        }

                        if (storm.rotation_level_neg != null &&
                                (storm.rotation_level_neg.equals("moderate") ||
                                storm.rotation_level_neg.equals("heavy") ||
                                storm.rotation_level_neg.equals("extreme"))) {
                            rotation_nullrad_neg_meanlat = storm.rotation_nullrad_neg_meanlat;
                            rotation_nullrad_neg_meanlon = storm.rotation_nullrad_neg_meanlon;

                            x = (mapWidth * (rotation_nullrad_neg_meanlon - mapData.endLng)) /
                                    (mapData.originLng - mapData.endLng);
                            y = (mapHeight * (mapData.originLat - rotation_nullrad_neg_meanlat)) /
                                    (mapData.originLat - mapData.endLat);

                            Bitmap bitmap = loadBitmap("rotation_" + storm.rotation_level_neg + "_neg");
                            canvas.drawBitmap(bitmap, null, new Rect((int) (x - 20 * density), (int)
                                    (y - 20 * density), (int) (x + 20 * density), (int) (y + 20 *
                                    density)), paint);
                        }
                    }
                }
            }
        }

        if (mapData.kmlPolygons != null) {
            // Polygon layer. The clipRect below is not undone with save and restore, so every
            // later layer in this frame is also clipped to the map size.
            Path path = new Path();
            paint.setStyle(Paint.Style.FILL);

            int graymax = 0;

            // just draw all polygons
            canvas.clipRect(0, 0, mapWidth, mapHeight);

            // Gray mode: for these model names each polygon is drawn in one gray whose opacity
            // follows its legend value. graymax is 0xFF when the MAP_TYPE_PREFERENCEKEY preference
            // is true and 0x4C otherwise. For all other models graymax stays 0 and the polygon's
            // own colour is used.
            if (mapData.modelName.endsWith("Csfc100") || mapData.modelName.equals("combi1")
                    || mapData.modelName.equals("combi2")
                    || mapData.modelName.equals("combi4")) {
                boolean nightMode = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getBoolean(MapsActivity.MAP_TYPE_PREFERENCEKEY, false);
                if (nightMode) graymax = 0xFF;
                else graymax = 0x4C;
            }

            // The layer lists are held untyped, so each pass casts them to ArrayList<Polygon>.
            for (Polygon polygon: (ArrayList<Polygon>) mapData.kmlPolygons) {
                // skip background polygons (to not cover the actual data)
                if (polygon.isBackground(mapData.modelName)) continue;

                // skip black invisible polygons
                if (polygon.red == 0 && polygon.green == 0 && polygon.blue == 0)
                    continue;

                // skip polygons outside of view
                if (polygon.north < mapData.endLat || polygon.south > mapData.originLat) continue;
                // Longitude culling runs only when originLng > endLng. A view crossing ±180° skips
                // this test and relies on the latitude test alone.
                if (mapData.originLng > mapData.endLng && (polygon.east < mapData.endLng ||
                        polygon.west > mapData.originLng)) continue;

                // Gray mode takes opacity from the legend text, split on spaces. The first token
                // is the lower value. When it is negative, the third token is used, so such
                // legends need at least three tokens.
                if (graymax > 0) {
                    // convert legend value to opacity
                    String[] tokens = polygon.legend.split(" ");
                    int rainValue = (int) Double.parseDouble(tokens[0]);  // use lower value
                    if (rainValue < 0)
                        rainValue = (int) Double.parseDouble(tokens[2]);
                    // Alpha = rain * 255 / 120 * polygonAlpha. Example: legend "30 - 40" at
                    // polygonAlpha 1 gives 30 * 255 / 120 = 63.75, cast to 63.
                    paint.setColor(Color.argb((int) (rainValue * 255.0 / 120.0 * polygonAlpha), graymax, graymax, graymax));
                } else {
                    // 178.49999696016312 is 0.7 × 255 to within rounding, so colour polygons are
                    // 70% opaque at polygonAlpha 1. Colour components are fractions from 0 to 1
                    // scaled to 0–255.
                    paint.setColor(Color.argb((int) (polygonAlpha * 178.49999696016312), (int) (255 * polygon.red),
                        (int) (255 * polygon.green), (int) (255 * polygon.blue)));
                }
                // One Path object is reused for every polygon and reset before each use, which
                // avoids allocating a path per polygon.
                path.reset();
                // Vertices are projected through toScreenX and toScreenY, then truncated to int.
                // The neighbour lookups at j - 1 and j + 1 stay in range because index 0 and the
                // last index are handled by the branches above.
                for (int j = 0; j < polygon.lat.length; j++) {
                    double x2 = toScreenX(polygon.lon[j]);
                    double y2 = toScreenY(polygon.lat[j]);
                    if (j == 0)
                        path.moveTo((int) x2, (int) y2);
                    else if (j == polygon.lat.length - 1)
                        path.lineTo((int) x2, (int) y2);
                    else if (isOnScreen(toScreenX(polygon.lon[j]), toScreenY(polygon.lat[j])) ||
                            isOnScreen(toScreenX(polygon.lon[j - 1]), toScreenY(polygon.lat[j - 1])) ||
                            !isOnScreen(x2, y2) || isOnScreen(toScreenX(polygon.lon[j + 1]), toScreenY(polygon.lat[j + 1])))
                        path.lineTo((int) x2, (int) y2);
                }
                // Closing the path joins the last vertex back to the first before the fill.
                path.close();
                canvas.drawPath(path, paint);
            }
        }
        // Second polygon layer: the same background, black and view filters as above, but with no
        // gray mode. It is drawn after the first layer, so it appears on top.
        if (mapData.kml2Polygons != null) {
            Path path = new Path();
            paint.setStyle(Paint.Style.FILL);

            // just draw all polygons
            for (Polygon polygon: (ArrayList<Polygon>) mapData.kml2Polygons) {
                // skip background polygons (to not cover the actual data)
                if (polygon.isBackground(mapData.modelName)) continue;

                // skip black invisible polygons
                if (polygon.red == 0 && polygon.green == 0 && polygon.blue == 0)
                    continue;

                // skip polygons outside of view
                if (polygon.north < mapData.endLat || polygon.south > mapData.originLat) continue;
                if (mapData.originLng > mapData.endLng && (polygon.east < mapData.endLng ||
                        polygon.west > mapData.originLng)) continue;

                // Fixed half opacity: 0xFF * polygonAlpha * 0.5. For example, polygonAlpha 1 gives
                // 127.
                paint.setColor(Color.argb((int) (0xFF * polygonAlpha * 0.5), (int) (255 * polygon.red),
                    (int) (255 * polygon.green), (int) (255 * polygon.blue)));
                path.reset();
                for (int j = 0; j < polygon.lat.length; j++) {
                    double x2 = toScreenX(polygon.lon[j]);
                    double y2 = toScreenY(polygon.lat[j]);
                    if (j == 0)
                        path.moveTo((int) x2, (int) y2);
                    else if (j == polygon.lat.length - 1)
                        path.lineTo((int) x2, (int) y2);
                    else if (isOnScreen(toScreenX(polygon.lon[j]), toScreenY(polygon.lat[j])) ||
                            isOnScreen(toScreenX(polygon.lon[j - 1]), toScreenY(polygon.lat[j - 1])) ||
                            !isOnScreen(x2, y2) || isOnScreen(toScreenX(polygon.lon[j + 1]), toScreenY(polygon.lat[j + 1])))
                        path.lineTo((int) x2, (int) y2);
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        }
        // Line layer: open stroked paths (not closed) through every vertex, in gray, 1.5 density
        // pixels wide, at polygonAlpha × 229 opacity.
        if (mapData.lines != null) {
            Path path = new Path();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(Color.argb((int) (polygonAlpha * 229), 0x6a, 0x6a, 0x6a));
            // Only the bounding box filters apply here. Lines have no background or black skip.
            for (Polygon polygon: (ArrayList<Polygon>) mapData.lines) {
                // skip polygons outside of view
                if (polygon.north < mapData.endLat || polygon.south > mapData.originLat) continue;
                if (mapData.originLng > mapData.endLng && (polygon.east < mapData.endLng ||
                        polygon.west > mapData.originLng)) continue;

                path.reset();
                for (int j = 0; j < polygon.lat.length; j++) {
                    double x2 = toScreenX(polygon.lon[j]);
                    double y2 = toScreenY(polygon.lat[j]);
                    if (j == 0)
                        path.moveTo((int) x2, (int) y2);
                    else
                        path.lineTo((int) x2, (int) y2);
                }
                canvas.drawPath(path, paint);
            }
        }

        // Tropical storm tracks: every point gets a circle coloured by speed, and consecutive
        // points are joined by lines.
        if (mapData.tropicalStorms != null) {
            for (TropicalStorm storm: mapData.tropicalStorms) {
                // With nothing selected every track is drawn. Otherwise only names sharing the
                // selected name's prefix before "_" are drawn, so a selection of A_2 also shows
                // A_1 and A_3.
                if (selectedTropicalStorm == null ||
                        storm.stormname.startsWith(selectedTropicalStorm.stormname.split("_")[0])) {
                    // highlight the selected storm track
                    double prevx = -1, prevy = -1;
                    // -1 marks "no previous point". A line is drawn only when there is a previous
                    // point and fewer than 43300 seconds, about 12 hours, separate the two points.
                    double prevt = -1;
                    for (TropicalStorm.Point p : storm.points) {
                        x = toScreenX(p.lon);
                        y = toScreenY(p.lat);
                        // The first point lying more than one view width or height beyond the view
                        // ends this track, so the rest of its points are not drawn.
                        if (x < -mapWidth || x > mapWidth * 2 || y < -mapHeight || y > mapHeight * 2)
                            break;
                        // ws10m × 3.6 converts metres per second to kilometres per hour, the unit
                        // the colour thresholds below use. Example: 35 m/s gives 126 km/h, which
                        // falls in the band below 131.
                        double s = p.ws10m * 3.6;
                        // draw line
                        if (prevx != -1 && p.unixtime - prevt < 43300) {
                            // This is an identity comparison: only the exact storm object stored
                            // by selectAt gets the highlight colour, and its prefix siblings are
                            // drawn in gray.
                            if (selectedTropicalStorm == storm)
                                paint.setARGB((int) (0xCC * polygonAlpha), 255, 00, 00);
                            else
                                paint.setARGB((int) (0xCC * polygonAlpha), 190, 190, 190);
                            canvas.drawLine((float) prevx, (float) prevy, (float) x, (float) y, paint);
                        }

                        // The previous point is updated before the circle colour is chosen, so
                        // each line keeps the gray or highlight colour and the circle takes a
                        // speed colour.
                        prevx = x;
                        prevy = y;
                        prevt = p.unixtime;

                        // draw Saffir-Simpson categories
                        if (s < 63) paint.setARGB((int) (0xCC * polygonAlpha), 5, 107, 111);
                        else if (s < 82) paint.setARGB((int) (0xCC * polygonAlpha), 7, 152, 51);
                        else if (s < 100) paint.setARGB((int) (0xCC * polygonAlpha), 8, 175, 21);
                        else if (s < 119) paint.setARGB((int) (0xCC * polygonAlpha), 64, 196, 12);
                        else if (s < 131) paint.setARGB((int) (0xCC * polygonAlpha), 125, 215, 8);
                        else if (s < 142) paint.setARGB((int) (0xCC * polygonAlpha), 156, 225, 6);
                        else if (s < 154) paint.setARGB((int) (0xCC * polygonAlpha), 187, 234, 4);
                        else if (s < 162) paint.setARGB((int) (0xCC * polygonAlpha), 218, 244, 2);
                        else if (s < 170) paint.setARGB((int) (0xCC * polygonAlpha), 255, 246, 0);
                        else if (s < 178) paint.setARGB((int) (0xCC * polygonAlpha), 255, 220, 0);
                        else if (s < 194) paint.setARGB((int) (0xCC * polygonAlpha), 255, 174, 0);
                        else if (s < 209) paint.setARGB((int) (0xCC * polygonAlpha), 255, 99, 0);
                        else if (s < 230) paint.setARGB((int) (0xCC * polygonAlpha), 230, 0, 20);
                        else if (s < 251) paint.setARGB((int) (0xCC * polygonAlpha), 188, 0, 54);
                        else if (s < 275) paint.setARGB((int) (0xCC * polygonAlpha), 146, 0, 88);
                        else paint.setARGB((int) (0xCC * polygonAlpha), 104, 0, 122);
                        // Point circles have a radius of 5 density pixels and are drawn after the
                        // line into the same point, so they cover the line end.
                        canvas.drawCircle((float) x, (float) y, 5 * density, paint);
                    }
                }
            }
        }

        if (mapData.grid != null) {
            double x0, y0, x1, y1, length, scale, size;
            // (x0, y0) is the projected grid reference point and (x1, y1) lies one grid step east
            // and one step south of it. length, the pixel diagonal of one grid cell, sets the
            // arrow size.
            x0 = toScreenX(mapData.longitude);
            y0 = toScreenY(mapData.latitude);
            x1 = toScreenX(mapData.longitude + mapData.grid.lonres);
            y1 = toScreenY(mapData.latitude - mapData.grid.latres);
            length = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
            paint.setStyle(Paint.Style.FILL);
            // Four model names get filled, colour-coded cells (the else branch below). Every other
            // model gets animated arrows.
            if (!mapData.modelName.equals("WW_ECMWFinst") && !mapData.modelName.equals("WIWWsfc2")
                    && !mapData.modelName.equals("combi2") && !mapData.modelName.equals("combi4")) {

                // Arrows are thinned by doubling scale until one arrow step reaches 10 density
                // pixels, and only every scale-th grid point is then drawn. Example: length 5 and
                // density 2 give size 2. Because 2 × 8 = 16 is still below 20, scale becomes 16.
                size = length / 2.5;
                scale = 1;
                // double the value until it is at least 10 pixels in size
                while (size * scale < 10.0 * density) scale *= 2;
                // Four paints of rising opacity and width (0x66, 0x99 and 0xCC, then full) shade
                // the segments near the ends of the cycle so they look faded.
                paint.setStrokeWidth(2 * density);
                paint.setColor(Color.argb((int) (0xFF * polygonAlpha), 0x6a, 0x6a, 0x6a));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paintLight.setColor(Color.argb((int) (0x66 * polygonAlpha), 0x6a, 0x6a, 0x6a));
                paintLight.setStrokeWidth(1.5f * density);
                paintLight.setStrokeCap(Paint.Cap.ROUND);
                paintMedium.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x6a, 0x6a, 0x6a));
                paintMedium.setStrokeWidth(1.6f * density);
                paintMedium.setStrokeCap(Paint.Cap.ROUND);
                paintDark.setColor(Color.argb((int) (0xCC * polygonAlpha), 0x6a, 0x6a, 0x6a));
                paintDark.setStrokeWidth(1.8f * density);
                paintDark.setStrokeCap(Paint.Cap.ROUND);

                // get first point of measurement values on screen
                Grid grid = mapData.grid;
                // Snaps to the first grid row at or north of the view top. Example: north 60,
                // originLat 55.3, latres 0.5 gives (int)(4.7 / 0.5) = 9, so startLat = 60 - 4.5 =
                // 55.5.
                double startLat = grid.north - (int) ((grid.north - mapData.originLat) / grid.latres) * grid.latres;
                // Snaps the same way to the first grid column from the left edge: grid.west plus a
                // whole number of lonres steps.
                double startLon = grid.west + (int) ((mapData.endLng - grid.west) / grid.lonres) * grid.lonres;
                // When the view crosses ±180°, a positive start longitude is moved into the
                // negative range so the loop can count up toward originLng.
                if (startLon > 0 && mapData.originLng < 0) startLon -= 360;

                // draw arrows
                double dx, dy;
                // count runs 1..11 and then 0 across successive drawn points, giving neighbouring
                // arrows different animation phases.
                int count=0;
                // Rows step downward and columns step rightward by scale grid cells until they
                // leave the view bounds.
                for (double gridLat = startLat; gridLat > mapData.endLat; gridLat -= mapData.grid.latres * scale) {
                    for (double gridLon = startLon; gridLon < mapData.originLng; gridLon += mapData.grid.lonres * scale) {
                        count++;
                        if (count>=12) count = 0;
                        double value = mapData.grid.getVal(gridLat, gridLon);
                        if (mapData.grid == null) return;
                        int screenX = toScreenX(gridLon);
                        int screenY = toScreenY(gridLat);
                        // Only values above -1 get an arrow. The value is read as degrees: 180 is
                        // added and the result wrapped, then dx = sin and dy = -cos give a screen
                        // direction where 0° points up. Example: value 0 becomes 180°, so dx = 0
                        // and dy = 1, an arrow running down the screen.
                        if (value > -1) {
                            double angle_ = value + 180;
                            if (angle_ > 360) angle_ -= 360;
                            angle_ = angle_ * Math.PI / 180;
                            dx = Math.sin(angle_);
                            dy = -Math.cos(angle_);
                            // one part of the arrow
                            int c1 = animationStep + count;
                            while (c1 >= 6) c1 = c1 - 12;  // distance 6
                            // One step along the arrow is size / 3 × scale pixels. The segment
                            // runs from step c1 to step c1 + 1 along the direction, measured from
                            // the grid point.
                            float x1_ = (float) (screenX + c1 * dx * scale * size / 3);
                            float y1_ = (float) (screenY + c1 * dy * scale * size / 3);
                            float x2_ = (float) (screenX + (c1+1) * dx * scale * size / 3);
                            float y2_ = (float) (screenY + (c1+1) * dy * scale * size / 3);
                            // Paint choice by step: -6 and 5 use the lightest paint, -5 and 4
                            // medium, -4 and 3 dark, and everything in between uses full opacity.
                            if (c1 == -6 || c1 == 5) {
                                canvas.drawLine(x1_, y1_, x2_, y2_, paintLight);
                            }
                            else if (c1 == -5 || c1 == 4) {
                                canvas.drawLine(x1_, y1_, x2_, y2_, paintMedium);
                            }
                            else if (c1 == -4 || c1 == 3) {
                                canvas.drawLine(x1_, y1_, x2_, y2_, paintDark);
                            }
                            else
                                canvas.drawLine(x1_, y1_, x2_, y2_, paint);
                            // other part of the arrow
                            int c2 = animationStep + 6 + count;
                            while (c2 >= 6) c2 -= 12;  // distance 6
                            // The second segment's phase is 6 steps ahead of the first, half of
                            // the 12-step cycle. Example: animationStep 3 and count 7 give c1 = 10
                            // - 12 = -2 and c2 = 16 - 12 = 4.
                            float x3_ = (float) (screenX + c2 * dx * scale * size / 3);
                            float y3_ = (float) (screenY + c2 * dy * scale * size / 3);
                            float x4_ = (float) (screenX + (c2+1) * dx * scale * size / 3);
                            float y4_ = (float) (screenY + (c2+1) * dy * scale * size / 3);
                            if (c2 == -6 || c2 == 5) {
                                canvas.drawLine(x3_, y3_, x4_, y4_, paintLight);
                            }
                            else if (c2 == -5 || c2 == 4) {
                                canvas.drawLine(x3_, y3_, x4_, y4_, paintMedium);
                            }
                            else if (c2 == -4 || c2 == 3) {
                                canvas.drawLine(x3_, y3_, x4_, y4_, paintDark);
                            }
                            else
                                canvas.drawLine(x3_, y3_, x4_, y4_, paint);
                        }
                    }
                }
                // Reposting after every arrow frame keeps a single pending step, so the arrows
                // advance about ten times per second for as long as this branch keeps drawing.
                handler.removeCallbacks(animateRunnable);
                handler.postDelayed(animateRunnable, 100);
            }
            else {
                // Cell width is the x distance of one grid step. If that is negative, as across
                // ±180°, the y step is used for the width instead. widthy sets the cell height.
                double widthx = x1 - x0;
                double widthy = y1 - y0;
                double width = widthx;
                if (widthx < 0) width = widthy;

                // get first point of measurement values on screen
                Grid grid = mapData.grid;
                double startLat = grid.north - (int) ((grid.north - mapData.originLat) / grid.latres) * grid.latres;
                double startLon = grid.west + (int) ((mapData.endLng - grid.west) / grid.lonres) * grid.lonres;
                if (startLon > 0 && mapData.originLng < 0) startLon -= 360;
                for (double gridLat = startLat; gridLat > mapData.endLat; gridLat -= mapData.grid.latres) {
                    for (double gridLon = startLon; gridLon < mapData.originLng; gridLon += mapData.grid.lonres) {
                        if (mapData.grid == null) return;
                        double val = mapData.grid.getVal(gridLat, gridLon);
                        // Values up to 0.11 leave the cell empty. The integer part picks a colour,
                        // and any code not listed falls to the opaque default.
                        if (val > 0.11) {
                            switch ((int) val) {
                                case 1: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFD, 0xF5, 0x4A)); break;
                                case 2: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x6E, 0xFA, 0x70)); break;
                                case 3: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x3C, 0xBF, 0x3E)); break;
                                case 4: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x10, 0x81, 0x12)); break;
                                case 5: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFD, 0x8F, 0x29)); break;
                                case 6: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xC6, 0x08, 0x13)); break;
                                case 7: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x52, 0xF0, 0xFD)); break;
                                case 8: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x4B, 0xBF, 0xFC)); break;
                                case 9: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x38, 0x6A, 0xBA)); break;
                                case 10: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFF, 0xD8, 0xB8)); break;
                                case 11: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFD, 0x97, 0x45)); break;
                                case 12: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xF8, 0x80, 0xF8)); break;
                                case 13: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xB8, 0x28, 0xBA)); break;
                                case 17: paint.setColor(Color.argb((int) (0x4C * polygonAlpha), 0xFD, 0x8B, 0xFE)); break;
                                case 21: paint.setColor(Color.argb((int) (0x3C * polygonAlpha), 0x60, 0xFF, 0x61));     break;
                                case 22: paint.setColor(Color.argb((int) (0x4C * polygonAlpha), 0x66, 0xBF, 0xFC));     break;
                                case 23: paint.setColor(Color.argb((int) (0x5A * polygonAlpha), 0xFC, 0xDC, 0xC1));     break;
                                case 24: paint.setColor(Color.argb((int) (0x5A * polygonAlpha), 0xFF, 0x9F, 0xA1));     break;
                                case 45: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFD, 0xF5, 0x4A));   break;
                                case 48: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xE4, 0xE0, 0x8E));   break;
                                case 61: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x6E, 0xFA, 0x70));   break;
                                case 63: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x3C, 0xBF, 0x3E));   break;
                                case 65: paint.setColor(Color.argb((int) (0x7F * polygonAlpha), 0x10, 0x81, 0x12));   break;
                                case 66: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xF9, 0x79, 0x7D)); break;
                                case 67: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xC6, 0x08, 0x13)); break;
                                case 68: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFF, 0xD8, 0xB8)); break;
                                case 69: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFD, 0x97, 0x45)); break;
                                case 71: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x52, 0xF0, 0xFD));   break;
                                case 73: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x4B, 0xBF, 0xFC));   break;
                                case 75: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0x38, 0x6A, 0xBA));   break;
                                case 95: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xFB, 0x66, 0xFC));   break;
                                case 97: paint.setColor(Color.argb((int) (0x99 * polygonAlpha), 0xB8, 0x28, 0xBA));   break;
                                default: paint.setColor(Color.argb((int) (0xFF * polygonAlpha), 0xFF, 0x00, 0x00)); break;
                            }
                            x = toScreenX(gridLon);
                            y = toScreenY(gridLat);
                            // Each cell is inset by 0.5 pixels on every side, so neighbouring
                            // cells don't overlap at their shared edges.
                            canvas.drawRect((float) (x - width / 2 + 0.5), (float) (y - widthy / 2 + 0.5),
                                    (float) (x + width / 2 - 0.5), (float) (y + widthy / 2 - 0.5), paint);
                        }
                    }
                }
            }
        }

        Observation[] localObservations = mapData.observations;
        if (localObservations != null) {
            // Observation icons have a half-size of 20 density pixels.
            float size = 20 * density;
            for (Observation observation : localObservations) {
                String time = observation.reported_time;
                // The last five characters of reported_time are dropped before it is parsed, so
                // time must be at least five characters long.
                Calendar reportCalendar = SummaryUtils.getCalendarFromISOTimeStamp(time.substring(0, time.length() - 5));
                if (!mapData.currentTime.after(reportCalendar)) continue;
                long diff = mapData.currentTime.getTimeInMillis() - reportCalendar.getTimeInMillis();
                // Observations in the future relative to currentTime, or older than 2 hours, are
                // not shown.
                if (diff > 2 * 60 * 60 * 1000) continue;  // only show when not older than 2 hours
                x = toScreenX(observation.longitude);
                y = toScreenY(observation.latitude);
                // The day icon codes "c0" and "c1" get an "n" suffix outside the sunrise-to-sunset
                // hours. The suffix is written into the observation itself. After that the code no
                // longer equals "c0" or "c1", so later frames do not add it a second time.
                if (observation.report_code.equals("c0") || observation.report_code.equals("c1")) {
                    double sunrise = MenuDataUtils.computeSunTime(reportCalendar,
                            observation.latitude, observation.longitude, true);
                    double sunset = MenuDataUtils.computeSunTime(reportCalendar,
                            observation.latitude, observation.longitude, false);
                    // Report time as decimal UTC hours, compared with the values from
                    // computeSunTime. "H:m" has no zero padding, and splitting on ":" reads it
                    // either way, so "14:30" gives 14.5.
                    DateFormat gmtFormat = new SimpleDateFormat("H:m", Locale.US);
                    gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formattedGMT = gmtFormat.format(new Date(reportCalendar.getTimeInMillis()));
                    float reportTime = Float.parseFloat(formattedGMT.split(":")[0]) + Float.parseFloat(formattedGMT.split(":")[1]) / 60;
                    if (reportTime < sunrise || reportTime > sunset) {
                        observation.report_code += "n";
                    }
                }
                Bitmap marker = loadBitmap("obs_" + observation.report_code);
                if (marker != null) {
                    // Opacity fades linearly over three hours: a 1-hour-old report gives 1 - 1/3,
                    // so alpha = 170. The 2-hour cutoff above keeps alpha at 1/3 or more.
                    float alpha = 1.0f - (float)diff / (60 * 60 * 1000 * 3);
                    if (alpha > 1.0f) alpha = 1.0f;
                    paint.setAlpha((int)(0xFF * alpha));
                    canvas.drawBitmap(marker, null, new Rect((int) (x - size), (int) (y - size),
                            (int) (x + size), (int) (y + size)), paint);
                }
            }
            // Alpha is restored so the shared paint does not carry the last observation's fade
            // into later layers.
            paint.setAlpha(0xFF);
        }

        if (showMeasurements && mapData.measurements != null) {
            // A fresh grid is allocated on every frame. The view is divided into a 10×10 grid of
            // cells, and only the first measurement with a non-empty value in each cell is drawn
            // and recorded.
            measurementGrid = new Measurement[100*100];
            for (Measurement measurement : mapData.measurements) {
                x = toScreenX(measurement.lon);
                y = toScreenY(measurement.lat);
                if (measurement.measurementValues != null &&
                        measurement.getValue(measurementType) != null &&
                        !measurement.getValue(measurementType).equals("")) {
                    // check if there already is a measurement somewhere near (in the same square)
                    double widthx = mapWidth / 10.0;
                    // Example: mapWidth 1000 gives 100-pixel cells, so x = 250 lands in cellX 2.
                    // Values outside the view are clamped into the edge cells, so they can still
                    // claim those cells.
                    double widthy = mapHeight / 10.0;
                    int cellX = (int)(x / widthx);
                    int cellY = (int)(y / widthy);
                    if (cellX > 9) cellX = 9;
                    if (cellY > 9) cellY = 9;
                    if (cellX < 0) cellX = 0;
                    if (cellY < 0) cellY = 0;
                    if (measurementGrid == null) break;
                    if (measurementGrid[cellY * 10 + cellX] == null) {
                        measurementGrid[cellY * 10 + cellX] = measurement;

                        // fill
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setTextSize(10 * density);
                        paint.setStrokeWidth(0.5f * density);
                        // Bubble colours follow isDarkMode, which setUp has to have filled in. The
                        // bubble has a 15 density-pixel radius and 10 density-pixel centred text.
                        paint.setColor(isDarkMode ? Color.argb(0xE6, 0x64, 0x64, 0x64) : Color.argb(0xE6, 0xFF, 0xFF, 0xFF));
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawCircle((float) x, (float) y, 15 * density, paint);
                        paint.setColor(isDarkMode ? Color.WHITE : Color.BLACK);
                        // Vertical centring of the text: ascent is negative, so y - (descent +
                        // ascent) / 2 moves the baseline down. Example: ascent -10 and descent 3
                        // give a baseline at y + 3.5.
                        int textBaselineY = (int) ((y - ((paint.descent() + paint.ascent()) / 2)));
                        canvas.drawText(measurement.getValue(measurementType), (float) x, textBaselineY, paint);
                    }
                }
            }
        }

        if (showAirPollution && mapData.airPollution != null) {
            // Same first-per-cell 10×10 thinning as for measurements, but with fixed bubble and
            // text colours and airPollutionType selecting the value.
            airPollutionGrid = new AirPollutionMeasurement[100*100];
            for (AirPollutionMeasurement measurement : mapData.airPollution) {
                x = toScreenX(measurement.lon);
                y = toScreenY(measurement.lat);
                if (measurement.measurementValues != null &&
                        measurement.getValue(airPollutionType) != null &&
                        !measurement.getValue(airPollutionType).equals("")) {
                    // check if there already is a measurement somewhere near (in the same square)
                    double widthx = mapWidth / 10.0;
                    double widthy = mapHeight / 10.0;
                    int cellX = (int)(x / widthx);
                    int cellY = (int)(y / widthy);
                    if (cellX > 9) cellX = 9;
                    if (cellY > 9) cellY = 9;
                    if (cellX < 0) cellX = 0;
                    if (cellY < 0) cellY = 0;
                    if (airPollutionGrid[cellY * 10 + cellX] == null) {
                        airPollutionGrid[cellY * 10 + cellX] = measurement;

                        // fill
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setTextSize(10 * density);
                        paint.setStrokeWidth(0.5f * density);
                        paint.setColor(Color.argb(0xFF, 0xDC, 0xE1, 0xA6));
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawCircle((float) x, (float) y, 15 * density, paint);
                        paint.setColor(Color.BLACK);
                        int textBaselineY = (int) ((y - ((paint.descent() + paint.ascent()) / 2)));
                        canvas.drawText(measurement.getValue(airPollutionType), (float) x, textBaselineY, paint);
                    }
                }
            }
        }

        if (markerLatLng != null) {
            // The tap marker uses the map's own projection rather than toScreenX and toScreenY. It
            // draws a red X whose arms reach 3 density pixels from the point.
            Point point = mapData.getProjection().toScreenLocation(markerLatLng);
            int cs = (int) (density * 3.0);

            // draw color
            paint.setColor(0xFFFF0000);
            paint.setStrokeWidth(2 * density);
            paint.setStyle(Paint.Style.FILL);
            // draw x
            canvas.drawLine(point.x - cs, point.y - cs, point.x + cs, point.y + cs, paint);
            canvas.drawLine(point.x - cs, point.y + cs, point.x + cs, point.y - cs, paint);
        }

        // Popup for the selected point, drawn last so it covers every other layer.
        if (selectedLatLng != null) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            Point point = mapData.getProjection().toScreenLocation(selectedLatLng);
            anchorPoint = point;
            // A selection scrolled off the view is dropped through clearSelection, which
            // invalidates and redraws without the popup.
            if (anchorPoint.x < 0 || anchorPoint.y < 0 || anchorPoint.x > getWidth() ||
                    anchorPoint.y > getHeight())
                clearSelection();
            else {
                // side (20 density pixels) is the unit for the popup's edge pieces, its height and
                // the pointer. A null infoText ends the draw here, so setMarker can keep a
                // selection point without showing a popup.
                int side = (int) (density * 20.0);
                if (infoText == null) return;
                paint.setColor(isDarkMode ? Color.WHITE : Color.BLACK);
                paint.setTextSize(14 * density);
                paint.setTextAlign(Paint.Align.LEFT);
                Rect rect = new Rect();
                paint.getTextBounds(infoText, 0, infoText.length(), rect);
                int fontwidth = rect.width();
                int left = anchorPoint.x;
                int width = 0;
                // Variants present switch the popup to wide mode: 90 density pixels tall,
                // getWidth() - 70 density pixels wide, and capped to 450 density pixels when that
                // width exceeds 500.
                boolean multivalueMode = mapData.variants != null;
                if (multivalueMode) {
                    popupOffset = (int) (density * 90.0);
                    width = getWidth();
                    width = (int) (getWidth() - 70 * density);
                    if (width > 500 * density) width = (int) (450 * density);
                    // Wide popups are centred on the anchor when they fit. Example: width 870 px
                    // and density 3 with the anchor at x = 200 give popupStart = -235, which is
                    // below 120, so left becomes 120 as long as the anchor is at x ≥ 120.
                    int popupStart = anchorPoint.x - width / 2;
                    if (popupStart < 40 * density) {
                        // position at left side
                        if (anchorPoint.x >= (int) (40 * density))
                            left = (int) (40 * density);
                    }
                    else if (popupStart + width > getWidth()) {
                        // position at right side
                        left = getWidth() - width - (int)(30 * density);
                        if (anchorPoint.x > getWidth() - (int)(30 * density))
                            left += (int) (30 * density);
                    }
                    else left = popupStart;
                }
                else if (left + fontwidth + side > getWidth()) {
                    if (anchorPoint.x + side > getWidth())
                        left = getWidth() - fontwidth;
                    else
                        left = getWidth() - fontwidth - side;
                }
                // The popup background is built from three bitmaps stretched into place: a left
                // cap, a middle sized to the text or popup width, and a right cap, plus a pointer
                // just above the anchor.
                if (!multivalueMode) {
                    Bitmap linksBitmap = loadBitmap("infolinks");
                    Rect linksDestination = new Rect(left - side / 2 - side, anchorPoint.y - (side *
                            3), left + side / 2, anchorPoint.y - side);
                    canvas.drawBitmap(linksBitmap, null, linksDestination, paint);

                    Bitmap centerBitmap = loadBitmap("infocenter");
                    Rect centerDestination = new Rect(left, anchorPoint.y - (side * 3), left +
                            fontwidth, anchorPoint.y - side);
                    canvas.drawBitmap(centerBitmap, null, centerDestination, paint);

                    Bitmap rechtsBitmap = loadBitmap("inforechts");
                    Rect rechtsDestination = new Rect((int) (left + fontwidth - side), anchorPoint.y -
                            (side * 3), (int) (left + fontwidth + side), anchorPoint.y - side);
                    canvas.drawBitmap(rechtsBitmap, null, rechtsDestination, paint);

                    // draw arrow
                    Bitmap infodownBitmap = loadBitmap("infodown");
                    Rect infodownDestination = new Rect(anchorPoint.x - side / 2,
                            anchorPoint.y - side - 5, anchorPoint.x + side / 2, anchorPoint.y - 5);
                    canvas.drawBitmap(infodownBitmap, null, infodownDestination, paint);

                    // The text is drawn starting half a side unit before left, with its baseline
                    // 1.75 side units above the anchor.
                    canvas.drawText(infoText, (int) (left - side / 2), anchorPoint.y - (int) (side * 1.75), paint);
                } else {
                    Bitmap linksBitmap = loadBitmap("variantlinks");
                    Rect linksDestination = new Rect((int) (left - side / 2 - side), anchorPoint.y - popupOffset - side,
                                             left + side / 2, anchorPoint.y - side);
                    canvas.drawBitmap(linksBitmap, null, linksDestination, paint);

                    Bitmap centerBitmap = loadBitmap("variantcenter");
                    Rect centerDestination = new Rect(left, anchorPoint.y - popupOffset - side,
                            left + width, anchorPoint.y - side);
                    canvas.drawBitmap(centerBitmap, null, centerDestination, paint);

                    Bitmap rechtsBitmap = loadBitmap("variantrechts");
                    Rect rechtsDestination = new Rect(left + width - side, anchorPoint.y - popupOffset - side,
                            left + width + side, anchorPoint.y - side);
                    canvas.drawBitmap(rechtsBitmap, null, rechtsDestination, paint);

                    // draw arrow
                    Bitmap infodownBitmap = loadBitmap("infodown");
                    Rect infodownDestination = new Rect(anchorPoint.x - side / 2,
                            anchorPoint.y - side - 5, anchorPoint.x + side / 2, anchorPoint.y - 5);
                    canvas.drawBitmap(infodownBitmap, null, infodownDestination, paint);

                    // In wide mode the label is centred in the popup: left + width / 2 - fontwidth
                    // / 2.
                    canvas.drawText(infoText, (int) (width / 2 + left - fontwidth / 2), anchorPoint.y - side * 7 / 4, paint);

                    if (mapData.variants == null) return;
                    if (mapData.variants.members == null) return;

                    // Widens the stored range to include every member, so a reset range of
                    // 99999/-99999 becomes the real minimum and maximum here.
                    for (double member : mapData.variants.members) {
                        if (member < minValue) minValue = member;
                        if (member > maxValue) maxValue = member;
                    }

                    // The drawn geometry is saved for onTouchEvent and findMemberIndex. The member
                    // track runs from popupLeft + popupPadding to popupRight - popupPadding.
                    popupLeft = left;
                    popupRight = left + width - side;
                    popupPadding = 10 * density;
                    StringBuilder sb = new StringBuilder();
                    Formatter f = new Formatter(sb);
                    if (mapData.kmlPolygons == null) return;
                    // Member values are shown through the first polygon's getValue for the current
                    // model, formatted to one decimal. The Formatter appends to sb, which is
                    // emptied between values.
                    f.format("%.1f", ((Polygon) mapData.kmlPolygons.get(0)).getValue(minValue, mapData.modelName));
                    String minValString = sb.toString();
                    sb.setLength(0);
                    f.format("%.1f", ((Polygon) mapData.kmlPolygons.get(0)).getValue(maxValue, mapData.modelName));
                    String maxValString = sb.toString();
                    paint.setTextSize(10 * density);
                    paint.getTextBounds(maxValString, 0, maxValString.length(), rect);
                    int fontWidth = rect.width();
                    double span = (maxValue - minValue);
                    double spanWidth = popupRight - popupLeft - 2 * popupPadding;
                    double chosenAtX = -1;
                    if (mapData.variants.chosenMemberIndex != -1) {
                        // Pixel x of the chosen member. Example: range 2 to 6, member 5, popupLeft
                        // 100, padding 30 and spanWidth 400 give 100 + 30 + 0.75 × 400 = 430.
                        chosenAtX = popupLeft + popupPadding +
                                ((mapData.variants.members[mapData.variants.chosenMemberIndex] - minValue) / span) * spanWidth;
                    }
                    if (chosenAtX == -1) {
                        canvas.drawText(minValString, popupLeft + popupPadding - fontWidth / 2f,
                                anchorPoint.y - popupOffset + popupPadding * 0.5f, paint);
                        canvas.drawText(maxValString, popupRight - popupPadding - fontWidth / 2f,
                                anchorPoint.y - popupOffset + popupPadding * 0.5f, paint);
                    } else {
                        // With a member chosen, the min and max labels are left out when the
                        // chosen value's label would sit too close to them, leaving room for it.
                        if (chosenAtX > popupLeft + popupPadding + fontWidth * 1.5f)
                            canvas.drawText(minValString, popupLeft + popupPadding - fontWidth / 2f,
                                    anchorPoint.y - popupOffset + popupPadding * 0.5f, paint);
                        if (chosenAtX < popupRight - popupPadding - fontWidth)
                            canvas.drawText(maxValString, popupRight - popupPadding - fontWidth / 2f,
                                    anchorPoint.y - popupOffset + popupPadding * 0.5f, paint);
                    }
                    sb.setLength(0);

                    // draw circles
                    paint.setColor(getContext().getResources().getColor(R.color.variantMember));
                    // Each member becomes a circle with radius popupPadding on one row, 2.5
                    // paddings below the popup top, placed by the same value-to-x mapping as
                    // chosenAtX.
                    paint.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < mapData.variants.members.length; i++) {
                        double value = mapData.variants.members[i];
                        double xpos = popupLeft + popupPadding + ((value - minValue) / span) * spanWidth;
                        canvas.drawCircle((float) xpos, anchorPoint.y - popupOffset +
                                popupPadding * 2.5f, popupPadding, paint);
                    }

                    // draw red circle
                    if (mapData.variants.chosenMemberIndex != -1) {
                        // The chosen member is redrawn in red over its circle, and its value is
                        // printed centred above it on the label row.
                        paint.setColor(Color.RED);
                        double value = mapData.variants.members[mapData.variants.chosenMemberIndex];
                        double xpos = popupLeft + popupPadding + ((value - minValue) / span) * spanWidth;
                        canvas.drawCircle((float) xpos, anchorPoint.y - popupOffset +
                                popupPadding * 2.5f, popupPadding, paint);

                        f.format("%.1f", ((Polygon) mapData.kmlPolygons.get(0)).getValue(value, mapData.modelName));
                        String chosenValueString = sb.toString();
                        Paint p = paint;
                        p.getTextBounds(chosenValueString, 0, chosenValueString.length(), rect);
                        int width_ = rect.width();
                        canvas.drawText(chosenValueString, (float) (xpos - width_ / 2f), anchorPoint.y - popupOffset + popupPadding * 0.5f, paint);
                    }
                }
            }
        }
    }

    /**
     * Consumes a touch only inside the member row of a visible variants popup, from the popup top
     * down five paddings and between popupLeft and popupRight. Every other touch returns false, so
     * it is not consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (selectedLatLng != null && mapData != null && mapData.variants != null) {
            float x = event.getX();
            float y = event.getY();
            // a touch inside the variants popup selects the nearest member
            if (y >= anchorPoint.y - popupOffset && y <= anchorPoint.y - popupOffset + popupPadding * 5
                    && x >= popupLeft && x <= popupRight) {
                // A touch away from any member yields -1, which clears the choice. The red circle
                // and the chosen label then disappear on the next draw.
                int index = findMemberIndex(x, y);
                mapData.variants.chosenMemberIndex = index;
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * On becoming visible, the view resets the variant range and rereads every display preference,
     * calling invalidate only when a value actually changed.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            minValue = 99999;
            maxValue = -99999;
            boolean oldShowLightnings = showLightnings;
            boolean oldHideIntracloud = hideIntracloud;
            int whichLightnings = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getInt("com.ralsaria.pflotshstorm.showwhichlightings", 0);
            // Preference values: 0 shows all lightning, 1 hides strikes other than t == 1, and 2
            // hides lightning. Any other value leaves both flags as they were.
            if (whichLightnings == 0) {
                showLightnings = true;
                hideIntracloud = false;
            } else if (whichLightnings == 1) {
                showLightnings = true;
                hideIntracloud = true;
            } else if (whichLightnings == 2) {
                showLightnings = false;
                hideIntracloud = false;
            }
            if (oldShowLightnings != showLightnings || hideIntracloud != oldHideIntracloud) invalidate();

            boolean oldShowStorms = showStorms;
            showStorms = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("com.ralsaria.pflotshstorm.showstorms", true);
            if (oldShowStorms != showStorms) invalidate();

            boolean oldShowFloods = showFloods;
            showFloods = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("com.ralsaria.pflotshstorm.showfloods", true);
            if (oldShowFloods != showFloods) invalidate();

            boolean oldShowMeasurements = showMeasurements;
            // The default for showing measurements depends on the appName string resource: it is
            // false when that string equals one fixed name and true otherwise.
            boolean measurementsDefault = !getContext().getString(R.string.appName).equals("Pflotsh ECMWF");
            showMeasurements = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("com.ralsaria.pflotshstorm.showmeasurements", measurementsDefault);
            if (oldShowMeasurements != showMeasurements) invalidate();

            int oldMeasurementType = measurementType;
            measurementType = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getInt("com.ralsaria.pflotshstorm.showwhichmeasurementpreference", 0);
            if (oldMeasurementType != measurementType) invalidate();

            boolean oldShowAirPollution = showAirPollution;
            showAirPollution = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("com.ralsaria.pflotshstorm.showairpollutionmeasurements", false);
            if (oldShowAirPollution != showAirPollution) invalidate();

            // The air pollution value index is not stored in preferences and is reset to the first
            // type each time the view becomes visible.
            airPollutionType = 0;
        }
    }

    /**
     * Inverse of the member layout in onDraw: maps each member to its x with the same range and
     * padding, and returns the one nearest to x within two paddings, or -1. y is not used. Ties
     * keep the lower index because the comparison is strict.
     */
    private int findMemberIndex( float x, float y ) {
        double minDistance = 1000;
        int index = -1;
        double span = (maxValue - minValue);
        double spanWidth = popupRight - popupLeft - 2 * popupPadding;
        if (mapData.variants.members == null) return -1;
        for (int i=0; i<mapData.variants.members.length; i++) {
            double member = mapData.variants.members[i];
            double xpos = popupLeft + popupPadding + ((member - minValue) / span) * spanWidth;
            double distance = Math.abs(xpos - x);
            // Example: popupPadding 30 allows a hit within 60 pixels. Members at 410 and 440 with
            // a touch at 432 pick the one at 440, which is 8 pixels away.
            if (distance < popupPadding * 2 && distance < minDistance) {
              minDistance = distance;
              index = i;
            }
        }
        return index;
    }

    /**
     * Half-open test: x = mapWidth or y = mapHeight counts as off screen.
     */
    private boolean isOnScreen(double x, double y) {
        return (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight);
    }

    /**
     * Returns the first strike in array order that lies within a 30-pixel box around the tap,
     * converted to degrees, rather than the nearest one. It returns null when there is no data,
     * lightning is hidden or nothing is close. Strikes other than t == 1 are ignored when
     * hideIntracloud is set.
     */
    public Lightning findLightning(LatLng position) {
        if (mapData == null) return null;
        if (lightnings == null) return null;
        if (!showLightnings) return null;

        // tolerance of 30 pixels at current zoom
        double toleranceX = (mapData.originLng - mapData.endLng) * 30 / getWidth();
        double toleranceY = (mapData.originLat - mapData.endLat) * 30 / getHeight();

        // Example tolerance: a 10° longitude span across 1000 pixels gives 10 × 30 / 1000 = 0.3°
        // on each side of the strike.
        for (Lightning lightning: lightnings) {
            if (lightning.t != 1 && hideIntracloud) continue;
            if (position.longitude <= lightning.lon + toleranceX && position.longitude >= lightning.lon - toleranceX &&
                position.latitude <= lightning.lat + toleranceY && position.latitude >= lightning.lat - toleranceY) {
                Log.v(tag, "Lightning found: " + lightning);
                return lightning;
            }
        }

        return null;
    }

    /**
     * Searches every point of every track within a 30-pixel box. It returns a two-element array of
     * the storm and its matching point, or null. When several storms match, the one with the
     * longest name wins, and among equal lengths the first found is kept.
     */
    public Object[] findTropicalStorm(LatLng position) {
        if (mapData == null) return null;
        if (mapData.tropicalStorms == null) return null;

        // tolerance of 30 pixels at current zoom
        double toleranceX = (mapData.originLng - mapData.endLng) * 30 / getWidth();
        double toleranceY = (mapData.originLat - mapData.endLat) * 30 / getHeight();

        TropicalStorm foundStorm = null;
        TropicalStorm.Point foundPoint = null;

        // Every track is searched, including those onDraw hides because a different storm is
        // selected.
        for (TropicalStorm storm: mapData.tropicalStorms) {
            for (TropicalStorm.Point point : storm.points) {
                if (position.longitude <= point.lon + toleranceX && position.longitude >= point.lon - toleranceX &&
                        position.latitude <= point.lat + toleranceY && position.latitude >= point.lat - toleranceY) {
                    Log.v(tag, "Tropical Storm found: " + storm);
                    // take the one with the longest name
                    if (foundStorm == null || storm.stormname.length() > foundStorm.stormname.length()) {
                        // The point is stored together with its storm, so selectAt places the
                        // popup on the point that was actually hit.
                        foundStorm = storm;
                        foundPoint = point;
                    }
                }
            }
        }


        if (foundStorm == null || foundPoint == null) return null;
        // selectAt casts element 0 to TropicalStorm and element 1 to TropicalStorm.Point, so this
        // order must stay.
        Object[] result = {foundStorm, foundPoint};

        return result;
    }

    /**
     * Searches only the measurements recorded in airPollutionGrid during the last draw, so a value
     * hidden by cell thinning cannot be tapped. The tolerance is 30 units of the view span divided
     * by mapData.gridWidth and gridHeight. The first recorded match in cell order is returned.
     */
    public AirPollutionMeasurement findAirPollutionMeasurement(LatLng position) {
        if (mapData == null) return null;

        // tolerance around the touched position
        double tolerancex = (mapData.originLng - mapData.endLng) * 30.0 / mapData.gridWidth;
        double tolerancey = (mapData.originLat - mapData.endLat) * 30.0 / mapData.gridHeight;

        // An empty or never-built grid, or hidden air pollution, returns null.
        if (airPollutionGrid != null && showAirPollution) {
            for (AirPollutionMeasurement measurement : airPollutionGrid) {
                if (measurement == null) continue;
                if (measurement.measurementValues == null) continue;
                if (measurement.getValue(airPollutionType) == null) continue;
                if (measurement.getValue(airPollutionType).equals("")) continue;
                if (position.longitude > measurement.lon + tolerancex ||
                        position.longitude < measurement.lon - tolerancex ||
                        position.latitude > measurement.lat + tolerancey ||
                        position.latitude < measurement.lat - tolerancey) continue;
                return measurement;
            }
        }

        return null;
    }

    /**
     * Matches a tap against the centre of each flood's bounding box, the spot where onDraw places
     * the warning icon. The first flood in array order whose centre lies within the tolerance box
     * is returned.
     */
    public Flood findFlood(LatLng position) {
        if (mapData == null) return null;

        // tolerance around the touched position
        double tolerancex = (mapData.originLng - mapData.endLng) * 30.0 / mapData.gridWidth;
        double tolerancey = (mapData.originLat - mapData.endLat) * 30.0 / mapData.gridHeight;

        if (floods != null && showFloods) {
            for (Flood flood : floods) {
                // The same sentinel bounds as in onDraw. A flood without points gets centre (0,
                // 0).
                double maxLon = -200, minLon = 200, maxLat = -100, minLat = 100;
                for (FloodPolygon polygon : flood.polygon) {
                    if (polygon.lon > maxLon)
                        maxLon = polygon.lon;
                    if (polygon.lon < minLon)
                        minLon = polygon.lon;
                    if (polygon.lat > maxLat)
                        maxLat = polygon.lat;
                    if (polygon.lat < minLat)
                        minLat = polygon.lat;
                }
                double centerLon = (maxLon + minLon) / 2;
                double centerLat = (maxLat + minLat) / 2;

                // A flood is hit when the tap lies within tolerancex of the centre longitude and
                // tolerancey of the centre latitude.
                if (position.longitude > centerLon + tolerancex ||
                    position.longitude < centerLon - tolerancex ||
                    position.latitude > centerLat + tolerancey ||
                    position.latitude < centerLat - tolerancey) continue;
                return flood;
            }
        }

        return null;
    }

    /**
     * Builds the popup text for a strike: local time, a strength label, the signed amplitude
     * rounded to whole kA, and a ground or cloud label.
     */
    public String describeLightning(Lightning lightning) {
        double value = lightning.a;
        // The strength label uses the magnitude: 100 or more, 40 or more, 7 or more, 3 or more,
        // and anything below 3. Example: a = -12.4 gives magnitude 12.4, the moderate label, and
        // "-12kA" in the output.
        if (value < 0) value = -value;

        String amp = getContext().getString(R.string.lightningAmplitudeVeryWeak);
        if (value >= 100) amp = getContext().getString(R.string.lightningAmplitudeVeryStrong);
        else if (value >= 40) amp = getContext().getString(R.string.lightningAmplitudeStrong);
        else if (value >= 7) amp = getContext().getString(R.string.lightningAmplitudeModerate);
        else if (value >= 3) amp = getContext().getString(R.string.lightningAmplitudeWeak);

        String typeString;
        if (lightning.t == 1)
            typeString = getContext().getString(R.string.lightningTypeGround);
        else
            typeString = getContext().getString(R.string.lightningTypeCloud);

        Calendar referenceCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // d is read at fixed positions: year 0–4, month 4–6, day 6–8, hour 9–11, minute 12–14 and
        // second 15–17. The characters at 8, 11 and 14 are skipped, and d must be at least 17
        // characters long.
        referenceCalendar.set(Calendar.YEAR, Integer.parseInt(lightning.d.substring(0, 4)));
        referenceCalendar.set(Calendar.MONTH, Integer.parseInt(lightning.d.substring(4, 6)) - 1);
        referenceCalendar.set(Calendar.DATE, Integer.parseInt(lightning.d.substring(6, 8)));
        referenceCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lightning.d.substring(9, 11)));
        referenceCalendar.set(Calendar.MINUTE, Integer.parseInt(lightning.d.substring(12, 14)));
        referenceCalendar.set(Calendar.SECOND, Integer.parseInt(lightning.d.substring(15, 17)));
        // The calendar is filled in as UTC, but this formatter uses the device's default time
        // zone, so the text shows the strike's local clock time.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String timeString = format.format(referenceCalendar.getTime());

        return String.format("%s %s %.0fkA (%s)", timeString, amp, lightning.a, typeString);
    }

    /**
     * Same pattern as findAirPollutionMeasurement, searching measurementGrid filled during the
     * last draw. The grid is null between setUp and the next draw, and during that time this
     * returns null.
     */
    public Measurement findMeasurement(LatLng position) {
        if (mapData == null) return null;

        // tolerance around the touched position
        double tolerancex = (mapData.originLng - mapData.endLng) * 30.0 / mapData.gridWidth;
        double tolerancey = (mapData.originLat - mapData.endLat) * 30.0 / mapData.gridHeight;

        if (measurementGrid != null && showMeasurements) {
            for (Measurement measurement : measurementGrid) {
                if (measurement == null) continue;
                if (measurement.measurementValues == null) continue;
                if (measurement.getValue(measurementType) == null) continue;
                if (measurement.getValue(measurementType).equals("")) continue;
                if (position.longitude > measurement.lon + tolerancex ||
                        position.longitude < measurement.lon - tolerancex ||
                        position.latitude > measurement.lat + tolerancey ||
                        position.latitude < measurement.lat - tolerancey) continue;
                return measurement;
            }
        }

        return null;
    }

    /**
     * Hits test the lat_p2/lon_p2 point, where onDraw places the storm icon, rather than the
     * current position. The first storm in array order within the tolerance box wins.
     */
    public Storm findStorm(LatLng position) {
        if (mapData == null) return null;

        // tolerance around the touched position
        double tolerancex = (mapData.originLng - mapData.endLng) * 30.0 / mapData.gridWidth;
        double tolerancey = (mapData.originLat - mapData.endLat) * 30.0 / mapData.gridHeight;

        if (storms == null) return null;

        for (Storm storm : storms) {
            double latitude_sp = storm.lat_p2;
            double longitude_sp = storm.lon_p2;
            Log.v(tag, "Checking storm: " +  longitude_sp);
            if (position.longitude > longitude_sp + tolerancex ||
                position.longitude < longitude_sp - tolerancex ||
                position.latitude > latitude_sp + tolerancey ||
                position.latitude < latitude_sp - tolerancey) continue;
            return storm;
        }
        return null;
    }

    /**
     * Looks up a string resource by name. If none exists, the name itself is returned, so unknown
     * legend names appear unchanged.
     */
    public String getStringByName(String id) {
        int resId = getResources().getIdentifier(id, "string", getContext().getPackageName());
        if(resId == 0) {
            return id;
        } else {
            return getContext().getString(resId);
        }
    }

    /**
     * The point the popup is anchored to. setUp reselects it so infoText is recomputed against new
     * map data.
     */
    LatLng selectedLatLng = null;
    /**
     * Tap marker drawn as a red X. It is cleared at the start of every selectAt.
     */
    LatLng markerLatLng = null;
    /**
     * Popup text. A null value suppresses the popup even while selectedLatLng is set.
     */
    String infoText = "";

    /**
     * A user tap: selection with detail screens enabled.
     */
    public void selectAt(LatLng position) {
        selectAt(position, true);
    }

    /**
     * A tap while a popup is shown only closes it. Otherwise the first hit wins, in this order:
     * storm, flood, measurement, air pollution, lightning, tropical storm, map value. showPopup is
     * false when a selection is being restored, so no detail screen is opened again.
     */
    public void selectAt(LatLng position, boolean showPopup) {
        // The marker is removed on every selection, including restores from setUp.
        markerLatLng = null;
        // Closing an open popup consumes the tap. Restores (showPopup false) skip this, so they
        // replace the text instead.
        if (hasInfo && showPopup) {
            clearSelection();
            return;
        }
        // Empty rather than null, so a branch that sets nothing still counts as text and the point
        // becomes selected.
        infoText = "";

        Storm storm = findStorm(position);
        // The detail-screen hits act only when showPopup is true. During a restore a storm, flood
        // or measurement under the point is passed over and the lookups below continue.
        if (storm != null && showPopup) {
            // found storm -> show details
            Log.v(tag, "Storm found");
            Intent i = new Intent(getContext(), StormDetailActivity.class);
            // The hit object is serialised to JSON with Gson, and each kind of hit uses its own
            // extra key, which lets the detail activity tell them apart.
            i.putExtra("com.ralsaria.pflotsh.stormDetailIntent", (new Gson()).toJson(storm));
            getContext().startActivity(i);
            return;
        }

        Flood flood = findFlood(position);
        if (flood != null && showPopup) {
            // found flood -> show details
            Intent i = new Intent(getContext(), StormDetailActivity.class);
            i.putExtra("com.ralsaria.pflotsh.floodDetailIntent", (new Gson()).toJson(flood));
            getContext().startActivity(i);
            return;
        }

        Measurement measurement = findMeasurement(position);
        if (measurement != null && showPopup) {
            // found measurement -> show details
            Intent i = new Intent(getContext(), StormDetailActivity.class);
            i.putExtra("com.ralsaria.pflotsh.measurementDetailIntent", (new Gson()).toJson(measurement));
            // The current map time goes along only when mapData has one. If it is null, the extra
            // is simply omitted.
            if (mapData.currentTime != null) {
                i.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", mapData.currentTime.getTimeInMillis());
            }
            getContext().startActivity(i);
            return;
        }

        AirPollutionMeasurement airPollutionMeasurement = findAirPollutionMeasurement(position);
        if (airPollutionMeasurement != null && showPopup) {
            // found air pollution measurement -> show details
            Intent i = new Intent(getContext(), StormDetailActivity.class);
            i.putExtra("com.ralsaria.pflotsh.measurementAirPollutionDetailIntent", (new Gson()).toJson(airPollutionMeasurement));
            if (mapData.currentTime != null) {
                i.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", mapData.currentTime.getTimeInMillis());
            }
            getContext().startActivity(i);
            return;
        }

        Lightning lightning = findLightning(position);
        // Both lookups run before the choice is made. A strike takes precedence over a tropical
        // storm point at the same spot.
        Object[] stormEntry = findTropicalStorm(position);
        if (lightning != null && showLightnings) {
            infoText = describeLightning(lightning);
            // move to lightning pos
            position = new LatLng(lightning.lat, lightning.lon);
        }
        else if (stormEntry != null) {
            // select tropical storm
            TropicalStorm tropicalStorm = (TropicalStorm) stormEntry[0];
            TropicalStorm.Point point = (TropicalStorm.Point) stormEntry[1];
            Calendar time = Calendar.getInstance();
            // unixtime is in seconds, and the calendar wants milliseconds.
            time.setTimeInMillis(point.unixtime*1000);
            String name = tropicalStorm.stormname;
            // Only the part of the name before the first "_" is shown, matching the prefix used to
            // group tracks in onDraw.
            String[] tokens = name.split("_");
            if (tokens.length > 0) name = tokens[0];
            double speed = point.ws10m * 3.6;
            StringBuilder sb = new StringBuilder();
            Formatter f = new Formatter(sb);
            // Speed shown in km/h, or in knots and mph converted with 0.539957 and 0.621371.
            // Example: 100 km/h gives "54 kts 62 mph".
            if (MenuDataUtils.metricUnits)
                f.format("%s %.0f km/h %s", name, speed, MapsActivity.formatCalendar(time));
            else
                f.format("%s %.0f kts %.0f mph %s", name, 0.539957 * speed, 0.621371 * speed, MapsActivity.formatCalendar(time));
            infoText = sb.toString();
            position = new LatLng(point.lat, point.lon);
            // Stored so onDraw limits the tracks to this storm's name group and highlights this
            // one.
            selectedTropicalStorm = tropicalStorm;
        }
        else {
            if (mapData != null) {
                // Models whose name starts with "sat" and data of type "observations" give no
                // value popup, and the selection is removed.
                if (mapData.modelName != null && mapData.modelName.startsWith("sat")) {
                    selectedLatLng = null;
                    infoText = null;
                    return;
                }
                if (mapData.type != null && mapData.type.equals("observations")) {
                    selectedLatLng = null;
                    infoText = null;
                    return;
                }
                Point point = mapData.getProjection().toScreenLocation(position);
                // In KML-only mode the popup shows the legend entry under the point, looked up as
                // a string resource name, or "----" when it is empty. Otherwise mapData reads a
                // value at the projected screen point.
                if (mapData.useKmlOnly) {
                    String name = mapData.getLegend(position);
                    if (name.equals("")) name = "----";
                    else
                        name = getStringByName(name);

                    // For one specific app id the variants of the selected polygon are also
                    // loaded, which switches the popup to wide variant mode once mapData.variants
                    // is set.
                    if (getContext().getString(R.string.app_id).equals("com.ralsaria.pflotsh.ecmwf_a")) {
                        // load variants for selected polygon
                        mapData.loadVariants(position.latitude, position.longitude);
                    }

                    infoText = name;
                } else {
                    infoText = mapData.getValueAt(point);
                }
                // A null value means nothing is shown at this point, so the selection is cleared.
                if (infoText == null) selectedLatLng = null;
            }
        }

        // Without text, hasInfo is left as it was and no new point is stored.
        if (infoText == null) return;
        // From here on the next user tap only closes the popup.
        hasInfo = true;
        selectedLatLng = position;
        invalidate();
    }

    /**
     * Resets the variant range, asks the hosting activity to drop its variants, and clears every
     * selection field. getContext() is cast to MapsActivity, so the view must be hosted in that
     * activity.
     */
    public void clearSelection() {
        minValue = 99999;
        maxValue = -99999;
        ((MapsActivity) getContext()).deleteVariants();
        // Clearing the tropical selection brings back every track on the next draw.
        selectedTropicalStorm = null;
        selectedLatLng = null;
        infoText = null;
        hasInfo = false;
        invalidate();
    }

    /**
     * Opacity factor for the polygon, line, track and grid layers, multiplied into each of their
     * alpha values. 1 means each layer's full base opacity.
     */
    double polygonAlpha = 1f;

    /**
     * Sets the layer opacity factor and redraws at once. Flood, storm, lightning, observation and
     * popup drawing does not use it.
     */
    public void setPolygonAlpha(double alpha) {
        polygonAlpha = alpha;
        invalidate();
    }

    /**
     * Binds new map data. It reads the night mode flag on the first call only, refreshes density,
     * creates the paints once, and then, when md is non-null, copies the data arrays and captures
     * the current view size.
     */
    public void setUp(MapData md) {
        if (isDarkMode == null)
            isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        this.density = getResources().getDisplayMetrics().density;

        if (paint == null) {
            paint = new Paint();
            paintLight = new Paint();
            paintMedium = new Paint();
            paintDark = new Paint();
        }
        // With null data the paints still exist, so onDraw stays safe, but the old mapData is
        // kept.
        if (md == null) return;
        // Restarts the blink in its visible phase, so fresh strikes show at once.
        blinkOn = true;
        mapData = md;
        storms = mapData.storms;
        floods = mapData.floods;
        lightnings = mapData.lightnings;
        // The size is read here, so setUp must be called after layout and again after a resize.
        this.mapWidth = getWidth();
        this.mapHeight = getHeight();
        // Invalidates the old thinning grid, so findMeasurement returns null until the next draw
        // rebuilds it for the new data.
        measurementGrid = null;
        // A selection that was open is resolved again against the new data without opening a
        // detail screen, which updates infoText or drops the selection.
        if (selectedLatLng != null) {
            // now that it knows the map parameters, select it again
            selectAt(selectedLatLng, false);
        }
    }

    /**
     * Blanks the overlay: onDraw returns at once and every finder returns null until setUp
     * supplies new data.
     */
    public void clearData() {
        mapData = null;
        invalidate();
    }

    /**
     * Log tag used by the hit-test logging.
     */
    String tag = "pflotshstorm";

    /**
     * Blink phase shared by both lightning layouts. When false, strikes with c == 0 are hidden.
     */
    boolean blinkOn = true;

    /**
     * Shows only the tap marker. infoText becomes null, so an existing selection point stops
     * drawing its popup while selectedLatLng stays set.
     */
    public void setMarker(LatLng position) {
        markerLatLng = position;
        infoText = null;
        invalidate();
    }
}
