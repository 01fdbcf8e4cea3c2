package com.ralsaria.pflotsh.library_a;

/** Layout resource ids of the forecast screen. **/

public abstract class LayoutIds {

    public static final int activity_summary = R.layout.activity_summary;
    public static final int summary_row = R.layout.summary_row;

}
