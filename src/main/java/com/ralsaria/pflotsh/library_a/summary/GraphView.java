/*
 * Draws one row of a summary table on a canvas, chosen by the type of the item held in
 * summaryTableItem. Header rows show the date, then either hour ticks (expanded) or a day summary
 * of icons, a precipitation range and min/max temperatures, all taken from the matching rows in
 * tableItems, and return early. Other rows get day/night shading, then either level-coded bars for
 * three rows, two temperature curves with value labels, or three filled probability areas. Rows
 * for day 0 also get a current-time marker, and every row ends with a bottom separator. The item,
 * list and activity fields must be set before the first draw, and darkMode and nerdMode are read
 * on each draw.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.MenuDataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;

public class GraphView extends View {

    final String TAG = "GraphView";

    boolean darkMode = false;
    boolean nerdMode = false;

    final int textColor = Color.argb(0xff, 0x6a, 0x6a, 0x6a);
    final int textColorDark = getResources().getColor(R.color.darkText);
    final int baseLineColor = Color.argb(0xff, 0xB4, 0xAF, 0xAF);
    int nightColor = Color.argb(0xff, 204, 204, 224);  // background for "night" time

    /**
     * Indexed by level 1 to 8 in the bar rows, so levels 5 to 8 reuse the widths of levels 1 to 4
     * (3, 6, 9, 12 dip). Index 0 is only used as the text stroke width.
     */
    final float[] lineWidths = new float[]{1.0f, 3.0f, 6.0f, 9.0f, 12.0f,  3.0f,6.0f,9.0f,12.0f};  // in dip

    /**
     * Converted once at construction with the display metrics of that time. Header hour labels are
     * spaced across the width left after this margin.
     */
    final int leftMargin = dipToPixels(32);

    SummaryActivity summaryActivity;
    SummaryTableItem summaryTableItem;
    ArrayList<SummaryTableItem> tableItems;

    StringBuilder sbuf = new StringBuilder();
    Formatter fmt = new Formatter(sbuf);


    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills a band 1.5 dip high whose bottom edge is sy, so passing the view height puts the band
     * along the bottom of the cell.
     */
    private void drawCellSeparator(Canvas canvas, Paint paint, int sx, int sy, int right) {
        paint.setStyle(Paint.Style.FILL);
        int borderColor =  Color.argb(40, 117, 117, 117);
        paint.setColor(borderColor);
        canvas.drawRect(sx, sy - dipToPixels(1.5f), right, sy, paint);
    }

    /**
     * Only HUMIDITY and SUNCLOUD depend on the value at that model and hour. HUMIDITY splits on
     * positive versus non-positive. SUNCLOUD has three bands: above 4, 1 to 4, and 0 or below.
     * Every other type gets one fixed color.
     */
    private int getColorForType(SummaryTableItem sti, int model, int hour) {
        int color;
        switch (sti.type) {
            case GUSTS: color = Color.argb(255, 0, 198, 140); break;
            case SNOW: color = Color.argb(255, 133, 173, 185); break;
            case FOG: color = Color.argb(255, 215, 211, 131); break;
            case HUMIDITY: color = sti.getVal(model, hour) > 0 ? Color.argb(255, 255, 152, 128)
                    : Color.argb(255, 255, 127, 127) ; break;
            case THUNDERSTORM: color = Color.argb(255, 204, 153, 234); break;
            case SUNCLOUD: color = sti.getVal(model, hour) > 4 ? Color.argb(255, 12, 116, 170)
                    : sti.getVal(model, hour) > 0 ? Color.argb(255, 255, 187, 16) :
                    Color.argb(255, 171, 171, 171);break;
            default: color = Color.argb(255, 255, 127, 127); break;
        }
        return color;
    }

    // DIPS (Density independent pixels) -> Pixels
    private int dipToPixels(float dp) {
        Resources r = getResources();
        Integer px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Maps a model code to a short display label for the nerd-mode overlay. Codes not listed fall
     * back to "???".
     */
    private String getNameOfModel(int modelCode) {
        String name = "???";
        switch (modelCode) {
            case 0: name = "SuperHD"; break;
            case 11: name = "ICON6"; break;
            case 12: name = "ICON"; break;
            case 1: name = "ID2"; break;
            case 2: name = "ECMWF"; break;
            case 13: name = "GFS"; break;
            case 999: name = "Not set"; break;
        }
        return name;
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Reset on every draw so a change of darkMode takes effect on the next redraw. In dark
        // mode this value is not used for the shading below.
        if (darkMode) {
            nightColor = Color.argb(255, 30, 30, 30);
        } else {
            nightColor = Color.argb(255, 204, 204, 224);
        }

        final int w = getWidth();
        final int h = getHeight();
        Paint paint = new Paint();
        Paint paints[] = new Paint[24];

        // header: day
        paint.setTextSize(dipToPixels(6));
        // Header rows draw only text, icons and the separator, then return, so none of the sun
        // shading, bars or time marker below applies to them.
        if (summaryTableItem.type == SummaryTableItem.Type.HEADER) {
            paint.setTextSize(dipToPixels(15));

            // header: date
            paint.setColor(textColorDark);
            canvas.drawText(summaryTableItem.dayStr, dipToPixels(10), (float) getHeight() / 2 + dipToPixels(8), paint);
            // header: times (only for expanded view)
            paint.setTextSize(dipToPixels(10));
            if (summaryTableItem.isShown) {
                for (int q = 3; q <= 21; q += 3) {
                    // Ticks for hours 3 to 21 are spread over the width minus leftMargin. For
                    // example, with w = 1000 px and leftMargin = 64 px, hour 3 sits at 64 + 3 *
                    // 936 / 24 = 181.
                    canvas.drawText("" + q, leftMargin + q * ((float) w - leftMargin ) / 24, h - dipToPixels(5), paint);
                }
            } else {
                // header: day summary (only for reduced view)
                for (int q = 0; q < tableItems.size(); q++) {
                    SummaryTableItem sti = tableItems.get(q);
                    if (sti.type == SummaryTableItem.Type.SUNCLOUD && sti.dayNum == summaryTableItem.dayNum) {
                        Paint bitmapPaint = new Paint();
                        paint.setTextSize(dipToPixels(16));
                        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), summaryActivity.getResId(sti.getWeatherIcon(tableItems)));
                        // Both icons are scaled to 36 dip and placed at 100 and 130 dip from the
                        // left. Precipitation text starts at 180 dip, and temperatures sit at 80
                        // and 40 dip from the right edge.
                        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, dipToPixels(36), dipToPixels(36), false);
                        canvas.drawBitmap(iconBitmap, dipToPixels(100), dipToPixels(16), bitmapPaint);
                        iconBitmap = BitmapFactory.decodeResource(getResources(), summaryActivity.getResId(sti.icon2Name));
                        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, dipToPixels(36), dipToPixels(36), false);
                        canvas.drawBitmap(iconBitmap, dipToPixels(130), dipToPixels(16), bitmapPaint);
                        paint.setColor(Color.argb(255, 49, 113, 167));
                        // The precipitation range is drawn only when the maximum is above zero.
                        if (sti.maxprec > 0) {
                            double minVal = sti.minprec;
                            double maxVal = sti.maxprec;

                            float xpos = dipToPixels(180);
                            if (MenuDataUtils.metricUnits) {
                                String txt = "" + Math.round(minVal) + " - " + Math.round(maxVal);
                                // Narrow ranges keep one decimal so they do not collapse to equal
                                // integers. For example, 0.24 to 0.76 becomes "0.2 - 0.8" rather
                                // than "0 - 1".
                                if (maxVal - minVal < 1.0) {
                                    txt = String.format("%.1f - %.1f", (double) Math.round(minVal * 10) / 10, (double) Math.round(maxVal * 10) / 10);
                                }
                                // The unit is appended only if the whole text still ends before
                                // the min-temperature column at w - 80 dip.
                                if (getWidth() - dipToPixels(80) > paint.measureText(txt + " mm") + xpos)
                                    txt += " mm";
                                canvas.drawText(txt, xpos, (float) getHeight() / 2 + dipToPixels(8), paint);
                            } else {
                                // Divides by 2.54 and then by 10, which turns millimetres into
                                // inches rounded to one decimal. For example, 12.7 mm gives
                                // round(5.0) / 10 = 0.5 in.
                                double minValImp = (double) Math.round(minVal / 2.54) / 10;
                                double maxValImp = (double) Math.round(maxVal / 2.54) / 10;
                                String txt = String.format("%.1f - %.1f", minValImp, maxValImp);
                                if (getWidth() - dipToPixels(80) > paint.measureText(txt + " in") + xpos)
                                    txt += " in";
                                canvas.drawText(txt, xpos, (float) getHeight() / 2 + dipToPixels(8), paint);
                            }
                        }
                        if (darkMode) {
                            paint.setColor(Color.WHITE);
                        } else {
                            // In light mode each temperature takes the color returned for its own
                            // value. In dark mode both are white.
                            paint.setColor(summaryTableItem.getTemperatureColor(sti.mintemp));
                        }
                        canvas.drawText("" + Math.round(sti.mintemp) + "°", getWidth() - dipToPixels(80), (float) getHeight() / 2 + dipToPixels(8), paint);
                        if (darkMode) {
                            paint.setColor(Color.WHITE);
                        } else {
                            paint.setColor(summaryTableItem.getTemperatureColor(sti.maxtemp));
                        }
                        canvas.drawText("" + Math.round(sti.maxtemp) + "°", getWidth() - dipToPixels(40), (float) getHeight() / 2 + dipToPixels(8), paint);
                    }
                }
            } // else

            drawCellSeparator(canvas, paint, 0, h, getWidth());

            return;
        }

        final int h1 = getHeight();
        final int w1 = getWidth();
        // draw suntimes
        if (!darkMode) {
            paint.setColor(nightColor);
            // Sun times are fractional hours mapped onto w / 24 px per hour. For example, a
            // sunrise of 6.5 with w = 960 shades from 0 to 260. In light mode night is shaded
            // before sunrise and after sunset, and in dark mode the daylight span between them is
            // filled instead.
            canvas.drawRect(0, 0, (float) (0 + summaryTableItem.sunrise * w / 24), h1, paint);
            canvas.drawRect((float) (0 + summaryTableItem.sunset * w / 24), 0, getWidth(), h1, paint);
        }
        if (darkMode) {
            paint.setColor(Color.argb(0xff,150,150,150));
            canvas.drawRect((float) (0 + summaryTableItem.sunrise * w / 24), 0, (float) (0 + summaryTableItem.sunset * w / 24), (int) h1, paint);
        }

        // sunset and sunrise labels in nerd mode
        final int quarterHeight = getHeight()/4;
        if (summaryTableItem.type == SummaryTableItem.Type.HISTOGRAMS && nerdMode) {
            paint.setColor(getResources().getColor(R.color.darkText));
            // sunrise
            int hour = (int) summaryTableItem.sunrise;
            // The fraction of the hour becomes truncated minutes. For example, 6.5 gives "06:30",
            // and both parts are zero-padded to two digits.
            int minute = (int) ((summaryTableItem.sunrise - hour) * 60);
            String str = ( hour < 10 ? "0" + hour : "" + hour ) + ( minute < 10 ? ":0" + minute : ":" + minute );
            canvas.drawText(str, (float) (0 + summaryTableItem.sunrise * w / 24), quarterHeight, paint);
            // sunset
            hour = (int) summaryTableItem.sunset;
            minute = (int) ((summaryTableItem.sunset - hour) * 60);
            str = ( hour < 10 ? "0" + hour : "" + hour ) + ( minute < 10 ? ":0" + minute : ":" + minute );
            canvas.drawText(str, (float) (0 + summaryTableItem.sunset * w / 24), quarterHeight, paint);
        }

        // draw lines
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Every type other than the two histogram types is drawn as bars. The three rows sit at
        // fixed heights, and each row takes its values from getVal with that row index.
        if (summaryTableItem.type != SummaryTableItem.Type.HISTOGRAMS && summaryTableItem.type != SummaryTableItem.Type.HISTOGRAM_PROB) {
            paint.setStyle(Paint.Style.STROKE);
            for (int model = 0; model < 3; model++) {
                int modelEnd = summaryTableItem.getModelEnd(model);
                // quarterHeight is a quarter of the view height, so the three model rows sit at 1/4,
                // 2/4 and 3/4 of the height.
                float y = quarterHeight * (model + 1);
                // thinner levels first, thicker levels drawn on top
                for (int level = 1; level <= 8; level++) {
                    // Only hours up to modelEnd can start a run, but a run may extend past it up
                    // to hour 23. A run starts only where the value equals the level exactly and
                    // then continues across higher values. For example, values 2, 2, 3, 1 give a
                    // level-2 run over hours 0 to 3 and a level-3 run over hours 2 to 3 on top of
                    // it, while level 1 starts only at hour 3.
                    int start = 0;
                    while (start <= modelEnd) {
                        int val = summaryTableItem.getVal(model, start);
                        if (Math.abs(val) == level) {
                            // extend the segment while the level holds and the sign stays the same
                            int end;
                            for (end = start + 1; end < 24; end++) {
                                int nextVal = summaryTableItem.getVal(model, end);
                                if (Math.abs(nextVal) < level || (val < 0) != (nextVal < 0)) {
                                    break;
                                }
                            }
                            float x1 = start * w / 24.0f;
                            float x2 = end * w / 24.0f;
                            // A whole run takes the color of its first hour, even when later hours
                            // would map to another color.
                            paint.setColor(getColorForType(summaryTableItem, model, start));
                            paint.setStrokeCap(Paint.Cap.ROUND);
                            paint.setStrokeWidth(dipToPixels(lineWidths[level]));
                            canvas.drawLine(x1, y, x2, y, paint);
                            // The breaking hour is checked again, because a value of the other sign
                            // at this level starts its own run there.
                            start = end;
                        } else {
                            start++;
                        }
                    }
                }
            }
            // model names in nerd mode
            if (nerdMode) {
                for (int model = 0; model < 3; model++) {
                    summaryTableItem.getModelEnd(model);
                    float y = quarterHeight * (model + 1);
                    paint.setColor(getResources().getColor(R.color.darkText));
                    paint.setStyle(Paint.Style.FILL);
                    // Starting from 999 means a label is drawn at the first hour unless that
                    // hour's code is also 999, and afterwards only where the code changes.
                    int lastModel = 999;
                    for (int hour = 0; hour < 24; hour++) {
                        int usedModel = summaryTableItem.usedModel[model][hour];
                        if (usedModel != lastModel) {
                            canvas.drawText(getNameOfModel(usedModel), hour * w / 24.0f, y, paint);
                            lastModel = usedModel;
                        }
                    }
                }
            }
        } else {

            // model used for the scale
            int bestModel = 0;

            int commonEnd = summaryTableItem.getModelEnd(bestModel);
            double maxTemp = -9999;
            double minTemp = 9999;
            // The scale spans both temperature series over hours 0 to commonEnd. The values
            // are stored in tenths of a degree.
            for (int n = 0; n <= commonEnd; n++) {
                double temp1 = (double) summaryTableItem.getVal(bestModel, n) / 10.0;
                // Missing hours hold 999, which divides to 99.9, so they are kept out of the
                // scale in both series.
                if (temp1 > 99) continue;
                if (temp1 < minTemp) minTemp = temp1;
                if (temp1 > maxTemp) maxTemp = temp1;
                double temp2 = (double) summaryTableItem.getVal(1, n) / 10.0;
                if (temp2 > 99) continue;
                if (temp2 < minTemp) minTemp = temp2;
                if (temp2 > maxTemp) maxTemp = temp2;
            }
            // The curve maps minTemp to h - margin and maxTemp to margin. For example, with h =
            // 200 px, a margin of 22 px, min 10 and max 20, a value of 15 gives 178 - 15 * 156 /
            // 10... more precisely 178 - 5 * 156 / 10 = 100.
            final double verticalMargin = dipToPixels(11);
            double sy = h;
            double scaleHeight = sy - verticalMargin * 2;
            double sx = 0;
            double scaleWidth = w1;
            // This is the pixel value of a negative dip, so subtracting it below moves the
            // series-0 labels slightly down.
            float strokeW = dipToPixels(-1);
            int n;

            Path path = new Path();
            if (summaryTableItem.type == SummaryTableItem.Type.HISTOGRAMS) {
                // scan for useful data
                int startAt = 1;
                // Skips leading hours marked 999, so startAt - 1 becomes the first hour with data
                // and the curve starts there.
                while (summaryTableItem.getVal(bestModel, startAt-1) == 999) {
                    startAt++;
                }

                double temp = (double) summaryTableItem.getVal(bestModel, startAt-1) / 10.0;
                // Curves use w / 23 px per hour, so hour 23 lands on the right edge, unlike the w
                // / 24 grid used for shading, bars and the time marker.
                path.moveTo((float) (sx + scaleWidth * (startAt-1) / 23), (float) ((sy - verticalMargin) - (temp - minTemp) * (scaleHeight) / (maxTemp - minTemp)));
                int col;
                for (n = startAt; n <= commonEnd; n++) {
                    temp = (double) summaryTableItem.getVal(bestModel, n) / 10.0;
                    // Each hour's segment is stroked on its own, colored by the temperature at its
                    // end. The path is then reset and restarted at that end point so the next
                    // segment joins it.
                    col = summaryTableItem.getTemperatureColor(temp);
                    paints[n] = new Paint();
                    paints[n].setStyle(Paint.Style.STROKE);
                    paints[n].setStrokeWidth(dipToPixels(2));
                    paints[n].setColor(col);
                    float px = (float) (sx + scaleWidth * n / 23);
                    float py = (float) (sy - 2 * verticalMargin - (temp - minTemp) * (scaleHeight) / (maxTemp - minTemp) + verticalMargin);
                    path.lineTo(px, py);

                    canvas.drawPath(path, paints[n]);
                    path.reset();
                    if (n != commonEnd) path.moveTo(px, py);
                }

                // min max text
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(dipToPixels(9));
                paint.setColor(textColorDark);
                paint.setStrokeWidth(dipToPixels(lineWidths[0]));
                // Views wider than 400 dip get 11-dip labels instead of 9-dip ones.
                if (w > dipToPixels(400)) {
                    paint.setTextSize(dipToPixels(11));
                    dipToPixels(3);
                }

                int textYspos = 0;
                String previousLabel = "";
                // The last hour, commonEnd, is never labelled. At the final labelled hour, nextVal
                // falls back to the value itself.
                for (int x = startAt; x < commonEnd; x++) {
                    double val = (double) summaryTableItem.getVal(bestModel, x) / 10.0;
                    double prevVal = x > startAt ? (double) summaryTableItem.getVal(bestModel, x - 1) / 10.0 : val;
                    double nextVal = x < commonEnd - 1 ? (double) summaryTableItem.getVal(bestModel, x + 1) / 10.0 : val;
                    int textY = (int) ((sy - verticalMargin) - (val - minTemp) * scaleHeight / (maxTemp - minTemp) - verticalMargin - strokeW);
                    long val1 = Math.round(val);
                    long prevVal1 = Math.round(prevVal);
                    long nextVal1 = Math.round(nextVal);
                    // first point, or a changed value that is not part of a steady rise or fall
                    if ( (x == startAt) || (val1 != prevVal1 && !(prevVal1 < val1 && val1 < nextVal1) && !(prevVal1 > val1 && val1 > nextVal1))) {
                        int textX = (int) (sx + scaleWidth * x / 23);
                        String label = "" + Math.round(val);
                        Rect bounds = new Rect();
                        paint.getTextBounds(label, 0, label.length(), bounds);
                        int textXCentered = (int) (textX - bounds.width() / 2.0);
                        // keep the previous label position only if the value fell and the new position is higher
                        if (!(val < prevVal) || textY >= textYspos)
                            textYspos = textY;
                        // Consecutive labels with the same text are drawn once, even if other
                        // hours lie between them.
                        if (!label.equals(previousLabel)) {
                            // The baseline is moved down by the text height, so the top of the
                            // text sits near textYspos.
                            canvas.drawText(label, textXCentered, textYspos + bounds.height(), paint);
                            previousLabel = label;
                        }
                    }
                    textYspos = textY;
                }

                path.reset();

                // second series
                path.moveTo((float) (sx + scaleWidth * (startAt-1) / 23), (float) ((sy - verticalMargin) - ((double) summaryTableItem.getVal(1, startAt-1) / 10.0 - minTemp) * (scaleHeight) / (maxTemp - minTemp)));
                for (n = startAt; n <= commonEnd; n++) {
                    temp = (double) summaryTableItem.getVal(1, n) / 10.0;
                    int grey = Color.argb(0xff,0x6a,0x6a,0x6a);
                    paints[n] = new Paint();
                    paints[n].setStyle(Paint.Style.STROKE);
                    paints[n].setStrokeWidth(dipToPixels(2));
                    paints[n].setColor(grey);
                    float px = (float) (sx + scaleWidth * n / 23);
                    float py = (float) (sy - verticalMargin - (temp - minTemp) * (scaleHeight) / (maxTemp - minTemp));
                    path.lineTo(px, py);
                    canvas.drawPath(path, paints[n]);
                    path.reset();
                    if (n != commonEnd) {
                        path.moveTo(px, py);
                    }
                }

                canvas.drawPath(path, paint);

                // min max text
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(dipToPixels(9));
                paint.setColor(textColorDark);
                paint.setStrokeWidth(dipToPixels(lineWidths[0]));
                if (w > dipToPixels(400)) {
                    paint.setTextSize(dipToPixels(11));
                    dipToPixels(3);
                }


                textYspos = 0;
                previousLabel = "";
                for (int x = startAt; x < commonEnd; x++) {
                    double val = (double) summaryTableItem.getVal(1, x) / 10.0;
                    double prevVal = x > startAt ? (double) summaryTableItem.getVal(1, x - 1) / 10.0 : val;
                    double nextVal = x < commonEnd - 1 ? (double) summaryTableItem.getVal(1, x + 1) / 10.0 : val;
                    // Six pixels below the curve point, plus the text height at the baseline, so
                    // these labels sit under the grey line, while series-0 labels sit above their
                    // curve.
                    int textY = (int) ((sy - verticalMargin) - (val - minTemp) * scaleHeight / (maxTemp - minTemp) + 6);
                    long val1 = Math.round(val);
                    long prevVal1 = Math.round(prevVal);
                    long nextVal1 = Math.round(nextVal);
                    // first point, or a changed value that is not part of a steady rise or fall
                    if(x == startAt || val1 != prevVal1 && !(prevVal1 < val1 && val1 < nextVal1) && !(prevVal1 > val1 && val1 > nextVal1)) {
                        int textX = (int) (sx + scaleWidth * x / 23);
                        String label = "" + Math.round(val);
                        Rect bounds = new Rect();
                        paint.getTextBounds(label, 0, label.length(), bounds);
                        int textXCentered = (int) (textX - bounds.width() / 2.0);
                        // keep the previous label position only if the value fell and the new position is higher
                        if (!(val < prevVal) || textY >= textYspos)
                            textYspos = textY;
                        if (!label.equals(previousLabel)) {
                            canvas.drawText(label, textXCentered, textYspos + bounds.height(), paint);
                            previousLabel = label;
                        }
                    }
                    textYspos = textY;
                }

            } // if histograms

            // Values are read as percentages from 0 to 100 and mapped to y = (100 - v) * h / 100.
            // For example, 25 on a 200 px row gives y = 150.
            if (summaryTableItem.type == SummaryTableItem.Type.HISTOGRAM_PROB) {
                paint.setStyle(Paint.Style.FILL);
                // first series
                int startAt = 1;
                // The end hour of row 0 also ends rows 1 and 2, so all three areas close at the
                // same x.
                int endAt = summaryTableItem.getModelEnd(0);
                while (summaryTableItem.getVal(0, startAt-1) == 999) {
                    startAt++;
                }
                double val0 = summaryTableItem.getVal(0, startAt-1);
                double val1;
                path.reset();
                paint.setColor(Color.argb(0xff, 150, 178, 193));
                path.moveTo((float) (0 + w1 * (startAt-1) / 23.0), (float) ((100-val0) * h1 / 100));
                for (int x = startAt; x <= endAt; x++) {
                    val1 = summaryTableItem.getVal(0, x);
                    path.lineTo((float) (0 + w1 * x / 23.0), (float) (((100-val1) * h1) / 100));
                }
                // Closes the area down to the bottom one hour step past endAt and back to the
                // bottom-left corner, so the fill reaches x = 0 even when data starts later.
                path.lineTo((float) (0 + w1 * (endAt+1) / 23.0), h1);
                path.lineTo(0,h1);
                path.close();
                canvas.drawPath(path, paint);

                // second series
                startAt = 1;
                while (summaryTableItem.getVal(1, startAt-1) == 999) {
                    startAt++;
                }
                val0 = summaryTableItem.getVal(1, startAt-1);
                path.reset();
                // The three areas are drawn lighter to darker in this order, and each later one
                // covers the earlier ones where they overlap.
                paint.setColor(Color.argb(0xff, 90, 160, 200));
                path.moveTo((float) (0 + w1 * (startAt-1) / 23.0), (float) ((100-val0) * h1 / 100));
                for (int x = startAt; x <= endAt; x++) {
                    val1 = summaryTableItem.getVal(1, x);
                    path.lineTo((float) (0 + w1 * x / 23.0), (float) (((100-val1) * h1) / 100));
                }
                path.lineTo((float) (0 + w1 * (endAt+1) / 23.0), h1);
                path.lineTo(0,h1);
                path.close();
                canvas.drawPath(path, paint);

                // third series
                startAt = 1;
                while (summaryTableItem.getVal(2, startAt-1) == 999) {
                    startAt++;
                }
                val0 = summaryTableItem.getVal(2, startAt-1);
                path.reset();
                paint.setColor(Color.argb(0xff, 42, 121, 193));
                path.moveTo((float) (0 + w1 * (startAt-1) / 23.0), (float) ((100-val0) * h1 / 100));
                for (int x = startAt; x <= endAt; x++) {
                    val1 = summaryTableItem.getVal(2, x);
                    path.lineTo((float) (0 + w1 * x / 23.0), (float) (((100-val1) * h1) / 100));
                }
                path.lineTo((float) (0 + w1 * (endAt+1) / 23.0), h1);
                path.lineTo(0,h1);
                path.close();
                canvas.drawPath(path, paint);

                // mark the end of the data when the day is incomplete
                if (endAt < 23) {
                    // This is the same Paint object, so changing its style and width here also
                    // affects the time marker drawn afterwards.
                    Paint p = paint;
                    path.reset();
                    p.setColor(Color.argb(0xff, 0x6a, 0x6a, 0x6a));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(dipToPixels(1));
                    path.moveTo((float) (0 + w1 * (endAt + 1) / 23.0), 0);
                    path.lineTo((float) (0 + w1 * (endAt + 1) / 23.0), h1);
                    canvas.drawPath(path, p);
                }
            }
        }

        // draw current time!
        if (summaryTableItem.dayNum == 0) {
            Calendar cal = Calendar.getInstance();
            // Hour plus fractional minutes. For example, 14:30 gives 14.5, which on a 960 px row
            // is x = 580.
            float hDec = cal.get(Calendar.HOUR_OF_DAY) + ((float) cal.get(Calendar.MINUTE) / 60);
            float px = (float) hDec * (float) w1 / (float) 24;
            paint.setColor(Color.argb(76, 255, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dipToPixels(2));
            canvas.drawLine(px, 0, px, h1, paint);
            paint.setStyle(Paint.Style.FILL);
            int alpha = 230;
            int grey = 255;
            if (darkMode) {
                alpha = 180;
                grey = 100;
            }
            // After the red line, the elapsed part of the day is covered by a translucent wash:
            // white in light mode, and a darker, more transparent grey in dark mode.
            paint.setColor(Color.argb(alpha, grey, grey, grey));
            canvas.drawRect(0, 0, px, h1, paint);
        }

        drawCellSeparator(canvas, paint, 0, h, getWidth());
        return;
    }
}
