/*
 * Re-exports generated R ids (two view ids and the forecast menu) as static constants.
 */
package com.ralsaria.pflotsh.library_a;

/** Resource ids. **/

public abstract class MenuIds {

    public static final int firstId = R.id.first;
    public static final int secondId = R.id.second;
    public static final int summary_menu = R.menu.summary_menu;

}
