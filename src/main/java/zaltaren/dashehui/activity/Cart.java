/*
 * Shows the shared cart held in MyApp, lets the user fix a delivery address and time slot, and
 * submits the order to the server. On creation it loads the default address asynchronously and
 * fills the list and total from the cart. Another address can come back from AddressList through
 * onActivityResult. Submitting checks the address, the time and a minimum total, then getProInfo
 * fills proId and num before submitOrder formats them into the order URL. A successful order
 * clears the cart and opens PayActivity with the returned order id.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import zaltaren.dashehui.adapter.CartAdapter;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.listener.OnCartChangedListener;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;
import zaltaren.dashehui.view.MyListView;
import zaltaren.picker.picker.OptionPicker;
import zaltaren.picker.picker.WheelPicker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车界面
 */
public class Cart extends Activity implements OnCartChangedListener,View.OnClickListener{
    
    /**
     * Only one of chooseAddress and addressResult is meant to be visible; submit treats a GONE
     * addressResult as having no address yet.
     */
    View chooseAddress; //添加收货地址
    View addressResult; //收货地址信息
    TextView nameTxt;   //收货人姓名
    TextView phoneTxt;  //收货人电话
    TextView addressTxt;    //收货人地址
    TextView timeTxt;   //收货时间
    TextView totalPriceTxt; //总价
    MyListView mListView;   //商家商品
    View emptyView; //空视图
    EditText remarkTxt;

    /**
     * Set either by the default-address response or by onActivityResult, and sent as the address
     * field of the order.
     */
    private String addressId ;
    /**
     * Dash-joined product ids and amounts, built by getProInfo just before submitOrder reads them.
     */
    private String proId;   //商品ID
    private String num; //商品数
    /**
     * Assigned only in submitOrder, so it stays null until the first submit; onBackPressed checks
     * for that.
     */
    private ProgressDialog pd;  //加载框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        // Registers this screen in the app-wide activity list kept by MyApp.
        MyApp.activityList.add(this);

        init();  //初始化函数
        // Asynchronous: the address views are filled later, in the request callback, not before
        // the cart code below runs.
        getDefaultAddress(); //获取默认地址


