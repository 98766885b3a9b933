/*
 * Asks the server (GET_AWARD) for the address of a prize-winner page and shows that page in an
 * embedded WebView with JavaScript on. On success, getAwardPage's handler loads the returned URL,
 * and the WebChromeClient closes the progress dialog once page progress reaches 100. A non-1 ret,
 * bad JSON or a network failure closes the dialog directly and shows a toast. The WebViewClient
 * keeps link navigation inside the same WebView.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Award extends Activity implements View.OnClickListener{
    WebView webView;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award);
        MyApp.activityList.add(this);
        webView = (WebView) findViewById(R.id.web);
        findViewById(R.id.back).setOnClickListener(this);
        //获取中奖人的页面url：
        getAwardPage();

        pd = ProgressDialog.show(this,null,"努力加载中···");


        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog stays up through partial progress and closes only when the page is
                // fully loaded.
                if(newProgress == 100){
                    pd.dismiss();
                }
            }
        });
    }

    private void getAwardPage() {
        VolleyRequest.getJson(this, Constant.GET_AWARD, "award", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("ret") == 1){
                        // The page address sits at object.url in the response.
                        String url = jsonObject.getJSONObject("object").getString("url");
                        webView.loadUrl(url);
                    }else{
                        pd.dismiss();
                        // When ret is not 1, the server's own "info" message is shown.
                        Toast.makeText(Award.this,jsonObject.getString("info"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(Award.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(Award.this,"连接失败，请重试！",Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Dismisses the dialog before finishing so it is not left attached to a closing activity.
        if(pd != null){
            pd.dismiss();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // The back button finishes directly; it does not go through onBackPressed.
        if(v.getId() == R.id.back){
            finish();
        }
    }
}
