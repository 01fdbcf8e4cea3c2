package com.ralsaria.pflotsh.library_a;

/** Resource ids. **/

public abstract class ResourceIdsSecondary {

    // Raw map style JSON
    public final static int singleId = R.raw.map_style;
}
