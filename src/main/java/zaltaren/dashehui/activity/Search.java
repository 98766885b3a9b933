/*
 * Shows product search results for the current merchant. The search button first checks that the
 * key field is not empty. getSearchResult then shows a progress dialog, URL-encodes the trimmed
 * key through getKey and requests JSON under the tag "search". On success the response array is
 * parsed into Product objects and handed to a BannerAdapter bound to the list; a failure or bad
 * data shows a toast instead. onBackPressed clears both the progress dialog and the tagged request
 * before finishing.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.BannerAdapter;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.listener.OnCartChangedListener;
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
 * 搜索结果页
 */
public class Search extends Activity implements OnCartChangedListener, View.OnClickListener {

    EditText searchKey;
    ListView searchResult;
    ImageView noResult;
    /**
     * Replaced by each search; every callback path dismisses it, and onBackPressed dismisses
     * whichever dialog was shown last.
     */
    private ProgressDialog pd;
    private ArrayList<Product> data;
    private BannerAdapter adp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        MyApp.activityList.add(this);
        // init only looks up views and wires clicks, so the adapter can be created after it; the
        // adapter is attached to the list only once a search succeeds.
        init();
        adp=new BannerAdapter(this);
    }

    private void init() {
        searchKey = (EditText) findViewById(R.id.search_key);
        searchResult = (ListView) findViewById(R.id.search_result);
        noResult = (ImageView) findViewById(R.id.search_no_result);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.search_btn:
                if(TextUtils.isEmpty(searchKey.getText())){
                    ViewUtil.showInfoWindow(this,"提示","请输入搜索关键词","好的");
                }else{
                    getSearchResult();
                }
                break;
        }
    }

    private void getSearchResult() {
        pd=ProgressDialog.show(this,null,"正在搜索···");
        // Both values go into the query string, and the key is already encoded by getKey, so a key
        // typed as "a b" is sent as "a+b".
        String url= String.format("http://203.0.113.1/index.php/Api/Merchants/searchProductInfo?mer_id=%s&product_name=%s", MyApp.getMerId(),getKey());
        // The "search" tag is what onBackPressed cancels.
        VolleyRequest.getJson(this, url, "search", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("ret")==1) {
                        // A fresh list is built per response, so results from an earlier search
                        // are not mixed in.
                        data=new ArrayList<Product>();
                        JSONArray arr=jsonObject.getJSONArray("object");
                        for(int i=0;i<arr.length();i++){
                            JSONObject object= (JSONObject) arr.get(i);
                            int id=object.getInt("id");
                            String productName=object.getString("product_name");
                            String specification=object.getString("product_specification");
                            double originPrice=object.getDouble("store_orgin_price");
                            double price=object.getDouble("store_sale_price");
                            String image=object.getJSONObject("product_cover").getString("filename");
                            data.add(new Product(id,image,productName,specification,price,originPrice));
                        }
                        // The adapter is set only after the whole array has parsed; if any field
                        // is missing, a JSONException skips this and the list keeps its previous
                        // contents.
                        adp.setData(data);
                        searchResult.setAdapter(adp);
                        noResult.setVisibility(View.GONE);
                    }else{
                        noResult.setVisibility(View.VISIBLE);
                        Toast.makeText(Search.this,"暂无数据！",Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(Search.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(Search.this,"连接失败，请重试！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getKey() {
        // Trimmed before encoding so surrounding spaces are not sent.
        String str=searchKey.getText().toString().trim();
        String key = "";
        try {
            key = URLEncoder.encode(str,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return key;
    }

    @Override
    public void onItemAmountChanged() {
    }

    @Override
    public void onBackPressed() {
        // pd is null until the first search has started.
        if(pd!=null){
            pd.dismiss();
        }
        // Cancelling by tag stops a pending search from delivering its callback to a finished
        // activity.
        MyApp.getRequestQueue().cancelAll("search");
        finish();
    }
}
