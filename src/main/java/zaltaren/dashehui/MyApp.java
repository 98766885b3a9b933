/*
 * Keeps app-wide state in static members that are set up when the process starts: push, map and
 * request-queue services, preference files for login, chosen store and first launch, an in-memory
 * cart and the last location. onCreate must run before any static method that touches a preference
 * file or the request queue, because those fields stay null until then. The cart and location live
 * only in memory, while login, store and first-launch values persist through commit().
 */
package zaltaren.dashehui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import zaltaren.dashehui.bean.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApp extends Application {

  /**
   * exitClient finishes only the activities placed in this list, and the list keeps a reference to
   * each one until it is removed.
   */
  public static List<Activity> activityList = new ArrayList<Activity>();
  public static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

  private static SharedPreferences firstEnterPrefs;
  private static RequestQueue requestQueue;
  private static SharedPreferences spLogin;
  private static SharedPreferences spMer;

  public static boolean outOfService;
  public static String startTime;
  public static String endTime;

  /**
   * Cart contents; insertItem does not check ids, so a product added twice shows up as two
   * entries.
   */
  private static ArrayList<Product> data = new ArrayList<Product>();
  private static HashMap<String, Double> location = new HashMap<String, Double>();
  @Override
  public void onCreate() {
    super.onCreate();

    JPushInterface.setDebugMode(true);
    JPushInterface.init(this);
    SDKInitializer.initialize(getApplicationContext());
    firstEnterPrefs = getSharedPreferences("first_enter_prefs", MODE_PRIVATE);
    requestQueue = Volley.newRequestQueue(getApplicationContext());
    spLogin = getSharedPreferences("login_state", MODE_PRIVATE);
    spMer = getSharedPreferences("store_id", MODE_PRIVATE);
  }

  public static void setFirstEnter(boolean firstEnter) {
    firstEnterPrefs.edit().putBoolean("first_enter", firstEnter).commit();
  }

  /**
   * Returns false when ctx or className is null or className is empty. Otherwise it returns the
   * stored flag, which is true until setFirstEnter writes it, whichever class asks.
   */
  public static boolean isFirstEnter(Context ctx, String className) {
    if (ctx == null || className == null || "".equalsIgnoreCase(className))
      return false;

    return firstEnterPrefs.getBoolean("first_enter", true);
  }

  public static String  getUid(){
    return spLogin.getString("uid", "");
  }
  public static String getPhoneNum(){
    return spLogin.getString("phone", "");
  }
  public static RequestQueue getRequestQueue() {
    return requestQueue;
  }

  public static String getMerId() {
    return spMer.getString("storeId", "");
  }

  public static boolean isLogin() {
    return spLogin.getBoolean("isLogin",false);
  }

  public static void insertItem(Product item) {
    data.add(item);
  }

  /**
   * Removes the last product with the given id; if none matches, remove(null) leaves the list
   * unchanged.
   */
  public static void deleteItem(int id) {
    Product deleItem = null;
    for (Product nowItem: data) {
      if (nowItem.getId() == id) {
        deleItem = nowItem;
      }
    }
    data.remove(deleItem);
  }

  /**
   * Sets the amount on every product with that id, not only the first.
   */
  public static void updateItem(int id, int num) {
    for (Product nowItem: data) {
      if (nowItem.getId() == id) {
        nowItem.setAmount(num);
      }
    }
  }

  public static boolean isEmpty() {
    return data.size() == 0;
  }

  public static int getTotalNum() {
    int sum = 0;
    for (Product nowItem: data) {
      sum += nowItem.getAmount();
    }
    return sum;
  }

  /**
   * Returns the live list, so changes made by callers alter the cart itself.
   */
  public static ArrayList<Product> getItemList() {
    return data;
  }

  /**
   * Returns the amount of the first match, or 0 when the id is absent.
   */
  public static int getItemNum(int id) {
    for (Product nowItem: data) {
      if (nowItem.getId() == id) {
        return nowItem.getAmount();
      }
    }
    return 0;
  }

  /**
   * Sums amount times price for each entry; for example, 2 items at 3.5 plus 1 at 10.0 gives 17.0,
   * and an empty cart gives 0.0.
   */
  public static double getTotalPrice() {
    double sumPrice = 0d;
    for (Product nowItem: data) {
      int num = nowItem.getAmount();
      double price = nowItem.getPrice();
      sumPrice += num * price;
    }
    return sumPrice;
  }

  public static void clear() {
    data.clear();
  }

  public static void setLocation(double lat, double lng) {
    location.put("lat", lat);
    location.put("lng", lng);
  }

  public static HashMap<String, Double> getLocation() {
    return location;
  }

  public static void saveMerId(String storeId) {
    spMer.edit().putString("storeId", storeId).commit();
  }

  public static void saveUserInfo(String id, String telephone) {
    SharedPreferences.Editor edit = spLogin.edit();
    edit.putBoolean("isLogin", true);
    edit.putString("uid", id);
    edit.putString("phone", telephone);
    edit.commit();
  }

  /**
   * Clears every login key before writing isLogin false, so getUid and getPhoneNum return their
   * defaults afterwards.
   */
  public static void logOut() {
    SharedPreferences.Editor edit = spLogin.edit();
    edit.clear();
    edit.putBoolean("isLogin", false);
    edit.commit();
  }

  /**
   * Finishes each non-null tracked activity, asks ActivityManager to restart this package, then
   * ends the VM with System.exit(0), so nothing after this call runs.
   */
  public static void exitClient(Context ctx){
    for(int i=0;i<activityList.size();i++){
      if(activityList.get(i)!=null)
      {
        activityList.get(i).finish();
      }
    }
    ActivityManager activityMgr= (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    activityMgr.restartPackage(ctx.getPackageName());
    System.exit(0);
  }

}
