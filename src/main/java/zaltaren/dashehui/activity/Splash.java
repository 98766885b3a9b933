/*
 * Shows the splash layout for two seconds, then opens GuidePage on the first entry or MainActivity
 * otherwise, and finishes itself. The countdown starts in onCreate and is cancelled in onDestroy,
 * and JPush is told about each pause and resume.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import cn.jpush.android.api.JPushInterface;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;

public class Splash extends Activity {

    /**
     * Runs 2000 ms in total with 1000 ms ticks; the ticks do nothing and only onFinish acts.
     */
    private CountDownTimer timer = new CountDownTimer(2000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // 首次进入跳转到引导页，否则跳转到主页面
            if (MyApp.isFirstEnter(Splash.this, Splash.this.getClass().getName())) {
                startActivity(new Intent(Splash.this, GuidePage.class));
            } else {
                startActivity(new Intent(Splash.this, MainActivity.class));
            }
            finish();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.activityList.add(this);
        setContentView(R.layout.activity_splash);
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // Leaving before the countdown ends opens nothing.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }
}
