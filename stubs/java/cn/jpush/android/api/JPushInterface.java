// Stand-in for the JPush push SDK's JPushInterface: the calls MyApp, Splash and Login make.
// There is no push service here, so every call does nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void setDebugMode(boolean debug) {}

    public static void init(Context ctx) {}

    public static void onPause(Context ctx) {}

    public static void onResume(Context ctx) {}

    public static void setAlias(Context ctx, String alias, TagAliasCallback callback) {}
}
