/*
 * Lists the products of one banner topic in a grid, with a cover image, pull-to-refresh and a cart
 * badge. The "type" extra chooses the source: -2 and -3 fetch promotion or exchange goods from
 * HOT_SALE, whose response carries both the cover and the goods, while any other type fetches from
 * GET_SPECIAL_PRO, takes the cover from the "img" extra and the title from the response's info.
 * getData sends the request and parseJson fills the adapter, then clears the dialog and the
 * spinner. setCartSum redraws the badge on resume, on the OnCartChangedListener callback and on
 * each CART_CHANGE broadcast. The receiver registered in onCreate is unregistered in onDestroy.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.HotSaleAdapter;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.listener.OnCartChangedListener;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.view.MyGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerActivity extends Activity implements OnCartChangedListener, SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
    ImageView cover;
    View dot;
    TextView dotTxt;
    MyGridView listView;
    SwipeRefreshLayout refresh;
    TextView topicTxt;
    private ArrayList<Product> data;
    private HotSaleAdapter adp;
    /**
     * url is built once in onCreate and reused by every refresh.
     */
    private String url,coverImg;
    private int type;
    private ProgressDialog pd;
    private View emptyView;
    private View bannerView;
    private MyReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        MyApp.activityList.add(this);

        initViews();

        //注册广播监听购物车变化
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("zaltaren.dashehui.broadcast.CART_CHANGE");
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver,filter);

        // A missing extra gives 0, which takes the special-topic branch.
        type = getIntent().getIntExtra("type",0);

        if(type == -2 || type == -3 ){//如果类型是促销或者兑换时
            // The format takes the merchant id and the type, e.g. -2 for promotion goods.
            url = String.format(Constant.HOT_SALE,MyApp.getMerId(),type);
            String topic = type == -2 ? "促销商品" : "兑换商品";
            topicTxt.setText(topic);
        }else{
            coverImg = getIntent().getStringExtra("img");
            url = String.format(Constant.GET_SPECIAL_PRO,MyApp.getMerId(),type);
            // For special topics the cover is shown at once; for -2 and -3 it arrives later in
            // parseJson.
            Picasso.with(this).load(coverImg).into(cover);
        }

        getData();
    }

    private void initViews() {
        emptyView = findViewById(R.id.banner_empty);
        bannerView = findViewById(R.id.banner_view);
        cover = (ImageView) findViewById(R.id.banner_cover);
        cover.setFocusable(true);
        cover.setFocusableInTouchMode(true);
        cover.requestFocus();
        cover.hasFocus();
        dot = findViewById(R.id.dot);
        dotTxt = (TextView) findViewById(R.id.dot_text);
        topicTxt = (TextView) findViewById(R.id.banner_topic);
        listView = (MyGridView) findViewById(R.id.banner_list);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tab_cart).setOnClickListener(this);

        // The adapter is always built with -2, whatever the topic type.
        adp = new HotSaleAdapter(this,-2);

        pd = ProgressDialog.show(this,null,"努力加载中···");

        refresh.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.tab_cart:
                // Guests are sent to Login instead of the cart.
                if(MyApp.isLogin()){
                    Intent intent = new Intent(BannerActivity.this,Cart.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(BannerActivity.this,Login.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 购物车不为空的时候显示图标
     */
    private void setCartSum(){
        // The badge dot and count are hidden while the cart is empty.
        if(MyApp.isEmpty()){
            dot.setVisibility(View.INVISIBLE);
            dotTxt.setVisibility(View.INVISIBLE);
        }else{
            dot.setVisibility(View.VISIBLE);
            dotTxt.setVisibility(View.VISIBLE);
            // Concatenating with "" passes a string; TextView.setText(int) would treat the count
            // as a resource id.
            dotTxt.setText(""+MyApp.getTotalNum());
        }
    }

    //接口回调监听
    @Override
    public void onItemAmountChanged() {
        setCartSum();
    }

    private void getData() {
        VolleyRequest.getJson(this, url, "banner", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // parseJson also clears the dialog and the spinner on this path.
                parseJson(jsonObject);
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                refresh.setRefreshing(false);
                Toast.makeText(BannerActivity.this,"连接失败，请重试！",Toast.LENGTH_LONG).show();
            }
        });
    }

    private void parseJson(JSONObject jsonObject) {
        try {
            if(jsonObject.getInt("ret") == 1){
                data = new ArrayList<>();
                JSONArray arr;
                // Hot-sale responses nest the goods under object.goodslist and bring their own
                // cover image.
                if(type == -2 || type == -3 ){
                    JSONObject obj = jsonObject.getJSONObject("object");
                    coverImg = obj.getString("img");
                    Picasso.with(this).load(coverImg).into(cover);
                    arr = obj.getJSONArray("goodslist");
                }else{
                    // info is split on "-" and the second piece is the title, e.g. "a-b-c" gives
                    // "b".
                    String[] split = jsonObject.getString("info").split("-");
                    topicTxt.setText(split[1]);
                    arr = jsonObject.getJSONArray("object");
                }

                for(int i = 0; i < arr.length(); i++){
                    JSONObject object = (JSONObject)arr.get(i);
                    int id = object.getInt("id");
                    String productName = object.getString("product_name");
                    String specification = object.getString("product_specification");
                    double originPrice = object.getDouble("store_orgin_price");
                    double price = object.getDouble("store_sale_price");
                    int stock = object.getInt("store_stock");
                    // The image name comes from the nested product_cover object.
                    JSONObject cover = object.getJSONObject("product_cover");
                    String image = cover.getString("filename");
                    Product p = new Product(id,image,productName,specification,price,originPrice,stock);
                    data.add(p);
                }
                adp.setData(data);
                listView.setAdapter(adp);
                // bannerView is hidden after any response that parses, whether or not it had data.
                bannerView.setVisibility(View.GONE);
            }else{
                Toast.makeText(BannerActivity.this,"暂无数据！",Toast.LENGTH_LONG).show();
                bannerView.setVisibility(View.GONE);
            }
            // Runs for both ret outcomes; the catch repeats it for malformed JSON.
            refresh.setRefreshing(false);
            pd.dismiss();
        } catch (JSONException e) {
            refresh.setRefreshing(false);
            pd.dismiss();
            Toast.makeText(BannerActivity.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if(pd != null){
            pd.cancel();
            pd.dismiss();
        }
        refresh.setRefreshing(false);
        // Cancels only requests tagged "banner".
        MyApp.getRequestQueue().cancelAll("banner");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart may have changed on another screen, so the badge is recounted each time this
        // screen returns.
        setCartSum();
    }

    @Override
    public void onRefresh() {
        getData();
    }

    /**
     * An inner class so it can call setCartSum; the broadcast's contents are ignored.
     */
    class MyReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            setCartSum();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }
}
