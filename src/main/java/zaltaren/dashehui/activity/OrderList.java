/*
 * Lists the user's orders for the current merchant and supports pull-to-refresh. onCreate shows a
 * loading dialog and calls getOrderList once, and later loads come from onRefresh. Each successful
 * response becomes a fresh list of Order objects, each carrying the cover images of its items,
 * which is handed to OrderAdapter. Every callback path dismisses the dialog and stops the refresh
 * spinner, so both end whatever the outcome.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.OrderAdapter;
import zaltaren.dashehui.bean.Order;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList extends Activity implements SwipeRefreshLayout.OnRefreshListener{
    ListView mListView;
    /**
     * Created once and reused; each load replaces its data through setData.
     */
    private OrderAdapter adp ;
    /**
     * Attached to the list only after the server returns a ret other than 1.
     */
    View  emptyView ;
    private ArrayList<Order> list;
    private ProgressDialog pd;
    SwipeRefreshLayout refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        MyApp.activityList.add(this);
        init();
        refresh.setOnRefreshListener(this);
        adp = new OrderAdapter(this);
        pd = ProgressDialog.show(this,null,"努力加载中···");
        getOrderList();
    }

    private void init() {
        refresh = (SwipeRefreshLayout) findViewById(R.id.order_refresh);
        emptyView = findViewById(R.id.empty_order);
        mListView = (ListView) findViewById(R.id.order_list);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Uses the same GET_ORDER_LIST path as OrderDetail, tagged "orderList" so that onBackPressed
     * can cancel it.
     */
    public void getOrderList(){
        String path = String.format(Constant.GET_ORDER_LIST,MyApp.getMerId(),MyApp.getUid());
        VolleyRequest.getJson(this,path,"orderList",new VolleyInterface(){

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A new list for each response; the adapter's previous list is not modified.
                list = new ArrayList<Order>();
                try {
                    if(jsonObject.getInt("ret") == 1){
                        JSONArray arr = jsonObject.getJSONArray("object");
                        //正常返回
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = (JSONObject) arr.get(i);
                            String id = object.getString("id");
                            String ordertime = object.getString("order_time");
                            // order_time arrives as a string and is parsed as-is, e.g. "90" gives
                            // 90, and is passed to Order without conversion.
                            long time = Long.parseLong(ordertime);
                            int state = object.getInt("order_status");
                            String amount = object.getString("total_amount");
                            // total_price is also read as a string and parsed, e.g. "12.5" gives
                            // 12.5.
                            double price = Double.valueOf(object.getString("total_price"));
                            JSONArray array = object.getJSONArray("orderItemInfo");
                            ArrayList<String> imgs = new ArrayList<>();
                            // One cover per item, in item order; an order with no items gets an
                            // empty image list.
                            for(int j = 0; j<array.length();j++){
                                JSONObject obj = (JSONObject) array.get(j);
                                JSONObject infoObj = obj.getJSONObject("product_info");
                                String img = infoObj.getString("product_cover");
                                imgs.add(img);
                            }
                            list.add(new Order(id,amount,time,state,price,imgs));
                        }
                        // A ret of 1 with an empty array gives the adapter an empty list; the
                        // empty view is not attached in that case.
                        adp.setData(list);
                        mListView.setAdapter(adp);
                    }else{
                        // For a ret other than 1 the adapter keeps its earlier data, and the empty
                        // view shows only if that data is empty.
                        mListView.setEmptyView(emptyView);
                        Toast.makeText(OrderList.this,"暂无订单信息！",Toast.LENGTH_SHORT).show();
                    }
                    pd.dismiss();
                    refresh.setRefreshing(false);
                } catch (JSONException e) {
                    pd.dismiss();
                    refresh.setRefreshing(false);
                    Toast.makeText(OrderList.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                refresh.setRefreshing(false);
                Toast.makeText(OrderList.this,"连接失败，请重试！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRefresh() {
        getOrderList();
    }

    @Override
    public void onBackPressed() {
        if(pd != null){
            pd.dismiss();
        }
        // Stopping the spinner and cancelling "orderList" requests before finish means no callback
        // updates this screen after it closes.
        refresh.setRefreshing(false);
        MyApp.getRequestQueue().cancelAll("orderList");
        finish();
    }
}
