/*
 * Shows the about screen, adds itself to MyApp.activityList, and closes when the back view is
 * tapped.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;

/**
 * 关于我们
 */
public class AboutUs extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        MyApp.activityList.add(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen; nothing in this class removes it from
                // MyApp.activityList.
                finish();
            }
        });
    }
}
