package com.ralsaria.pflotsh.library_a;

/** Drawable resource ids. **/

public abstract class DrawableIds {

    public static final int leftDisabledDrawable = R.drawable.arrow_left_disabled;
    public static final int leftEnabledDrawable = R.drawable.arrow_left_enabled;
    public static final int pauseIconDrawable = R.drawable.pause_icon;
    public static final int placeIcon = R.drawable.place_icon;
    public static final int playButtonBackground = R.drawable.play_button_background;
    public static final int playIconDrawable = R.drawable.play_icon;
    public static final int rain = R.drawable.rain;
    public static final int rightDisabledDrawable = R.drawable.arrow_right_disabled;
    public static final int rightEnabledDrawable = R.drawable.arrow_right_enabled;
    public static final int warning_icon = R.drawable.warning_icon;

}
