package com.ralsaria.pflotsh.library_a;

/** Resource id of the settings screen (a preference XML, not a style). **/

public abstract class ThemeResources {

    public static final int appTheme = R.xml.preferences;

}
