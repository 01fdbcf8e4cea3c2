package com.ralsaria.pflotsh.library_a;

/** View and menu item ids of the forecast screen. **/

public abstract class ViewIds {

    public static final int action_info = R.id.action_info;
    public static final int graph_view = R.id.graph_view;
    public static final int summary_icon = R.id.summary_icon;
    public static final int summary_list = R.id.summary_list;
    public static final int warning_image = R.id.warning_image;
    public static final int warning_layout = R.id.warning_layout;
    public static final int warning_text = R.id.warning_text;

}
