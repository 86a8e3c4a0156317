/*
 * Cordova host activity that loads launchUrl, the start page from the Cordova configuration, after
 * base setup.
 */
package com.sytalix.cloroxpool;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }

}
