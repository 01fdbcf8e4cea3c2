package com.ralsaria.pflotsh.library_a;

/** View ids of the map screen and the layer picker. **/

public abstract class IdRes {

    public static final int dialogCancelId = R.id.dialogCancel;
    public static final int drawerLayoutId = R.id.drawerLayout;
    public static final int favoritesButtonId = R.id.favoritesButton;
    public static final int forecastTextId = R.id.forecastText;
    public static final int forecastWarningId = R.id.forecastWarning;
    public static final int forwardButtonId = R.id.forwardButton;
    public static final int gifOkId = R.id.gifOk;
    public static final int gifTextId = R.id.gifText;
    public static final int gifViewId = R.id.gifView;
    public static final int haendliId = R.id.haendli;
    public static final int hailTextId = R.id.hailText;
    public static final int hailWarningId = R.id.hailWarning;
    public static final int infoButtonId = R.id.infoButton;
    public static final int itemBadgeId = R.id.itemBadge;
    public static final int itemIconId = R.id.itemIcon;
    public static final int itemLabelId = R.id.itemLabel;
    public static final int leftButtonId = R.id.leftButton;
    public static final int loadingSpinnerId = R.id.loadingSpinner;
    public static final int mapFragmentId = R.id.mapFragment;
    public static final int menuButtonId = R.id.menuButton;
    public static final int navigationViewId = R.id.navigationView;
    public static final int observationListId = R.id.observationList;
    public static final int overlayViewId = R.id.overlayView;
    public static final int parameter_expandable_list = R.id.parameter_expandable_list;
    public static final int playButtonId = R.id.playButton;
    public static final int rewindButtonId = R.id.rewindButton;
    public static final int rightButtonId = R.id.rightButton;
    public static final int stormViewId = R.id.stormView;
    public static final int storm_detail_list_arrow_image = R.id.storm_detail_list_arrow_image;
    public static final int storm_detail_list_parameter_divider = R.id.storm_detail_list_parameter_divider;
    public static final int storm_detail_list_parameter_image = R.id.storm_detail_list_parameter_image;
    public static final int storm_detail_list_parameter_textview = R.id.storm_detail_list_parameter_textview;
    public static final int timeGroupId = R.id.timeGroup;
    public static final int timeTextId = R.id.timeText;
    public static final int timeViewId = R.id.timeView;
    public static final int wlanTextId = R.id.wlanText;

}
