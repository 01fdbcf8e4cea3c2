/*
 * Re-exports two generated R.id values as static constants.
 */
package com.ralsaria.pflotsh.library_a;

/** Resource ids. **/

public abstract class MenuIds {

    public static final int firstId = R.id.first;
    public static final int secondId = R.id.second;

}
