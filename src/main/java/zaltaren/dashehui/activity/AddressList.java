/*
 * Shows the user's saved delivery addresses in a pull-to-refresh list, where the user can pick
 * one, add a new one, or jump to the main screen. Each load goes through getAddress, which is
 * triggered by onResume, by a swipe refresh and by the refreshAddress listener callback. A
 * successful load rebuilds list, hands it to the shared adapter, then runs setDefaultAddress,
 * which asks the server to make the first entry the default when no entry is flagged "1". The
 * progress dialog and the refresh spinner are cleared on success, on a parse error and on a
 * network error. The "type" extra read in onCreate decides whether the locate header is shown and
 * is passed on to the adapter.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.AddressAdapter;
import zaltaren.dashehui.bean.Address;
import zaltaren.dashehui.listener.OnAddressChangedListener;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressList extends Activity implements SwipeRefreshLayout.OnRefreshListener, OnAddressChangedListener,View.OnClickListener{
    SwipeRefreshLayout refresh;
    ListView lv;
    View emptyView;
    View headView;
    View newAddress;
    private ProgressDialog pd;
    private AddressAdapter adapter;
    /**
     * Rebuilt on every successful load; setDefaultAddress reads it, so it stays null until the
     * first response arrives.
     */
    private ArrayList<Address> list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        // Registered in the shared MyApp.activityList, as the other activities here also do.
        MyApp.activityList.add(this);
        newAddress = findViewById(R.id.add_address);
        emptyView = findViewById(R.id.empty_address);
        refresh = (SwipeRefreshLayout) findViewById(R.id.addRefresh);
        lv = (ListView) findViewById(R.id.address_list);
        headView = findViewById(R.id.address_located);

        newAddress.setOnClickListener(this);
        headView.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        // The dialog stays up until the first getAddress, started from onResume, reports success
        // or failure.
        pd = ProgressDialog.show(this, null, "努力加载中···");

        refresh.setOnRefreshListener(this);
        // Without the extra, type is 0, and only type 0 shows the locate header and hides the add
        // button for guests.
        int type = getIntent().getIntExtra("type", 0);
        if(type == 0){
            headView.setVisibility(View.VISIBLE);
            //游客不能增加地址
            if(!MyApp.isLogin()){
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                newAddress.setVisibility(View.INVISIBLE);
            }
        }
        // Built in onCreate, before onResume's first getAddress, so the response handler always
        // has an adapter to fill.
        adapter = new AddressAdapter(this,type);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.add_address:
                Intent intent = new Intent(this,EditAddress.class);
                intent.putExtra("title","新增地址");
                startActivity(intent);
                break;
            // Choosing the located header opens MainActivity and closes this list instead of
            // returning a result.
            case R.id.address_located:
                Intent result = new Intent(this,MainActivity.class);
                startActivity(result);
                finish();
            default:
                break;
        }
    }

    /**
     * 获取该用户所有的地址
     */
    public void getAddress(){
        // The uid fills the GET_ADDRESS_LIST format, and the "address" tag lets onBackPressed
        // cancel this request.
        String url = String.format(Constant.GET_ADDRESS_LIST,MyApp.getUid());
        VolleyRequest.getJson(this, url, "address", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A fresh list per response, so a refresh replaces the old entries instead of
                // appending to them.
                list = new ArrayList<>();
                    try {
                        // Only ret 1 fills the list; any other value detaches the adapter so
                        // emptyView is shown.
                        if(jsonObject.getInt("ret") == 1){
                            JSONArray arr = jsonObject.getJSONArray("object");
                            for(int i = 0; i < arr.length(); i++){
                                JSONObject object = (JSONObject)arr.get(i);
                                String id = object.getString("id");
                                String receiver_name = object.getString("receiver_name");
                                String telephone = object.getString("telephone");
                                String province = object.getString("province");
                                String city = object.getString("city");
                                String county = object.getString("county");
                                String community = object.getString("community");
                                String address = object.getString("address");
                                // Kept as a string; setDefaultAddress compares it with "1".
                                String isDefault = object.getString("is_default");
                                list.add(new Address(id,receiver_name,telephone,province,city,
                                        county,community,address,isDefault));
                            }
                            //数据加载成功,加载适配器
                            adapter.setData(list);
                            lv.setAdapter(adapter);
                            // Runs after the adapter is attached, so the list is visible while the
                            // default-address request is still pending.
                            setDefaultAddress();
                        }else{
                            //如果没有获取到地址则显示空的界面
                            lv.setAdapter(null);
                            lv.setEmptyView(emptyView);
                        }
                        pd.dismiss();
                        refresh.setRefreshing(false);
                    } catch (JSONException e) {
                        pd.dismiss();
                        refresh.setRefreshing(false);
                        Toast.makeText(AddressList.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                refresh.setRefreshing(false);
                Toast.makeText(AddressList.this,"连接失败,请重试！",Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * 设置默认地址
     */
    private void setDefaultAddress() {
        boolean hasDefault = false;
        // Stops at the first "1"; for flags "0","1","0" the loop ends on the second entry with
        // hasDefault true.
        for(Address a :list){
            if(a.getIsDefault().equals("1")){
                hasDefault = true;
                break;
            }else{
                hasDefault = false;
            }
        }
        //如果没有默认地址则选取第一条为默认地址
        if(!hasDefault && !list.isEmpty()){
            String url = String.format(
                    Constant.DEFAULT_ADDRESS,
                    list.get(0).getId(),MyApp.getUid());

            VolleyRequest.getJson(this, url, "defaultAddress", new VolleyInterface() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    //返回修改结果，无需处理
                }

                @Override
                public void onError(VolleyError volleyError) {

                }
            });

        }
    }

    @Override
    public void onRefresh() {
        getAddress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAddress();
    }

    /**
     * 当默认地址变化的时候，刷新该界面
     */
    @Override
    public void refreshAddress() {
        getAddress();
    }

    /**
     * 选定地址后，处理地址
     */
    @Override
    public void setAddressResult(Intent intent) {
        //返回选定的地址并结束当前界面
        setResult(Activity.RESULT_OK,intent);
        // The caller receives RESULT_OK together with the intent passed in here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Guards against a back press arriving before the dialog was created.
        if(pd != null){
            pd.dismiss();
        }
        refresh.setRefreshing(false);
        // Cancels only requests tagged "address".
        MyApp.getRequestQueue().cancelAll("address");
        finish();
    }
}
