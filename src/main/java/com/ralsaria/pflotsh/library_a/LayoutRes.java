package com.ralsaria.pflotsh.library_a;

/** Layout resource ids of the map screen and the layer picker. **/

public abstract class LayoutRes {

    public static final int mainLayout = R.layout.activity_maps;
    public static final int observationItemLayout = R.layout.observation_item;
    public static final int observationSheetLayout = R.layout.observation_sheet;
    public static final int parameter_expandable_list_activity = R.layout.parameter_expandable_list_activity;
    public static final int progressDialogLayout = R.layout.progress_dialog;
    public static final int stormlistdetail_menu_item = R.layout.stormlistdetail_menu_item;

}
