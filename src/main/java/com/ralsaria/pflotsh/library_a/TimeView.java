/*
 * Draws a horizontal row of dots, one per map image slot, and lets touches select a slot. reset
 * sizes the arrays to history plus future plus one slots and spaces the dots across the current
 * width, so it needs the counts and a laid-out view. Loaders call markImageReady as images arrive;
 * only ready slots are drawn or selectable, and the delegate may refuse a selection. A second
 * finger switches to scrubbing, where horizontal position sets an alpha value instead.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeView extends View {

    /**
     * Half the touch width around each dot center; also the left inset of the first dot.
     */
    float radius;
    final float padding = 5.0f;

    float[] positions;
    public boolean[] imagesReady; // Images that have already been loaded
    /**
     * Slots marked touchable get a white fill and, with many future slots, a different mark; slots
     * that are ready but not touchable are drawn as plain grey dots.
     */
    public boolean[] touchable;

    int selectedIndex, historyCount, futureCount;
    /**
     * X where the finger left the view downward, or 0 when none is held; it damps movement while
     * the finger is below the view.
     */
    float stickyX = 0.0f;
    String logTag = "PflotshTimeView";

    /**
     * Supplies images for day marks, approves or refuses selection changes, and receives the scrub
     * alpha.
     */
    public interface TimeViewDelegate {
        MapData getPflotshImageForIndex(int index);
        boolean indexChanged(int index, boolean manualSelect);
        void setAlpha(double value);
    }
    TimeViewDelegate delegate;

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void markImageReady ( int index, boolean touchable) {
        if (imagesReady == null) return;
        // Indexes past the arrays are logged and dropped rather than thrown.
        if (imagesReady.length - 1 < index) {
            Log.e (logTag, "**** Time view problems with imagesReady-length smaller then nr received");
            return; // Should not happen gracefully
        }
        // Future slots are accepted only once the slot at historyCount is ready; slots up to
        // historyCount are always accepted.
        if (imagesReady[historyCount] || index <= historyCount) {
            if (touchable && this.touchable != null) this.touchable[index] = true;
            imagesReady[index] = true;
            invalidate();
        }
    }

    /**
     * Runs on the main thread and, through setImageCounts from MapData's metadata, on the download
     * thread, so one call must not resize the arrays while another fills them.
     */
    public synchronized void reset() {
        selectedIndex = -1; // To make sure an update on select later works
        // The extra slot sits between history and future, so 3 history and 4 future give 8 slots;
        // the minimum is 1 slot.
        int imagecount = historyCount + futureCount + 1;
        if (imagecount < 1) imagecount = 1;
        positions = new float[imagecount];
        imagesReady = new boolean[imagecount];
        touchable = new boolean[imagecount];
        // Example: height 80 and width 400 with 8 slots give radius 10 + 5 = 15, spacer (400 - 15)
        // / 8 = 48.125, first dot at 12.5 and last at 349.375.
        radius = ((float)getHeight() / 8.0f) + padding;
        float spacer = ((float)getWidth() - radius) / (float)imagecount;
        for (int i = 0; i < imagecount; i++) {
             positions[i] = radius - (padding / 2) + ((float)i * spacer);
        }
        postInvalidate();
    }

    public void setImageCounts (int history, int future) {
        this.futureCount = future;
        this.historyCount = history;
        reset();
    }

    public void select(int index) {
        selectIndex(index, false);
    }

    public void selectIndex(int index, boolean userInduced) {
        // Reselecting the current slot does nothing, so the delegate is not called twice.
        if (selectedIndex == index) return;
        if (index >= imagesReady.length) return; // Hrgh but should not happen
        if (imagesReady[index]) {
            // The selection only changes when the delegate returns true.
            if (delegate.indexChanged(index, userInduced)) {
                selectedIndex = index;
                invalidate();
            }
        }
    }

    /**
     * Tries the given slot, then each later ready slot, then wraps once to slot 0; returns the
     * slot selected, or nrOfLast when the index is out of range.
     */
    public int selectNextPossible(int nrOfLast) {
        if (selectedIndex == nrOfLast) return nrOfLast;
        try {
            if (imagesReady[nrOfLast]) {
                if (delegate.indexChanged(nrOfLast, false)) {
                    selectedIndex = nrOfLast;
                    invalidate();
                    return nrOfLast;
                }
            }
            for (int i = nrOfLast; i < imagesReady.length; i++) {
                if (imagesReady[i]) {
                    if (delegate.indexChanged(i, false)) {
                        selectedIndex = i;
                        invalidate();
                        return i;
                    }
                }
            }
            // now try from 0
            if (nrOfLast == 0) {
                Log.e(logTag, "touchNextPossible: No index found");
                return 0;
            }
            return selectNextPossible(0);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return nrOfLast; // Index not reachable (out of bounds), or index is selected already
    }

    boolean scrubbing = false;
    
    @Override
    protected void onDraw(Canvas canvas) {
        int color = Color.argb(255, 106, 106, 106);
        Paint paint = new Paint();
        paint.setColor(color); // if nothing
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5.0f);
        float dotRadius = getHeight() / 6.0f;

        int colorRed = 0;
        colorRed = Color.parseColor("#FF1515");

        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
        String lastday = "";

        if (positions != null) {
            int i = 0;
            for (float pos : positions ) {
                // A single slot draws no dots, though the selected slot may still be drawn below.
                if (imagesReady != null && imagesReady.length > 1) {
                    if (imagesReady.length > i && imagesReady[i]) {
                        MapData image = delegate.getPflotshImageForIndex(i);
                        boolean newday = false;
                        if (image != null && image.currentTime != null) {
                            long time = image.currentTime.getTimeInMillis();
                            String day = dayFormat.format(time);
                            // A slot starts a new day when its day of month differs from the
                            // previous ready slot; the first slot counts only if its hour is 00.
                            newday = !lastday.equals(day);
                            if (lastday == "" && !hourFormat.format(time).equals("00")) {
                                newday = false;
                            }
                            lastday = day;
                        }
                        if (touchable[i]) {
                            paint.setColor(Color.WHITE); // circle
                            paint.setStyle(Paint.Style.FILL);
                            // With 37 or more future slots, only day starts keep the full white
                            // dot; other touchable slots get a small outlined circle just right of
                            // their position.
                            if (futureCount < 37 || newday) {
                                canvas.drawCircle(pos, getHeight() / 2.0f, dotRadius, paint);
                            } else {
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setColor(color);
                                canvas.drawCircle(pos + ((dotRadius / 2.0f) + 5.0f), getHeight() / 2.0f, dotRadius / 15.0f, paint);

                            }
                            paint.setColor(color);
                            paint.setStyle(Paint.Style.STROKE);
                        } else {
                            paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        }
                        paint.setColor(color); // dot
                        // The grey dot is drawn for the selected slot, any ready but untouchable
                        // slot, day starts, and every slot when future slots are fewer than 37.
                        if (i == selectedIndex || !touchable[i] || futureCount < 37 || newday) {
                            canvas.drawCircle(pos, getHeight() / 2.0f, dotRadius, paint);
                        }
                    }
                }
                i += 1;
            }
            // Draw Selected
            paint.setColor(colorRed);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The selected slot is drawn red last so it covers the dot under it.
            if (selectedIndex != -1 && imagesReady[selectedIndex]) {
                canvas.drawCircle(positions[selectedIndex], getHeight() / 2.0f, dotRadius, paint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A second finger starts scrubbing; lifting it returns to slot selection.
            case MotionEvent.ACTION_POINTER_DOWN: {
                scrubbing = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                stickyX = 0.0f;
                scrubbing = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                stickyX = 0.0f;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                scrubbing = false;
                break;
            }
            default: {
                if (scrubbing) {
                    // Example: x 200 on a 400 wide view gives 0.5 + 0.2 = 0.7; results are clamped
                    // to 0.2 through 1.0.
                    double alpha = touchX / getWidth() + 0.2f;
                    if (alpha > 1.0) alpha = 1.0;
                    if (alpha < 0.2f) alpha = 0.2f;
                    delegate.setAlpha(alpha);
                } else {
                    if (positions == null) return true;
                    // If swiped away, stop working
                    if (touchY > this.getHeight()) {
                        if (stickyX == 0.0f) {
                            stickyX = touchX; // Get last value of X
                        }
                    } else {
                        stickyX = 0.0f; // Reset position before leaving area
                    }
                    if (stickyX != 0.0f) {
                        // Weighted three to one toward the held X, e.g. held 100 and finger at 200
                        // give 125.
                        touchX = (stickyX * 3.0f + touchX) / 4.0f;
                    }
                    int i = 0;
                    for (float pos : positions) {
                        // Selects the first slot whose center lies within radius of the touch X.
                        if (touchX < (pos + radius) && touchX > (pos - radius)) {
                            selectIndex(i, true);
                            return true;
                        }
                        i += 1;
                    }
                }
                break;
            }
        }

        return true;
    }

    public void setDelegate (TimeViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setNumberOfFutureImages (int futureCount) {
        this.futureCount = futureCount;
    }

    public void setNumberOfHistoryImages (int historyCount) {
        this.historyCount = historyCount;
        // Sets the selection directly, without asking the delegate or checking readiness.
        selectedIndex = historyCount;
    }

}
