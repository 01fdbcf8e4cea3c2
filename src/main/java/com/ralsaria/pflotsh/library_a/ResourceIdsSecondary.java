package com.ralsaria.pflotsh.library_a;

/** Resource ids. **/

public abstract class ResourceIdsSecondary {

    // Attributes/layout
    public final static int singleId = R.layout.content;
}
