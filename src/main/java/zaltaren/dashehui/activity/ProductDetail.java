/*
 * Shows one product's details and lets the user change its quantity in the cart that MyApp holds.
 * onCreate reads the product id, shows the cart count for it and requests the detail. The response
 * fills the views and stores pName, pPrice and stock, which addItem needs in order to insert the
 * product or cap its quantity. addItem and deleteItem change the count through MyApp and then
 * refresh the cart badge through setCartSum, and onResume re-reads the count and badge because the
 * cart can change on other screens, e.g. in Cart.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail extends Activity implements View.OnClickListener {
    TextView titleTxt;
    TextView nameTxt;
    TextView brandTxt;
    TextView originPriceTxt;
    TextView salePriceTxt;
    TextView expireTxt;
    TextView specificationTxt;
    ImageView coverImg;
    LinearLayout detailView;
    View delBtn;
    TextView amntTxt;
    View dot;
    TextView dotTxt;
    private ProgressDialog pd;
    /**
     * pPrice, pName and stock stay at their defaults until the detail response arrives, and
     * addItem relies on them.
     */
    private double pPrice;
    private int pid;
    private String pName;
    /**
     * Starts at 0, so add taps before the detail loads only show the out-of-stock toast.
     */
    private int stock;
    private View emptyStock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        MyApp.activityList.add(this);
        init();
        // Defaults to 0 when the intent has no "pid" extra.
        pid = getIntent().getIntExtra("pid",0);
        amntTxt.setText("" + MyApp.getItemNum(pid));
        getProductDetail();
        // Shown after the request is queued; it is dismissed in that request's callbacks.
        pd = ProgressDialog.show(this,null,"努力加载中···");
    }

    private void init() {
        titleTxt = (TextView) findViewById(R.id.product_title);
        nameTxt = (TextView) findViewById(R.id.product_name);
        brandTxt = (TextView) findViewById(R.id.product_brand);
        originPriceTxt = (TextView) findViewById(R.id.product_origin_price);
        originPriceTxt.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
        salePriceTxt = (TextView) findViewById(R.id.product_sale_price);
        expireTxt = (TextView) findViewById(R.id.product_expire);
        specificationTxt = (TextView)findViewById(R.id.product_specification);
        coverImg = (ImageView) findViewById(R.id.product_cover);
        detailView = (LinearLayout) findViewById(R.id.product_detail);
        // deleteItem makes it unclickable at zero, and addItem makes it clickable again.
        delBtn = findViewById(R.id.product_del);
        amntTxt = (TextView) findViewById(R.id.product_amount);
        dot = findViewById(R.id.dot);
        dotTxt = (TextView) findViewById(R.id.dot_text);
        emptyStock = findViewById(R.id.product_empty_stock);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tab_cart).setOnClickListener(this);
        findViewById(R.id.product_add).setOnClickListener(this);
        findViewById(R.id.product_del).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.tab_cart:
                // The cart opens only for a logged-in user; otherwise Login opens.
                if(MyApp.isLogin()) {
                    Intent intent = new Intent(ProductDetail.this, Cart.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this,Login.class);
                    startActivity(intent);
                }
                break;
            case R.id.product_del:
                deleteItem();
                break;
            case R.id.product_add:
                addItem();
                break;

        }
    }

    /**
     * Three cases: not yet in the cart with stock left, so insert with quantity 1; otherwise raise
     * the quantity by one if it stays within stock; otherwise warn. For example, with stock 3 and
     * 3 already in the cart, 4 exceeds 3 and the toast shows; with stock 0 both checks fail.
     */
    private void addItem() {
        int amount = MyApp.getItemNum(pid);
        if(amount == 0 && stock > 0){
            MyApp.insertItem(new Product(pid,pName,pPrice,1,stock));
            amntTxt.setText("1");
        }else if((amount+1)<=stock){
            MyApp.updateItem(pid,amount+1);
            amntTxt.setText(""+(amount+1));
        }else{
            Toast.makeText(this,"库存不足",Toast.LENGTH_LONG).show();
        }
        // Made clickable in every branch, including the toast branch.
        delBtn.setClickable(true);
        setCartSum();
    }

    private void deleteItem() {
        // Decrements first and then reads the count back, so amount is the new count: 2 shows 1,
        // while 1 becomes 0, which removes the product from the cart and disables the button.
        MyApp.updateItem(pid, MyApp.getItemNum(pid)-1);
        int amount = MyApp.getItemNum(pid);
        if (amount == 0) {
            MyApp.deleteItem(pid);
            amntTxt.setText("0");
            delBtn.setClickable(false);
        } else {
            amntTxt.setText(""+amount);
        }
        setCartSum();
    }



    private void getProductDetail(){
        // pid and MyApp's merchant id fill the GET_PRODUCT_DETAIL pattern in that order.
        String path = String.format(Constant.GET_PRODUCT_DETAIL,pid,MyApp.getMerId());
        VolleyRequest.getJson(this,path,"product",new VolleyInterface(){
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("ret") == 1){
                        //正常返回
                        JSONObject object = jsonObject.getJSONObject("object");
                        pName = object.getString("product_name");
                        titleTxt.setText(pName);
                        nameTxt.setText(pName);
                        double originPrice = object.getDouble("store_orgin_price");
                        originPriceTxt.setText("￥" + String.format("%.2f",originPrice));
                        pPrice = object.getDouble("store_sale_price");
                        // The struck-through original price is hidden when it equals the sale
                        // price, compared as exact doubles.
                        if(originPrice == pPrice){
                            originPriceTxt.setVisibility(View.INVISIBLE);
                        }
                        salePriceTxt.setText("￥" + String.format("%.2f",pPrice));
                        stock = object.getInt("store_stock");
                        // A stock below 1 shows the empty-stock view; otherwise that view is
                        // hidden.
                        if(stock<1){
                            emptyStock.setVisibility(View.VISIBLE);
                        }else{
                            emptyStock.setVisibility(View.GONE);
                        }
                        String brand = object.getString("brand");
                        brandTxt.setText("品牌: " + brand);
                        String specification = object.getString("product_specification");
                        specificationTxt.setText("产品规格: " + specification);
                        String expire = object.getString("expire");
                        expireTxt.setText("保质天数: " + expire);
                        JSONObject coverObj = object.getJSONObject("product_cover");
                        String cover = coverObj.getString("filename");
                        Picasso.with(ProductDetail.this).load(cover).into(coverImg);

                        //product_images
                        JSONArray arr = object.getJSONArray("product_images");
                        // Each image gets a new full-width ImageView appended under detailView in
                        // array order; only onCreate triggers this request, so images are added
                        // once.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            String src = item.getString("filename");
                            ImageView view = getImageView();
                            Picasso.with(ProductDetail.this).load(src).into(view);
                            detailView.addView(view);
                        }
                    }else{
                        // For a ret other than 1 the views keep their layout defaults and stock
                        // stays 0.
                        Toast.makeText(ProductDetail.this,jsonObject.getString("info"),Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(ProductDetail.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(ProductDetail.this, "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides the badge dot and its text when the cart is empty; otherwise shows MyApp.getTotalNum()
     * on it.
     */
    private void setCartSum(){
        if(MyApp.isEmpty()){
            dot.setVisibility(View.INVISIBLE);
            dotTxt.setVisibility(View.INVISIBLE);
        }else{
            dot.setVisibility(View.VISIBLE);
            dotTxt.setVisibility(View.VISIBLE);
            dotTxt.setText(""+ MyApp.getTotalNum());
        }
    }

    /**
     * Full width and wrapped height; with adjustViewBounds the height follows the loaded image's
     * aspect ratio, and FIT_XY fills the resulting bounds.
     */
    private ImageView getImageView() {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart may have changed on another screen, so the badge and this product's count are
        // read again.
        setCartSum();
        amntTxt.setText("" + MyApp.getItemNum(pid));
    }



    @Override
    public void onBackPressed() {
        if(pd != null){
            pd.dismiss();
        }
        // Cancels only requests tagged "product", which is the tag getProductDetail uses.
        MyApp.getRequestQueue().cancelAll("product");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
