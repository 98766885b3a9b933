/*
 * Lists the user's coupons from the server and lets them bind a new coupon by entering its code.
 * Started with type 1 it also acts as a chooser: tapping a coupon checks its expiry and minimum
 * spend against the passed sumMoney and returns the coupon's id, title, price and code with
 * RESULT_OK. pd covers the list load and dialog covers binding; after a bind response the list is
 * fetched again. Back cancels the pending list request by its "coupon" tag.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.CouponAdapter;
import zaltaren.dashehui.bean.Coupon;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券列表界面
 */

public class CouponList extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{

    ListView mListView; //优惠券列表
    EditText couponCodeTxt; //优惠券编码
    /**
     * Set only in chooser mode; compared against each coupon's minimum price.
     */
    private double sumMoney;
    /**
     * Replaced on every successful load; onItemClick indexes it by list position, which matches
     * because the adapter gets the same list.
     */
    private ArrayList<Coupon> data;
    private CouponAdapter adapter;
    /**
     * dialog covers coupon binding, pd the list load.
     */
    private ProgressDialog dialog;
    private ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        MyApp.activityList.add(this);

        couponCodeTxt = (EditText)findViewById(R.id.coupon_code);
        mListView = (ListView)findViewById(R.id.coupon_list);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.coupon_btn).setOnClickListener(this);
        // Shown before the first load; getCouponList's callbacks dismiss it.
        pd = ProgressDialog.show(this, null, "努力加载中···");
        adapter = new CouponAdapter(this);
       getCouponList();
        // The click listener is set only in chooser mode, so in plain mode tapping a coupon does
        // nothing.
        if(getIntent().getIntExtra("type",0)==1){//如果是需要选择优惠券的
            sumMoney = getIntent().getDoubleExtra("sumMoney",0);
            mListView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.coupon_btn:
                // An empty code is rejected before any request is sent.
                if(TextUtils.isEmpty(couponCodeTxt.getText())) {
                    ViewUtil.showInfoWindow(this, "提示", "请输入优惠券编码!", "好的");
                }else{
                    bindCoupon();
                }
                break;
        }
    }

    /**
     * 绑定优惠券
     */

    private void bindCoupon(){
        dialog = ProgressDialog.show(this, "提示", "正在绑定优惠券···");
        String couponCode = couponCodeTxt.getText().toString();
        try {
            // URL-encoded as UTF-8 so the code fits in the query string; on failure the raw text
            // is used.
            couponCode = URLEncoder.encode(couponCode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = Constant.ADD_COUPON;
        // ADD_COUPON takes the code first, then the uid.
        url = String.format(url,couponCode,MyApp.getUid());
        VolleyRequest.getJson(this, url, "bindCoupon", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The server's info text is shown whatever ret is, and the input is cleared either
                // way.
                dialog.dismiss();
                try {
                    couponCodeTxt.setText("");
                    Toast.makeText(CouponList.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(CouponList.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Reloaded once the bind has answered, so a newly bound coupon is listed.
                getCouponList();
            }

            @Override
            public void onError(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(CouponList.this, "连接失败,请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 从服务器获取优惠券列表
     */
    private void getCouponList(){
        String url = Constant.GET_COUPON_LIST;
        url = String.format(url, MyApp.getUid());
        VolleyRequest.getJson(this, url, "coupon", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // ret 1 rebuilds the list; end_time is read as a number of seconds and
                    // converted in onItemClick.
                    if (jsonObject.getInt("ret") == 1) {
                        data = new ArrayList<>();
                        JSONArray arr = jsonObject.getJSONArray("object");
                        for(int i = 0;i < arr.length();i++){
                            JSONObject obj = (JSONObject)arr.get(i);
                            String title = obj.getString("title");
                            String minprice = obj.getString("minprice");
                            String price = obj.getString("price");
                            long endTime = obj.getLong("end_time");
                            String id = obj.getString("coupon_id");
                            String couponCode = obj.getString("coupon_code");
                            data.add(new Coupon(id,price,title,minprice,couponCode,endTime));
                        }
                        adapter.setData(data);
                        mListView.setAdapter(adapter);
                    } else {

                        // Any other ret only shows a toast; the previous list and data stay as
                        // they were.
                        Toast.makeText(CouponList.this,"您还未绑定优惠券！",Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(CouponList.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(CouponList.this, "连接失败,请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Coupon item = data.get(i);
        long now = System.currentTimeMillis();
        // end_time is in seconds, so it is multiplied by 1000 to compare with currentTimeMillis.
        long endTime = item.getTime()*1000L;
        // minprice arrives as a string and must parse as a number here.
        Double minPrice = Double.valueOf(item.getMinPrice());

        if(now > endTime){ //如果优惠券过期
            ViewUtil.showInfoWindow(this,"提示","该优惠券已失效!","好的");
        }else if(minPrice > sumMoney){  //如果没有达到优惠券使用条件
            ViewUtil.showInfoWindow(this,"提示","不满足该优惠券使用条件!","好的");
        }else{
            // The caller reads these four extras from the result Intent.
            Intent data = new Intent();
            data.putExtra("id",item.getId());
            data.putExtra("title",item.getTitle());
            data.putExtra("price",item.getPrice());
            data.putExtra("code",item.getCode());
            setResult(RESULT_OK,data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if(pd!=null){
            pd.dismiss();
        }
        // Only the list request tagged "coupon" is cancelled on leaving.
        MyApp.getRequestQueue().cancelAll("coupon");
        finish();
    }
}
