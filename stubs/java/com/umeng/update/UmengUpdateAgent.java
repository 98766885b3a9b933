// Stand-in for the Umeng update SDK's UmengUpdateAgent (MainActivity's calls). There is no
// update server here, so nothing is checked or shown.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean onlyWifi) {}

    public static void update(Context ctx) {}
}
