/*
 * Signs a user in by phone number and SMS code. getCheckCode asks the server for a code, keeps the
 * returned code in retCode and locks the button through a 60-second countdown; loginPressed
 * compares the typed code with retCode on the device, then calls register and, from its success
 * callback, login. login sets the push alias and, on ret 1, saves the user's id and phone through
 * MyApp and opens MainActivity. Back, the back button and a successful login all start
 * MainActivity and finish this screen.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
    Button getCodeBtn;
    EditText phoneTxt, checkCodeTxt;

    /**
     * Code from the last successful code request; null until then.
     */
    private String retCode;
    /**
     * Shown by loginPressed and dismissed in register's error callback or in either of login's
     * callbacks.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.activityList.add(this);
        setContentView(R.layout.activity_login);

        init();
    }

    private void init() {

        findViewById(R.id.back).setOnClickListener(this);

        phoneTxt = (EditText) findViewById(R.id.login_phone);
        checkCodeTxt = (EditText) findViewById(R.id.login_password);
        getCodeBtn = (Button) findViewById(R.id.getcode);
        getCodeBtn.setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getcode:
                getCheckCode();
                break;

            case R.id.back:
                Intent intent = new Intent(Login.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.login:
                loginPressed();
                break;

        }
    }


    private void getCheckCode() {
        if (!TextUtils.isEmpty(phoneTxt.getText())) {
            // The button is disabled and greyed before the request; resetCode restores it when the
            // countdown ends or the request fails.
            getCodeBtn.setClickable(false);
            getCodeBtn.setBackgroundColor(0xffcdcdcd);
            timer.start();

            // Uri.encode percent-encodes the trimmed phone number for the query string.
            String path = String.format(Constant.GET_PHONECODE, Uri.encode(phoneTxt.getText().toString().trim()));
            VolleyRequest.getJson(Login.this, path, "tag", new VolleyInterface() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // ret 1 stores the code; any other ret, or a reply that does not parse,
                        // shows a message and re-enables the button at once.
                        if (jsonObject.getInt("ret") == 1) {
                            JSONObject obj = jsonObject.getJSONObject("object");
                            retCode = obj.getString("code");
                        } else {
                            Toast.makeText(Login.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                            resetCode();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(Login.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                        resetCode();
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(Login.this, "连接失败,请重试！", Toast.LENGTH_LONG).

                            show();
                    resetCode();
                }
            });
        } else {
            ViewUtil.showInfoWindow(this, "提示", "请输入手机号码!", "好的");
        }
    }

    private void loginPressed() {
        if (!TextUtils.isEmpty(phoneTxt.getText()) && !TextUtils.isEmpty(checkCodeTxt.getText())) {
            // Before any code has arrived retCode is null, and equals(null) is false, so the entry
            // is reported as wrong.
            if (!checkCodeTxt.getText().toString().trim().equals(retCode)) {
                ViewUtil.showInfoWindow(this, "提示", "验证码不正确!", "好的");
            } else {
                pd = ProgressDialog.show(this, null, "正在登陆···");
                // register runs first; login is called only from its success callback, so the two
                // requests never overlap.
                register();
            }
        } else {
            ViewUtil.showInfoWindow(this, "提示", "请输入手机号码和验证码!", "好的");
        }
    }

    /**
     * Counts 60000 ms with a tick each 1000 ms; onTick gets the remaining milliseconds, so 45300
     * left shows "45s…" through integer division.
     */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long l) {
            getCodeBtn.setText((l / 1000) + "s后重新获取");
        }

        @Override
        public void onFinish() {
            resetCode();
        }
    };

    private void resetCode() {
        // Cancelling first stops a pending tick from overwriting the restored label after the
        // button is enabled again.
        timer.cancel();
        getCodeBtn.setText("获取验证码");
        getCodeBtn.setClickable(true);
        getCodeBtn.setBackgroundColor(0xfffea31f);
    }

    /**
     * Its success callback ignores the reply body and moves on to login whatever the ret value.
     */
    public void register() {
        String path = String.format(Constant.REGISTER, Uri.encode(phoneTxt.getText().toString().trim()));
        VolleyRequest.getJson(Login.this, path, "tag", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                login();
            }

            @Override
            public void onError(VolleyError error) {
                pd.dismiss();
                Toast.makeText(Login.this, "连接失败,请重试！", Toast.LENGTH_LONG).

                        show();
            }
        });
    }

    public void login() {
        String phoneStr = phoneTxt.getText().toString().trim();

        // The same alias goes both to JPush and into the login URL, e.g. phone "12345" gives
        // "Alias12345".
        String name = "Alias" + phoneStr;
        JPushInterface.setAlias(this, name, null);

        String path = String.format(Constant.LOGIN, Uri.encode(phoneStr), Uri.encode(name));
        VolleyRequest.getJson(Login.this, path, "tag", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                pd.dismiss();
                try {
                    if (jsonObject.getInt("ret") == 1) {
                        JSONObject obj = jsonObject.getJSONObject("object");
                        String id = obj.getString("id");
                        String phone = obj.getString("telephone");
                       // Stores the id and phone the server returned, not the typed number.
                       MyApp.saveUserInfo(id,phone);
                        Intent intent = new Intent(Login.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing here keeps Back on MainActivity from returning to the login
                        // form.
                        finish();
                    } else {
                        Toast.makeText(Login.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Login.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {
                pd.dismiss();
                Toast.makeText(Login.this, "连接失败,请重试！", Toast.LENGTH_LONG).

                        show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops the resend countdown, so it does not tick on after the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // pd stays null until a login attempt has started, so both checks are needed before
        // dismissing.
        if (pd != null && pd.isShowing())
            pd.dismiss();
        Intent intent = new Intent(Login.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

}
