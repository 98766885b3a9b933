/*
 * Settings screen whose four buttons go back, show a fixed up-to-date notice, open AboutUs, or log
 * out after confirmation. Logging out calls MyApp.logOut, starts MainActivity and finishes this
 * screen.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.utils.ViewUtil;

/**
 * 设置主页
 */
public class Settings extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        MyApp.activityList.add(this);
        findViewById(R.id.set_about).setOnClickListener(this);
        findViewById(R.id.set_update).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.set_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.set_update:
                // No check is made: the same message is always shown.
                ViewUtil.showInfoWindow(this, "提示", "当前已经是最新版本!", "好的");
                break;
            case R.id.set_about:
                Intent intent = new Intent(this, AboutUs.class);
                startActivity(intent);
                break;
            case R.id.set_logout:
                logout();
                break;
        }
    }

    /**
     * Nothing happens until the positive button is pressed; the negative button only closes the
     * dialog.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定退出登录？");
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // MyApp.logOut runs before MainActivity starts, and finish removes Settings so
                // pressing back does not return here.
                MyApp.logOut();
                Intent intent=new Intent(Settings.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