        // The adapter is attached only for a non-empty cart; the total is shown with two decimals,
        // e.g. 45.5 becomes "¥ 45.50元".
        if(!MyApp.isEmpty()){
            CartAdapter adp = new CartAdapter(this);
            mListView.setAdapter(adp);
            totalPriceTxt.setText("¥ "+ String.format("%.2f", MyApp.getTotalPrice() )+"元");
       }else{
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 初始化函数
     */
    private void init(){
        chooseAddress = findViewById(R.id.cart_choose_address);
        addressResult = findViewById(R.id.cart_address);
        nameTxt = (TextView)findViewById(R.id.cart_default_name);
        phoneTxt = (TextView)findViewById(R.id.cart_default_phone);
        addressTxt = (TextView)findViewById(R.id.cart_default_address);
        timeTxt = (TextView)findViewById(R.id.cart_dispath_time);
        totalPriceTxt = (TextView)findViewById(R.id.cart_total_price);
        remarkTxt = (EditText)findViewById(R.id.cart_remark);
        mListView = (MyListView)findViewById(R.id.cart_merchant_list);
        emptyView = findViewById(R.id.cart_empty_view);
        // Both the filled address block and the add-address prompt open the same address picker.
        findViewById(R.id.cart_address).setOnClickListener(this);
        findViewById(R.id.cart_choose_address).setOnClickListener(this);
        findViewById(R.id.cart_time_picker).setOnClickListener(this);
        findViewById(R.id.cart_submit).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cart_choose_address:
            case R.id.cart_address:
                Intent intent = new Intent(this,AddressList.class);
                // The picker is started for a result; onActivityResult reads it without checking
                // requestCode 0.
                intent.putExtra("type",1);
                startActivityForResult(intent,0);
                break;
            case R.id.cart_time_picker:
                pickDispatchTime();
                break;
            case R.id.cart_submit:
                submit();
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * 选择配送时间
     */

    private void pickDispatchTime(){
        // Both bounds are "HH:mm" strings from MyApp; parsing the current time through the same
        // pattern puts all three on the same base day, so the comparisons below compare only the
        // time of day.
        String startTime = MyApp.startTime;
        String endTime = MyApp.endTime;
        long cur = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String curTime = sdf.format(cur);
        Date cDate = null,sDate = null,eDate = null;
        try {
            cDate = sdf.parse(curTime);
            sDate = sdf.parse(startTime);
            eDate = sdf.parse(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Slot boundaries use only the hour part; minutes of the bounds and of now are dropped.
        int startNum = Integer.parseInt(startTime.split(":")[0]);
        int endNum = Integer.parseInt(endTime.split(":")[0]);
        int curNum = Integer.parseInt(curTime.split(":")[0]);
        final ArrayList<String> options1 = new ArrayList<>();
        ArrayList<ArrayList<String>> options2 = new ArrayList<>();
        final ArrayList<String> wholeDay = new ArrayList<>();
        DecimalFormat df = new DecimalFormat("00");
        // One-hour slots from the start hour up to the end hour, e.g. start 08:30 and end 20:00
        // give 08:00-09:00 through 19:00-20:00, twelve slots.
        for(int i = startNum;i < endNum;i++){
            wholeDay.add(df.format(i)+":00-"+df.format(i+1)+":00");
        }
        // Past closing time today is not offered, so only two days are listed, each with the full
        // slot list.
        if(cDate.after(eDate)){
            options1.add("明天");
            options1.add("后天");
            options2.add(wholeDay);
            options2.add(wholeDay);
        }else if(cDate.before(sDate)){
            options1.add("今天");
            options1.add("明天");
            options1.add("后天");
            options2.add(wholeDay);
            options2.add(wholeDay);
            options2.add(wholeDay);
        }else{
            options1.add("今天");
            options1.add("明天");
            options1.add("后天");
            ArrayList<String> temp = new ArrayList<>();
            temp.add("闪电送达");
            for(int i = curNum+1;i<endNum;i++){
                temp.add(df.format(i)+":00-"+df.format(i+1)+":00");
            }
            options2.add(temp);
            options2.add(wholeDay);
            options2.add(wholeDay);
        }

        OptionPicker picker = new OptionPicker(this);
        picker.setOptions(options1,options2);
        picker.setOnWheelListener(new WheelPicker.OnWheelListener<int[]>() {
            @Override
            public void onSubmit(int[] data) {
                // data[0] picks the day and data[1] the slot inside that day's list; the label
                // joins both, e.g. "明天" plus "09:00-10:00", and submit only checks that it is
                // non-empty.
                timeTxt.setText(options1.get(data[0])+options2.get(data[0]).get(data[1]));
            }
        });
        picker.showAtBottom();
    }

    /**
     * 提交订单前判断
     */

    private void submit(){
        if(addressResult.getVisibility() == View.GONE){
            ViewUtil.showInfoWindow(this,"提示","请添加收货地址!","好的");
        }else if(TextUtils.isEmpty(timeTxt.getText())){
            ViewUtil.showInfoWindow(this,"提示","请选择收货时间!","好的");
        }else if(MyApp.getTotalPrice()<30){
            ViewUtil.showInfoWindow(this,"提示","还差"+ (30-MyApp.getTotalPrice()) + "元才可以送货哦!","好的");
        }else{
            // Order matters: submitOrder formats proId and num, which are only set here.
            getProInfo(); //获取提交订单时的商品id以及商品数量
            submitOrder();
        }
    }

    /**
     * 选择收货地址回调方法
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data 响应数据
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK updates the views, so backing out of the picker keeps the earlier address
        // and addressId.
        if(resultCode == RESULT_OK){
           chooseAddress.setVisibility(View.GONE);
            addressResult.setVisibility(View.VISIBLE);
            nameTxt.setText(data.getStringExtra("name"));
            phoneTxt.setText(data.getStringExtra("phone"));
            addressTxt.setText(data.getStringExtra("city")+data.getStringExtra("address"));
            addressId = data.getStringExtra("id");
        }
    }

    /**
     * 购物车商品数量变化时回调方法
     */

    @Override
    public void onItemAmountChanged() {
        // Called through OnCartChangedListener when an item amount changes; an emptied cart shows
        // the empty view instead of recomputing the total.
        if(!MyApp.isEmpty()) {
            totalPriceTxt.setText("¥ " + String.format("%.2f", MyApp.getTotalPrice())+"元");
        }else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拼接商品ID和数量，以"-"分隔
     */
    private void getProInfo(){
        // Ids and amounts are joined in the same order so positions match, e.g. products 12 ×2 and
        // 7 ×1 give "12-7" and "2-1"; an empty cart gives two empty strings.
        StringBuilder pid = new StringBuilder();    //商品ID
        StringBuilder amount = new StringBuilder(); //商品数量
        List<Product> list = MyApp.getItemList();
        for(int i = 0; i < list.size();i++){
            Product pro = list.get(i);
            if(i==list.size()-1){
                pid.append(pro.getId());
                amount.append(pro.getAmount());
            }else{
                pid.append(pro.getId()+"-");
                amount.append(pro.getAmount()+"-");
            }
        }
        proId = pid.toString();
        num = amount.toString();
    }

    /**
     * 获取编码后的备注信息
     * @return 编码后的备注信息
     */

    private String getRemark(){
        String enRemark = "";
        if(TextUtils.isEmpty(remarkTxt.getText()))
            enRemark = "";
        try {
            // URL-encodes the remark as UTF-8 so spaces and Chinese text fit in the query string;
            // on an encoding failure "" is returned.
            enRemark = URLEncoder.encode(remarkTxt.getText().toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return enRemark;
    }

    /**
     * 获取编码后的收货时间
     * @return 编码后的收货时间
     */
    private String getTime(){
        String enTime = "";
        try {
            // The label holds a Chinese day name and a colon, so it is URL-encoded before going
            // into the order URL.
            enTime = URLEncoder.encode(timeTxt.getText().toString(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return enTime;
    }

    /**
     * 从服务器获取默认收货地址
     */

    private void getDefaultAddress(){
        // The dialog is dismissed in every callback path, success, JSON error and network error.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "加载中···");
        String url = Constant.GET_ADDRESS_LIST;
        url = String.format(url, MyApp.getUid());
        VolleyRequest.getJson(this, url, "address", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // ret 1 means success; the entry whose is_default is "1" fills the views, the
                    // last such entry winning if several match, and with none the views are left
                    // unchanged.
                    if (jsonObject.getInt("ret") == 1) {
                        JSONArray arr = jsonObject.getJSONArray("object");
                        for(int i = 0;i <arr.length();i++){
                            JSONObject object = (JSONObject)arr.get(i);
                            if(object.getString("is_default").equals("1")){
                                addressId = object.getString("id");
                                nameTxt.setText(object.getString("receiver_name"));
                                phoneTxt.setText(object.getString("telephone"));
                                addressTxt.setText(object.getString("city")+object.getString("county") +
                                        object.getString("community")+object.getString("address"));
                            }
                        }
                    } else {
                        // A failing ret shows the add-address prompt, which makes submit ask for
                        // an address.
                        addressResult.setVisibility(View.GONE);
                        chooseAddress.setVisibility(View.VISIBLE);
                    }
                    dialog.dismiss();
                } catch (JSONException e) {
                    dialog.dismiss();
                    Toast.makeText(Cart.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(Cart.this, "连接失败,请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 提交订单，成功后跳转到支付界面
     */
    private void submitOrder(){
        // Kept in a field so onBackPressed can dismiss it while the request is pending.
        pd = ProgressDialog.show(this, null, "正在提交订单");
        String url = Constant.SUBMIT_ORDER;
        // Argument order must match the placeholders of SUBMIT_ORDER: uid, merchant id, product
        // ids, amounts, address id, encoded time, encoded remark.
        url = String.format(url,MyApp.getUid(),MyApp.getMerId(), proId, num,addressId,getTime(),getRemark());
        // The "submit" tag is what onBackPressed cancels.
        VolleyRequest.getJson(this, url, "submit", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    System.out.append("接口："+jsonObject);
                    if (jsonObject.getInt("ret") == 1) {
                        // On success the order id goes to PayActivity, the cart is cleared and
                        // this screen closes; otherwise the server's info text is shown and the
                        // cart kept.
                        String oid = jsonObject.getJSONObject("object").getString("order_id");
                        Intent intent = new Intent(Cart.this,PayActivity.class);
                        intent.putExtra("orderId",oid);
                        startActivity(intent);
                        MyApp.clear();
                        finish();
                    }else{
                        Toast.makeText(Cart.this,jsonObject.getString("info"),Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(Cart.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(Cart.this, "连接失败,请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(pd!=null){
            pd.dismiss();
        }
        // Cancelling by tag stops a pending order response from being delivered, so it cannot open
        // the payment screen after the user has left.
        MyApp.getRequestQueue().cancelAll("submit");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
