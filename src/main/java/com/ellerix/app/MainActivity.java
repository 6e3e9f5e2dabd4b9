package com.ellerix.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova host activity: loads config.xml, which registers the plugins, and opens the start page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // launchUrl is set only once super.onCreate has read config.xml, so this call must come
        // after it.
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
