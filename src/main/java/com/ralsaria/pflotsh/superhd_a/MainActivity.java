/*
 * Configures the inherited map screen before the parent's onCreate runs: 0 history and 66 future
 * images, an empty image type, this app's menu and a version name.
 */
package com.ralsaria.pflotsh.superhd_a;

import android.os.Bundle;

import com.ralsaria.pflotsh.library_a.MapsActivity;

public class MainActivity extends MapsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setNrOfHistoryAndFutureImages(0,66);
        setImageType("");
        setMenu("superhd");
        setVersionName("3.7.6");
        super.onCreate(savedInstanceState);
    }
}
