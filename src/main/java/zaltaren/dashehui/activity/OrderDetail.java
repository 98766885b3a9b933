/*
 * Shows one order's status, totals, receiver, pay type and line items, and lets the user cancel,
 * pay or confirm receipt. onResume calls getDetail, which fetches the user's whole order list for
 * the merchant and passes the entry whose id matches the intent's "id" extra to getItemInfo.
 * getItemInfo fills the text views, calls setState and rebuilds the item list, which getDetail
 * then hands to the adapter. setState chooses which buttons are visible and may relabel the pay
 * button, and onClick reads that label to decide between opening PayActivity and completing the
 * order. dealOrder hides the buttons, sends the cancel or finish request and reloads the detail.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.OrderItemAdapter;
import zaltaren.dashehui.bean.OrderItem;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;
import zaltaren.dashehui.view.MyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends Activity implements View.OnClickListener {
    MyListView myListView;

    /**
     * Total price of the last matching order, kept from getItemInfo.
     */
    private Double sumPrice;
    TextView stateTxt;
    /**
     * Taken from the intent's "id" extra; used both to pick the order out of the fetched list and
     * to fill the cancel and finish request paths.
     */
    private String orderId;
    /**
     * Holds the cancel and pay buttons; only setState and dealOrder change its visibility.
     */
    View btnTab;
    private ProgressDialog pd;
    /**
     * Rebuilt from scratch by getItemInfo for each matching order; if no order matches, it keeps
     * its previous value.
     */
    private ArrayList<OrderItem> list;
    private OrderItemAdapter adapter;
    private String orderCode;
    TextView orderNumTxt;
    TextView orderTimeTxt;
    TextView dispatchTimeTxt;
    private TextView payTypeTxt;
    TextView remarkTxt;
    TextView totalPriceTxt;
    TextView nameTxt;
    TextView phoneTxt;
    TextView addressTxt;
    Button cancelBtn;
    Button payBtn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        MyApp.activityList.add(this);
        init();
        // No request is sent here: onResume runs after onCreate and calls getDetail, and that
        // request's callbacks dismiss the dialog shown below.
        orderId = getIntent().getStringExtra("id");
        adapter = new OrderItemAdapter(this);
        pd = ProgressDialog.show(this,null,"努力加载中···");


    }

    private void init() {
        stateTxt = (TextView) findViewById(R.id.order_state);
        orderNumTxt = (TextView) findViewById(R.id.order_num);
        orderTimeTxt = (TextView) findViewById(R.id.order_time);
        dispatchTimeTxt = (TextView) findViewById(R.id.order_dispatch_time);
        payTypeTxt = (TextView) findViewById(R.id.order_pay);
        remarkTxt = (TextView) findViewById(R.id.order_remark);
        totalPriceTxt = (TextView) findViewById(R.id.order_total_price);
        nameTxt = (TextView) findViewById(R.id.order_receiver);
        phoneTxt = (TextView) findViewById(R.id.order_receiver_num);
        addressTxt = (TextView) findViewById(R.id.order_address);
        cancelBtn = (Button) findViewById(R.id.order_cancle_btn);
        payBtn = (Button) findViewById(R.id.order_pay_btn);
        myListView = (MyListView) findViewById(R.id.order_item_list);
        btnTab = findViewById(R.id.order_btn);
        cancelBtn.setOnClickListener(this);
        payBtn.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.order_cancle_btn:
                // Fills orderId into the CANCEL_ORDER pattern; dealOrder sends it and reloads the
                // detail afterwards.
                String path = String.format(Constant.CANCEL_ORDER,orderId);
                dealOrder(path);
                break;
            case R.id.order_pay_btn:
                // The label decides the action: setState relabels this button only for state 2, so
                // with the layout's own label a click opens PayActivity with the order id, and
                // after relabelling it sends FINISH_ORDER instead.
                if(payBtn.getText().equals("立即付款")){
                    Intent pay = new Intent(this,PayActivity.class);
                    pay.putExtra("orderId",orderId);
                    startActivity(pay);
                }else {
                    String url = String.format(Constant.FINISH_ORDER,orderId);
                    dealOrder(url);
                }
                break;
        }
    }



    /**
     * There is no single-order request here: it fetches the whole list for MyApp's merchant id and
     * user id and keeps only the entry matching orderId. Called from onResume and again after each
     * dealOrder response.
     */
    public void getDetail(){
        String path = String.format(Constant.GET_ORDER_LIST,MyApp.getMerId(),MyApp.getUid());
        VolleyRequest.getJson(this, path, "orderDetail", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A ret of 1 means success; any other value shows the server's info text. Both
                    // branches dismiss pd, and a JSONException dismisses it with no message,
                    // leaving any fields already filled in place.
                    if (jsonObject.getInt("ret") == 1) {
                        JSONArray arr = jsonObject.getJSONArray("object");
                        //正常返回
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = (JSONObject) arr.get(i);
                            // Each entry with a matching id is passed on; if ids repeat, the last
                            // one wins, because getItemInfo overwrites the views and the list.
                            if(object.getString("id").equals(orderId)){
                                getItemInfo(object);
                            }
                        }
                        adapter.setData(list);
                        myListView.setAdapter(adapter);
                    } else {
                        //错误处理
                        Toast.makeText(OrderDetail.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } catch (JSONException e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network failure leaves the views showing whatever was loaded before.
                pd.dismiss();
                Toast.makeText(OrderDetail.this, "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Any missing key throws to getDetail's catch and stops partway. setState runs first, so the
     * buttons are already updated before later fields can fail.
     */
    private void getItemInfo(JSONObject object) throws JSONException {
        setState(object.getInt("order_status"));
        orderCode = object.getString("order_code");
        orderNumTxt.setText(orderCode);
        sumPrice = object.getDouble("total_price");
        // Two decimals, e.g. a total_price of 12.5 shows as 12.50 between the currency sign and
        // the unit.
        totalPriceTxt.setText("￥" + String.format("%.2f",sumPrice) + "元");

        Long date = object.getLong("order_time");
        // order_time is in seconds, so it is multiplied by 1000 for Date's milliseconds, e.g. 90
        // becomes 90000 ms; it is formatted in the device's default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(date* 1000L));
        orderTimeTxt.setText(time);
        // send_time is shown exactly as the server sends it, without formatting.
        String dispatchTime = object.getString("send_time");
        dispatchTimeTxt.setText(dispatchTime);
        remarkTxt.setText(object.getString("buyer_comment"));

        JSONObject address = object.getJSONObject("address");
        nameTxt.setText(address.getString("receiver_name"));
        phoneTxt.setText(address.getString("telephone"));
        addressTxt.setText(address.getString("address"));

        JSONArray itemArr = object.getJSONArray("orderItemInfo");
        list = new ArrayList<>();
        // One OrderItem per entry, built from the product id, the name inside product_info, the
        // sale price and the amount.
        for (int j = 0; j < itemArr.length(); j++) {
            JSONObject item = (JSONObject) itemArr.get(j);
            double itemPrice = item.getDouble("sale_price");
            int proId = item.getInt("product_id");
            int amount = item.getInt("amount");
            JSONObject product  = item.getJSONObject("product_info");
            String proName = product.getString("product_name");
            list.add(new OrderItem(proId,proName,itemPrice,amount));
        }

        // A pay_type of 3 shows the first label and any other value shows the second; a missing
        // payInfo or onlineInfo throws.
        int payType = object.getJSONObject("payInfo").getJSONObject("onlineInfo").getInt("pay_type");
        String payTypeName = payType == 3?"支付宝支付":"微信支付";
        payTypeTxt.setText(payTypeName);

    }

    /**
     * The buttons are hidden before sending, so they cannot be tapped again while the request
     * runs. On success the server's info text appears in a dialog; on a network error the buttons
     * stay hidden until the next getDetail, e.g. from onResume.
     */
    private void dealOrder(String path) {
        btnTab.setVisibility(View.GONE);
        // A local dialog, separate from pd, so the page's loading dialog is not touched.
        final ProgressDialog dialog = ProgressDialog.show(this,null,"正在完成订单操作···");
        VolleyRequest.getJson(this,path,"tag",new VolleyInterface(){

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    String info = jsonObject.getString("info");
                    getDetail();
                    dialog.dismiss();
                    ViewUtil.showInfoWindow(OrderDetail.this,"提示",info,"好的");
                    getDetail();
                } catch (JSONException e) {
                    // The buttons were hidden before the request; the detail shows them again.
                    dialog.dismiss();
                    Toast.makeText(OrderDetail.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    getDetail();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(OrderDetail.this, "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps order_status 0 to 4 to a status text, and any other value leaves the text unchanged.
     * State 0 shows both buttons; state 2 makes cancel INVISIBLE (it keeps its space) and relabels
     * pay; states 1, 3 and 4 show no buttons.
     */
    private void setState(int state){
        // Hidden unless the state offers an action, so a detail reloaded after paying offers none.
        btnTab.setVisibility(View.GONE);
        switch (state){
            case 0:
                stateTxt.setText("待支付");
                stateTxt.setTextColor(Color.RED);
                btnTab.setVisibility(View.VISIBLE);//完成支付，取消
                break;
            case 1:
                stateTxt.setText("等待发货");
                break;
            case 2:
                stateTxt.setText("等待收货");
                cancelBtn.setVisibility(View.INVISIBLE);
                btnTab.setVisibility(View.VISIBLE);//只有确认收货
                payBtn.setText("确认收货");
                break;
            case 3:
                stateTxt.setText("已完成");
                break;
            case 4:
                stateTxt.setText("已取消");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // pd is created in onCreate, so it is normally set here; dismissing it keeps the dialog
        // from outliving the finished activity.
        if(pd != null){
            pd.dismiss();
        }
        // Cancels only requests tagged "orderDetail", which are the ones getDetail sends.
        MyApp.getRequestQueue().cancelAll("orderDetail");
        finish();
    }

    @Override
    protected void onResume() {
        // This runs on the first show and on every return to the screen, e.g. from PayActivity, so
        // the shown status follows the server.
        super.onResume();
        getDetail();
    }
}
