/*
 * Main screen: on launch it locates the device with the Baidu location SDK, stores the coordinates
 * in MyApp, asks the server for the merchant serving them and then shows the home fragment. Bottom
 * tabs swap the home, market and personal fragments inside one container, and the cart and
 * personal tabs need a logged-in user. An address picked in AddressList is geocoded into new
 * coordinates instead. failedStep, set by the locating timeout or a failed merchant load, decides
 * what the retry view does, and a cart-change broadcast keeps the badge count current.
 */
package zaltaren.dashehui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.umeng.update.UmengUpdateAgent;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.PopAdapter;
import zaltaren.dashehui.fragment.HomeFrag;
import zaltaren.dashehui.fragment.MarketFrag;
import zaltaren.dashehui.fragment.PersonalFrag;
import zaltaren.dashehui.listener.ToMarketListener;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.ConfigUtils;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class MainActivity extends Activity implements
        OnGetGeoCoderResultListener, ToMarketListener, View.OnClickListener,
        BDLocationListener {
    private PopupWindow popupWindow;
    private ListView popList;
    private ArrayList<String> poiData;
    private ImageView tabHome, tabMarket, tabMe, emptyImg;
    private GeoCoder geoCoder;
    private LocationClient client;
    /**
     * Created only by getLocation, so it stays null until a locating attempt starts; the merchant
     * callbacks check for null before dismissing it.
     */
    private ProgressDialog pd;
    private MyReceiver receiver;
    private View dot, netFailed, head, tryAgain;
    private TextView locationTxt, dotTxt;
    private String TAG = getClass().getName();
    /**
     * These three instances are kept and reused by tab switches, while the merchant and geocode
     * paths each build a fresh HomeFrag.
     */
    private HomeFrag homeFrag;
    private MarketFrag marketFrag;
    private PersonalFrag personalFrag;
    private LinearLayout bodyFrag;
    // What "try again" retries: 1 = locating timed out, 0 = merchant request failed
    private int failedStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        MyApp.activityList.add(this);
        initView();
        createPopupWindow();
        // Registered here and unregistered in onDestroy, so the badge listens for cart changes
        // over the whole life of the activity, paused or not.
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("zaltaren.dashehui.broadcast.CART_CHANGE");
        registerReceiver(receiver, filter);
        // Both must exist before checkConfig, because checkConfig may call getLocation, which uses
        // client at once.
        geoCoder = GeoCoder.newInstance();
        client = new LocationClient(getApplicationContext());
        checkConfig();
    }

    @SuppressWarnings("all")
    private void initView() {
        dot = findViewById(R.id.dot);
        dotTxt = (TextView) findViewById(R.id.dot_text);
        locationTxt = (TextView) findViewById(R.id.home_location);
        locationTxt.setOnClickListener(this);
        head = findViewById(R.id.main_head);
        bodyFrag = (LinearLayout) findViewById(R.id.frag_body);
        findViewById(R.id.search_btn).setOnClickListener(this);
        findViewById(R.id.tab_cart).setOnClickListener(this);
        findViewById(R.id.choose_location).setOnClickListener(this);
        tryAgain = findViewById(R.id.try_again);
        tryAgain.setOnClickListener(this);
        emptyImg = (ImageView) findViewById(R.id.empty_img);
        netFailed = findViewById(R.id.net_failed);
        tabHome = (ImageView) findViewById(R.id.tab_home);
        tabMarket = (ImageView) findViewById(R.id.tab_market);
        tabMe = (ImageView) findViewById(R.id.tab_personal);
        tabHome.setOnClickListener(MainActivity.this);
        tabMarket.setOnClickListener(MainActivity.this);
        tabMe.setOnClickListener(MainActivity.this);
        homeFrag = new HomeFrag();
        marketFrag = new MarketFrag();
        personalFrag = new PersonalFrag();
    }

    /**
     * The GPS and network checks are independent. With GPS off nothing is located or loaded at
     * start, and only the retry view or an address choice starts a merchant or home load.
     */
    private void checkConfig() {
        if (ConfigUtils.isGpsEnabled(this)) {
            getLocation();
        } else {
            Toast.makeText(this, "GPS不可用！", Toast.LENGTH_LONG).show();
        }

        if (!ConfigUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用！", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Without a login, both this and the personal tab open Login and finish this activity,
            // so coming back means a new MainActivity and a new locating run.
            case R.id.tab_cart:
                if (MyApp.isLogin()) {
                    intent = new Intent(MainActivity.this, Cart.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.home_location:
            // Both views open the address list with request code 0; the chosen city and address
            // come back through onActivityResult.
            case R.id.choose_location:
                intent = new Intent(MainActivity.this, AddressList.class).putExtra("type", 0);
                startActivityForResult(intent, 0);
                break;
            case R.id.search_btn:
                intent = new Intent(MainActivity.this, Search.class);
                startActivity(intent);
                break;
            case R.id.try_again:
                // Restores the tab listeners that onError removed, so the tabs work again before
                // the retry runs.
                tabHome.setOnClickListener(MainActivity.this);
                tabMarket.setOnClickListener(MainActivity.this);
                tabMe.setOnClickListener(MainActivity.this);
                // failedStep names the step that failed: 1 is set by the locating timeout, 0 by
                // a failed or offline merchant load.
                if (failedStep == 1)
                    getLocation();
                else
                    getMer();
                break;
            case R.id.tab_home:
                setTab(tabHome, R.mipmap.home_selected);
                head.setVisibility(View.VISIBLE);
                // Only the home tab checks the network; with none it empties the container, shows
                // the failure view and sets failedStep to 0, so retry runs getMer.
                if (ConfigUtils.isNetworkAvailable(this)) {
                    toFrag(homeFrag);
                } else {
                    bodyFrag.removeAllViews();
                    netFailed.setVisibility(View.VISIBLE);
                    failedStep = 0;
                }
                break;
            case R.id.tab_market:
                setTab(tabMarket, R.mipmap.market_selected);
                head.setVisibility(View.VISIBLE);
                // The market tab switches without a network check.
                toFrag(marketFrag);
                break;
            case R.id.tab_personal:
                if (MyApp.isLogin()) {
                    // The head bar is hidden only for the personal page; the other tabs set it
                    // visible again.
                    head.setVisibility(View.GONE);
                    setTab(tabMe, R.mipmap.personal_selected);
                    toFrag(personalFrag);
                } else {
                    intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a cancelable progress dialog, configures and starts the client, then starts the
     * 15-second timer. A fix reaches onReceiveLocation, which cancels the timer; no fix in time
     * lets the timer's onFinish show the failure view. Cancelling the dialog does not stop the
     * client or the timer.
     */
    private void getLocation() {
        pd = ProgressDialog.show(this, null, "正在定位···");
        pd.setCancelable(true);
        LocationClientOption option = new LocationClientOption();
        // Asks for Baidu's bd09ll coordinates plus an address, a place description and nearby
        // POIs, in high-accuracy mode with simulated GPS refused.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setEnableSimulateGps(false);
        option.setIsNeedLocationPoiList(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        client.setLocOption(option);
        client.registerLocationListener(this);
        client.start();
        timer.start();
    }

    /**
     * 15-second locating timeout. Ticks are ignored; only onFinish matters, and it sets failedStep
     * to 1 so "try again" re-runs locating instead of the merchant request.
     */
    private CountDownTimer timer = new CountDownTimer(15 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // pd is always set here, since the timer is only started by getLocation right after pd
            // is created.
            pd.dismiss();
            Toast.makeText(MainActivity.this, "定位失败，请重试!", Toast.LENGTH_LONG).show();
            netFailed.setVisibility(View.VISIBLE);
            failedStep = 1;
        }
    };

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Cancelled first so the timeout cannot report a failure after a fix has arrived.
        timer.cancel();
        Log.e(TAG, "location:" + bdLocation.getAddrStr());
        String describe = bdLocation.getLocationDescribe();
        // The first character and everything from "附近" on are dropped, so "在天安门附近" gives
        // "天安门". A description without a place before "附近" is shown as it is, and none as "".
        String locationStr = describe == null ? "" : describe.indexOf("附近") > 0
                ? describe.substring(1, describe.indexOf("附近")) : describe;
        Log.e(TAG, "location:" + locationStr);
        // Coordinates go to MyApp before getMer, which reads them back from MyApp.getLocation to
        // build its URL.
        MyApp.setLocation(bdLocation.getLatitude(), bdLocation.getLongitude());
        locationTxt.setText("配送至：" + locationStr);
        getMer();
    }

    /**
     * The label shows the chosen city and address at once, before geocoding answers. Results
     * arrive in onGetGeoCodeResult through this activity as listener.
     */
    public void getGeoCoder(String city, String location) {
        locationTxt.setText("配送至：" + city + location);
        GeoCodeOption option = new GeoCodeOption();
        option.city(city);
        option.address(location);
        geoCoder.geocode(option);
        geoCoder.setOnGetGeoCodeResultListener(this);
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        // A failed or empty geocode shows a no-service notice and falls back to locating the
        // device again. On success the coordinates replace the stored ones and a new HomeFrag is
        // shown, without a new merchant request.
        if (geoCodeResult == null
                || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            ViewUtil.showInfoWindow(this, "提示", "该地区暂无服务!", "好的");
            getLocation();
        } else {
            LatLng latLng = geoCodeResult.getLocation();
            MyApp.setLocation(latLng.latitude, latLng.longitude);
            toFrag(new HomeFrag());
        }
    }

    /**
     * Only forward geocoding is requested in this class, so this callback has nothing to do.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the list, leaves the current
        // address and coordinates as they are.
        if (resultCode == RESULT_OK) {
            String city = data.getStringExtra("city");
            String location = data.getStringExtra("address");
            getGeoCoder(city, location);
        }
    }

    /**
     * Loads the merchant for the stored coordinates. Both success branches hide the failure view
     * and show a new HomeFrag; a network error instead shows the failure view, sets failedStep to
     * 0 and turns the tabs off until retry.
     */
    private void getMer() {
        String lat = String.valueOf(MyApp.getLocation().get("lat"));
        String lng = String.valueOf(MyApp.getLocation().get("lng"));
        Log.e(TAG, "location:lat=" + lat + "  lng=" + lng);
        // GET_MERCHANT is filled with latitude first and longitude second, as strings.
        String URL = String.format(Constant.GET_MERCHANT, lat, lng);
        VolleyRequest.getJson(MainActivity.this, URL, "getMer",
                new VolleyInterface() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            int ret = json.getInt("ret");
                            // ret 1 means a merchant serves this point: its id and working hours
                            // go into MyApp. Any other ret clears the saved merchant id to an
                            // empty string, still shows home and toasts the server's info text.
                            if (ret == 1) {
                                JSONObject obj = json.getJSONObject("object");
                                Log.e(TAG, "Mer_id:" + obj.getString("id"));
                                MyApp.saveMerId(obj.getString("id"));
                                String startTime = obj.getString("work_start_time");
                                String endTime = obj.getString("work_end_time");
                                MyApp.startTime = startTime;
                                MyApp.endTime = endTime;
                                // Once checkTime has set outOfService, later merchant loads skip
                                // the hours check, so the notice does not repeat while the flag
                                // stays true.
                                if (!MyApp.outOfService)
                                    checkTime(startTime, endTime);
                                netFailed.setVisibility(View.GONE);
                                toFrag(new HomeFrag());
                            } else {
                                MyApp.saveMerId("");
                                netFailed.setVisibility(View.GONE);
                                toFrag(new HomeFrag());
                                Toast.makeText(MainActivity.this, json.getString("info"), Toast.LENGTH_LONG).show();
                            }
                            // pd is null when GPS was off at start and getMer runs from try_again.
                            if (pd != null) pd.dismiss();
                        } catch (JSONException e) {
                            if (pd != null) pd.dismiss();
                            Toast.makeText(MainActivity.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (pd != null) pd.dismiss();
                        netFailed.setVisibility(View.VISIBLE);
                        failedStep = 0;
                        // Removing the tab listeners keeps fragments from being shown without a
                        // merchant; the try_again case puts them back.
                        tabHome.setOnClickListener(null);
                        tabMarket.setOnClickListener(null);
                        tabMe.setOnClickListener(null);
                    }
                });
    }

    private void toFrag(Fragment frag) {
        // Clears any views left in the container, such as after the offline home path, before the
        // fragment replace. A merchant answer may arrive after this activity's state was saved,
        // so the commit allows state loss.
        bodyFrag.removeAllViews();
        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.replace(R.id.frag_body, frag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void toMarket() {
        // Same as tapping the market tab, except that the head bar visibility is left as it is.
        setTab(tabMarket, R.mipmap.market_selected);
        toFrag(marketFrag);
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCartSum();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's layout space when the cart is empty; otherwise
     * the dot shows MyApp's total item count.
     */
    private void setCartSum() {
        if (MyApp.isEmpty()) {
            dot.setVisibility(View.INVISIBLE);
            dotTxt.setVisibility(View.INVISIBLE);
        } else {
            dot.setVisibility(View.VISIBLE);
            dotTxt.setVisibility(View.VISIBLE);
            dotTxt.setText("" + MyApp.getTotalNum());
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the badge whenever the activity comes back to the front, as well as on each
        // cart broadcast.
        super.onResume();
        setCartSum();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: only the confirm button clears MyApp and exits through
        // MyApp.exitClient; the other button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确认退出?");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApp.clear();
                MyApp.exitClient(MainActivity.this);
            }
        });
        builder.setNegativeButton("再看看", null);
        builder.show();
    }

    @Override
    public void onDestroy() {
        // Stops locating and its timeout, so neither reaches this activity once it is gone.
        client.stop();
        timer.cancel();
        geoCoder.destroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * All three icons are reset to normal before the chosen one gets its selected image.
     */
    private void setTab(ImageView pos, int img) {
        tabHome.setImageResource(R.mipmap.home_normal);
        tabMarket.setImageResource(R.mipmap.market_normal);
        tabMe.setImageResource(R.mipmap.personal_normal);
        pos.setImageResource(img);
        tabHome.setEnabled(true);
        tabMarket.setEnabled(true);
        tabMe.setEnabled(true);
        // The current tab is disabled, so tapping it again does not rebuild its fragment; every
        // other tab is re-enabled.
        pos.setEnabled(false);
    }

    private void createPopupWindow() {
        View view = getLayoutInflater().inflate(R.layout.pop_window, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setWindowLayoutMode(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        popList = (ListView) view.findViewById(R.id.list);
        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                locationTxt.setText("配送至：" + poiData.get(position));
                popupWindow.dismiss();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xefffffff));
        popupWindow.setOutsideTouchable(true);
    }

    private void setPopData() {
        PopAdapter popAdapter = new PopAdapter(this, poiData);
        popList.setAdapter(popAdapter);
    }

    private void showPopWindow(View view) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(view);
        }
    }

    /**
     * Compares only hours and minutes: the current time is formatted as HH:mm and parsed again, so
     * all three dates fall on the same day and the date part plays no role.
     */
    private void checkTime(String beginTime, String endTime) {
        long time = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String str = dateFormat.format(time);
        try {
            Date begin = dateFormat.parse(beginTime);
            Date end = dateFormat.parse(endTime);
            Date current = dateFormat.parse(str);
            // For a window of 08:00 to 20:00, 21:15 is after the end and 07:30 before the start,
            // so both show the next-day delivery notice; 20:00 exactly is neither before nor
            // after, so it counts as open.
            if (current.before(begin) || current.after(end)) {
                ViewUtil.showInfoWindow(this, "提示", "该商户的配送时间为:\n" + beginTime + "-" + endTime + "\n现在下单将于明天配送", "好的");
                // Set only here, so this method never clears it.
                MyApp.outOfService = true;
            }
            Log.e("time", "startTime:" + begin);
            Log.e("time", "endTime:" + end);
            Log.e("time", "currentTime:" + current);
        } catch (ParseException e) {
            // A badly formed start or end time skips the check, so no notice is shown and
            // outOfService is left unchanged.
            e.printStackTrace();
        }
    }
}
