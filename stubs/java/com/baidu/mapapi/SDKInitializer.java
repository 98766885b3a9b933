// Stand-in for the Baidu map SDK's SDKInitializer (MyApp calls initialize). It keeps the
// application context for the geocoder stand-in, which hands on to the platform Geocoder.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context appContext;

    public static void initialize(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /** The context given to initialize (used by the stand-ins). */
    public static Context getContext() {
        return appContext;
    }
}
