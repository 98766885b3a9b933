// Stand-in for the Umeng share SDK's share controller, as PersonalFrag uses it: openShare opens
// the platform share chooser with the content as plain text.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

public class UMSocialService {
    private String content;

    public void setShareContent(String content) {
        this.content = content;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(send, "分享到"));
    }
}
