/*
 * Collects a contact name, phone, city and street address and sends them to the server as a GET
 * request, either creating a new address or updating an existing one. The title passed in the
 * launching intent picks the mode: onCreate looks up the views, then setTitle reads the title and,
 * in edit mode, fills the fields and the address id from the same intent. Saving requires all four
 * fields, builds the URL in getPath from the trimmed, URL-encoded values and shows the server's
 * info text in a dialog.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 *新增及修改地址界面
 */
public class EditAddress extends Activity implements View.OnClickListener {

    /**
     * The four inputs; saveAddress sends nothing unless every one of them is non-empty.
     */
    EditText nameTxt,phoneTxt,cityTxt,addressTxt;
    TextView titleTxt;

    /**
     * Title from the intent; it decides both the prefill in setTitle and which URL template
     * getPath uses.
     */
    private String title;
    /**
     * Server id of the address being edited; set only in edit mode and used only to build the
     * update URL.
     */
    private String aid;
    /**
     * Shown while the save request runs; both the success and the error callback dismiss it.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        MyApp.activityList.add(this);
        // init must run before setTitle, because setTitle writes into the views that init looks
        // up.
        init();
        setTitle();
    }

    private void init(){
        nameTxt=(EditText)findViewById(R.id.add_name);
        cityTxt=(EditText)findViewById(R.id.add_city);
        addressTxt=(EditText)findViewById(R.id.add_detail_address);
        phoneTxt=(EditText)findViewById(R.id.add_phone);
        titleTxt=(TextView)findViewById(R.id.add_title);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
    }

    private void setTitle(){
        title=getIntent().getStringExtra("title");
        titleTxt.setText(title);

        // Edit mode prefills every field from intent extras; the detail text is read from the key
        // "detial".
        if (title.equals("修改地址")){
            nameTxt.setText(getIntent().getStringExtra("name"));
            phoneTxt.setText(getIntent().getStringExtra("phone"));
            cityTxt.setText(getIntent().getStringExtra("city"));
            addressTxt.setText(getIntent().getStringExtra("detial"));

            aid=getIntent().getStringExtra("id");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.save:
                saveAddress();
                break;

        }
    }

    private void saveAddress(){
        if (!TextUtils.isEmpty(nameTxt.getText())&&!TextUtils.isEmpty(cityTxt.getText())
                &&!TextUtils.isEmpty(addressTxt.getText())&&!TextUtils.isEmpty(phoneTxt.getText())) {
            // The progress dialog appears before the request is queued, so each callback below
            // must dismiss it.
            pd=ProgressDialog.show(this,null,"正在保存地址···");
            VolleyRequest.getJson(EditAddress.this, getPath(), "tag", new VolleyInterface() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    pd.dismiss();
                    try {
                        // The info text is shown whatever the ret value; a reply without "info"
                        // falls into the catch and shows a data-error toast instead.
                        showDialog(jsonObject.getString("info"));
                    } catch (JSONException e) {
                        Toast.makeText(EditAddress.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    pd.dismiss();
                    Toast.makeText(EditAddress.this, "连接失败,请重试！", Toast.LENGTH_LONG).

                            show();
                }
            });
        } else {
            // With any field empty, only a notice is shown and no request is made.
            ViewUtil.showInfoWindow(this,"提示","请补全信息!","好的");
        }
    }

    private void showDialog(final String info){
        AlertDialog.Builder builder = new AlertDialog.Builder(EditAddress.this);
        builder.setTitle("提示");
        builder.setMessage(info);
        builder.setPositiveButton("好的", new DialogInterface.

                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this exact success text closes the screen; any other reply leaves the form
                // open for another try.
                if (info.equals("增加收货地址成功")){
                    finish();
                }
            }
        }).show();
    }

    private String getPath(){
        // Each field is trimmed, then URL-encoded as UTF-8 so spaces and non-ASCII text survive in
        // the query, e.g. a name "Li Lei" becomes "Li+Lei".
        String name=nameTxt.getText().toString().trim();
        String phone=phoneTxt.getText().toString().trim();
        String city=cityTxt.getText().toString().trim();
        String detial=addressTxt.getText().toString().trim();
        String path="";
        try {
            String uName= URLEncoder.encode(name,"utf-8");
            String uPhone=URLEncoder.encode(phone,"utf-8");
            String uCity=URLEncoder.encode(city,"utf-8");
            String uDetial=URLEncoder.encode(detial,"utf-8");
            // Add mode fills the template with the current user id, edit mode with the address id;
            // a title matching neither leaves path empty.
            if (title.equals("新增地址")){
                path=String.format(Constant.ADD_ADDRESS,
                        MyApp.getUid(), uName, uPhone, uCity, uDetial);
            } else if (title.equals("修改地址")){
                path=String.format(Constant.UPDATE_ADDRESS,
                        aid, uName, uPhone, uCity, uDetial);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; if this branch were reached,
            // the empty path would be returned.
            e.printStackTrace();
        }

        return path;
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen without touching the fields.
        finish();
    }
}
