/*
 * Lets the user send free-text feedback: the send button checks for text, URL-encodes it into the
 * FEEDBACK template together with the user id, and issues a GET through VolleyRequest. A reply
 * with ret 1 clears the box and thanks the user; any other reply or a connection error shows a
 * toast and keeps the text for another try.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 *用户反馈界面
 */
public class FeedBack extends Activity implements View.OnClickListener {

    /**
     * The only input; its text is sent whole, without trimming.
     */
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        MyApp.activityList.add(this);
        content=(EditText)findViewById(R.id.feedback_content);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.feedback_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.feedback_btn:
                sendFeedback();
                break;
        }
    }

    private void sendFeedback(){
        // An empty box gives a notice and no request.
        if (TextUtils.isEmpty(content.getText())) {
            ViewUtil.showInfoWindow(this,"提示","请输入反馈内容!","好的");
        } else {
            // The template takes the user id first and the encoded text second.
            String path=String.format(Constant.FEEDBACK,
                    MyApp.getUid(), getFeedbackTxt());
            VolleyRequest.getJson(FeedBack.this, path, "feedback", new VolleyInterface() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A refusal keeps the text, so the user can send it again.
                    if (jsonObject.optInt("ret") != 1) {
                        // optInt yields 0 when "ret" is missing, so such a reply also counts as a
                        // refusal; optString falls back to the generic failure text when "info" is
                        // absent.
                        Toast.makeText(FeedBack.this, jsonObject.optString("info", "反馈失败,请重试！"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    content.setText("");
                    Toast.makeText(FeedBack.this,"反馈成功,感谢您的宝贵建议!", Toast.LENGTH_LONG).show();

                }

                @Override
                public void onError(VolleyError error) {
                    // On a connection failure the text is kept as well.
                    Toast.makeText(FeedBack.this,"连接失败,请重试！", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Encodes the untrimmed text as UTF-8, e.g. "a b" becomes "a+b"; if encoding failed, an empty
     * string would be sent.
     */
    private String getFeedbackTxt(){
        String txt="";
        try {
            txt=URLEncoder.encode(content.getText().toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return txt;
    }

}
