/*
 * Drives MainActivity and its tabs through locating, loading the merchant, the home, market and
 * personal tabs, and choosing an address, against ShopServer. The LocationManager and connectivity
 * shadows and ShadowDeviceGeocoder.answer control what the screen sees. The helpers count the
 * alert dialogs shown so far by message prefix, read the class of the next started activity, read
 * laid-out list rows, and idle 100 ms so posted layout work runs. Server data is changed inside
 * synchronized(server) before the screen asks for it, and assertions also read the MyApp static
 * state the screen writes: merchant id, hours, cart and location.
 */
package zaltaren.dashehui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.*;
import zaltaren.dashehui.fragment.MarketFrag;

public class MainScreenTest extends ShopTest {
    /**
     * The shadow of this manager sets the last known fix, turns providers on or off and delivers
     * simulated fixes.
     */
    static LocationManager lm() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Counts every AlertDialog shown so far in the test, not only open ones, so counts add up over
     * a test; for example, a retry makes the locating notice count 2. String.valueOf turns a null
     * message into "null" rather than throwing.
     */
    static int shown(String start) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start)) n++;
        }
        return n;
    }

    static String started(Activity a) {
        return next(a).getComponent().getClassName();
    }

    /**
     * getChildAt indexes laid-out child views rather than adapter positions, so the row must
     * already be laid out; this is why callers run lay() first.
     */
    static String row(ListView l, int i, int id) {
        return ((TextView) l.getChildAt(i).findViewById(id)).getText().toString();
    }

    /**
     * Moving the fake clock 100 ms lets posted layout and adapter updates run before rows are
     * read.
     */
    static void lay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test // The guide pages through three pages; the last one opens the main screen and later launches skip the guide
    public void guideEndsOnTheMainScreenForGood() {
        GuidePage g = open(GuidePage.class);
        ViewPager pages = (ViewPager) g.findViewById(R.id.guide_page);
        assertEquals(3, pages.getAdapter().getCount());
        // Index 2 is the last of the three pages; jumping there without animation makes toMain
        // reachable.
        pages.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(g, R.id.toMain);
        assertEquals(MainActivity.class.getName(), started(g));
        // The guide must finish as it hands off to the main screen.
        assertTrue(g.isFinishing());
        // Nothing here resets the first-enter flag, so only the guide's hand-off can make the
        // splash skip the guide now.
        Splash s = open(Splash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), started(s));
    }

    @Test // Locating shows the place and loads the merchant; no merchant there or GPS off tells the user
    public void locatesAndLoadsTheMerchant() {
        // Right after setup, before any pumping, exactly one locating notice must be up.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, shown("正在定位···"));
        pumpUntil(() -> home(m));
        assertEquals("配送至：东华门", text(m, R.id.home_location));
        assertEquals("1", MyApp.getMerId());
        assertEquals("08:00-22:00", MyApp.startTime + "-" + MyApp.endTime);
        assertEquals(View.GONE, m.findViewById(R.id.net_failed).getVisibility());

        // A fix at these coordinates lies outside merchant 1's area, so the merchant id is
        // cleared, yet the home page's on-sale button is still built.
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        MainActivity far = open(MainActivity.class);
        pumpUntil(() -> "该地区暂无服务".equals(toast()));
        assertEquals("", MyApp.getMerId());
        assertNotNull(far.findViewById(R.id.home_onsale));

        // With GPS off the toast is there as soon as the screen opens, with no pumping.
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(MainActivity.class);
        assertEquals("GPS不可用！", toast());

        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LNG));
        // A null geocoder answer leaves the location label with only its prefix.
        ShadowDeviceGeocoder.answer = null;
        assertEquals("配送至：", text(main(), R.id.home_location));
    }

    @Test // Leaving while locating stops it and its timeout; an answer after the state was saved still shows the home page
    public void leavingTheScreenWhileItLoads() {
        // With no last known fix the screen has to wait for one, so it can be torn down while
        // still locating.
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(lm()).simulateLocation(fix(LAT, LNG));
        // 15 s covers the locating timeout; no toast afterwards shows that both the location
        // listener and the timeout were removed on destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        settle();
        assertNull(toast());

        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The fix arrives after the state was saved and the activity stopped; after restart and
        // resume the home page must still load.
        c.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(lm()).simulateLocation(fix(LAT, LNG));
        settle();
        c.restart().resume();
        pumpUntil(() -> home(c.get()));
    }

    @Test // Try again: with GPS off nothing locates; offline the home tab fails and trying again asks for the merchant
    public void tryAgainAfterOfflineHomeTab() {
        // GPS off keeps locating from sending a request, so the only load comes from the tab
        // click.
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity m = open(MainActivity.class);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the home tab report offline; the saved info is restored
        // before trying again.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(m, R.id.tab_home);
        assertEquals(View.VISIBLE, m.findViewById(R.id.net_failed).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(m, R.id.try_again);
        pumpUntil(() -> m.findViewById(R.id.net_failed).getVisibility() == View.GONE);
    }

    @Test // Try again: no fix in 15 s fails, and trying again locates anew
    public void noFixTimesOutAndTryAgainLocatesAgain() {
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity m = open(MainActivity.class);
        // 15 s with no fix reaches the timeout, which shows a toast and the failure view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("定位失败，请重试!", toast());
        assertEquals(View.VISIBLE, m.findViewById(R.id.net_failed).getVisibility());
        click(m, R.id.try_again);
        // Trying again locates anew, which shows a second locating notice.
        assertEquals(2, shown("正在定位···"));
        shadowOf(lm()).simulateLocation(fix(LAT, LNG));
        pumpUntil(() -> home(m));
        assertEquals("配送至：东华门", text(m, R.id.home_location));
        assertEquals(View.GONE, m.findViewById(R.id.net_failed).getVisibility());
    }

    @Test // Try again: a failed merchant request detaches the tabs; trying again re-attaches them and asks again
    public void failedMerchantRequestIsRetried() {
        // Stopping the server before opening makes the merchant request fail, and the failed
        // screen leaves all three tabs without click listeners.
        server.stop();
        MainActivity m = open(MainActivity.class);
        pumpUntil(() -> m.findViewById(R.id.net_failed).getVisibility() == View.VISIBLE);
        int[] tabs = {R.id.tab_home, R.id.tab_market, R.id.tab_personal};
        for (int t : tabs) assertFalse(m.findViewById(t).hasOnClickListeners());
        // The new server may listen on another port, so http.proxyPort is updated for the app's
        // requests to reach it.
        server = ShopServer.start();
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        click(m, R.id.try_again);
        for (int t : tabs) assertTrue(m.findViewById(t).hasOnClickListeners());
        pumpUntil(() -> home(m));
        // Trying again here only asks for the merchant again: the locating notice count stays 1.
        assertEquals(1, shown("正在定位···"));
        assertEquals("1", MyApp.getMerId());
        assertEquals(View.GONE, m.findViewById(R.id.net_failed).getVisibility());
    }

    @Test // Rule checkTime: inside the hours no notice; outside them the notice once and outOfService set
    public void hoursNoticeOnlyOutsideHoursAndOnce() {
        main();
        assertEquals(0, shown("该商户的配送时间为:"));
        assertFalse(MyApp.outOfService);
        // 23:00 falls after the 22:00 closing time, so the next load shows the hours notice.
        setClock(23, 0);
        main();
        assertEquals(1, shown("该商户的配送时间为:\n08:00-22:00\n现在下单将于明天配送"));
        assertTrue(MyApp.outOfService);
        // A third load while outside the hours still leaves the count at 1, so the notice is not
        // repeated.
        main();
        assertEquals(1, shown("该商户的配送时间为:"));
    }

    @Test // Ads, recommendations, hot sale with cart controls, the four buttons and pull to refresh
    public void homePageShowsItsPartsAndButtons() {
        MainActivity m = main();
        lay();
        assertEquals(2, ((ViewPager) m.findViewById(R.id.ad)).getAdapter().getCount());
        ListView rcmd = (ListView) m.findViewById(R.id.home_list);
        assertEquals(2, rcmd.getCount());
        // Clicking position 1 opens BannerActivity with type 2 and an image URL made of
        // ShopServer.HOST plus the path.
        rcmd.performItemClick(rcmd.getChildAt(1), 1, 1);
        Intent i = next(m);
        assertEquals(BannerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("type", 0));
        assertEquals(ShopServer.HOST + "/Uploads/rcmd2.png", i.getStringExtra("img"));

        GridView grid = (GridView) m.findViewById(R.id.home_grid);
        assertEquals(3, grid.getCount());
        View milk = grid.getChildAt(0);
        assertEquals("纯牛奶", ((TextView) milk.findViewById(R.id.hotsale_title)).getText());
        // Adding the first hot-sale item shows amount 1 and puts one of product 4 in MyApp's cart;
        // removing it empties the cart and hides the remove button with INVISIBLE.
        milk.findViewById(R.id.hotsale_add).performClick();
        assertEquals("1", ((TextView) milk.findViewById(R.id.hotsale_amount)).getText());
        assertEquals(1, MyApp.getItemNum(4));
        milk.findViewById(R.id.hotsale_del).performClick();
        assertTrue(MyApp.isEmpty());
        assertEquals(View.INVISIBLE, milk.findViewById(R.id.hotsale_del).getVisibility());

        click(m, R.id.home_onsale);
        i = next(m);
        assertEquals(BannerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(-2, i.getIntExtra("type", 0));
        click(m, R.id.home_reward);
        assertEquals(Award.class.getName(), started(m));
        click(m, R.id.home_convert);
        assertEquals(-3, next(m).getIntExtra("type", 0));

        // Removing activity 3 from merchant 0 under the server lock, then calling the body
        // fragment's onRefresh as a pull would, drops the recommendations from 2 to 1.
        synchronized (server) {
            server.merchants.get(0).activities.remove(3);
        }
        ((SwipeRefreshLayout.OnRefreshListener) m.getFragmentManager().findFragmentById(R.id.frag_body)).onRefresh();
        pumpUntil(() -> rcmd.getCount() == 1);

        // The market button swaps the body fragment for MarketFrag.
        click(m, R.id.home_market);
        settle();
        assertTrue(m.getFragmentManager().findFragmentById(R.id.frag_body) instanceof MarketFrag);
    }

    @Test // The home page shows the recommendations of the merchant serving the user
    public void homeShowsItsOwnMerchantsRecommendations() {
        synchronized (server) {
            // Merchant 2 serves a 5 km radius around the coordinates used below, with merchant 1's
            // hours, type images and categories but only its activity 3.
            ShopServer.Merchant one = server.merchants.get(0), two = new ShopServer.Merchant();
            two.id = 2;
            two.lat = 31.23;
            two.lng = 121.47;
            two.radiusKm = 5;
            two.startTime = one.startTime;
            two.endTime = one.endTime;
            two.typeImages.putAll(one.typeImages);
            two.categories.putAll(one.categories);
            two.activities.add(one.activities.get(3));
            server.merchants.add(two);
        }
        // Locating the user there must pick merchant 2 and show just its one recommendation.
        shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        MainActivity m = main();
        assertEquals("2", MyApp.getMerId());
        assertEquals(1, ((ListView) m.findViewById(R.id.home_list)).getCount());
    }

    @Test // A reply that lacks a field ends the loading with a notice
    public void aReplyLackingAFieldEndsTheLoading() {
        MainActivity m = main();
        // A route's entry in server.replies replaces the normal reply; this goods list has an item
        // with only an id.
        server.replies.put("merchants/getmerprobytype", "{\"ret\":1,\"object\":{\"goodslist\":[{\"id\":4}]}}");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) m.findViewById(R.id.refresh);
        // Starting with refreshing on shows that the error path turns it off.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) m.getFragmentManager().findFragmentById(R.id.frag_body)).onRefresh();
        settle();
        assertFalse(pull.isRefreshing());
        assertEquals("数据错误，请重试！", toast());

        // The first market reply has a category with no fields, the second a product with only an
        // id; each must end loading with the error toast.
        String[] markets = {"[{}]", "[{\"category_name\":\"水果\",\"products\":[{\"id\":1}]}]"};
        for (String market : markets) {
            server.replies.put("merchants/getproductsbymer", "{\"ret\":1,\"object\":" + market + "}");
            // Resetting toasts makes toast() read only this round's toast; going back to the home
            // tab lets the next market click load again.
            ShadowToast.reset();
            click(m, R.id.tab_market);
            settle();
            assertFalse(loading());
            assertEquals("数据错误，请重试！", toast());
            click(m, R.id.tab_home);
            settle();
        }

        // The search reply's product has only an id, so searching must hit the same error path.
        server.replies.put("merchants/searchproductinfo", "{\"ret\":1,\"object\":[{\"id\":1}]}");
        Search s = open(Search.class);
        ((EditText) s.findViewById(R.id.search_key)).setText("牛奶");
        ShadowToast.reset();
        click(s, R.id.search_btn);
        settle();
        assertFalse(loading());
        assertEquals("数据错误，请重试！", toast());
    }

    @Test // One button per category, the checked category's products, switching and refresh
    public void marketTabListsCategoriesAndProducts() {
        MainActivity m = main();
        click(m, R.id.tab_market);
        ListView pros = (ListView) m.findViewById(R.id.pro_list);
        // Rows can only be read once the adapter is set and the list is laid out.
        pumpUntil(() -> pros.getAdapter() != null);
        settle();
        lay();
        RadioGroup cats = (RadioGroup) m.findViewById(R.id.sort_list);
        assertEquals(3, cats.getChildCount());
        assertEquals("乳品饮料", ((TextView) cats.getChildAt(1)).getText());
        // The checked button id is 0 and the products listed are those of the first category.
        assertEquals(0, cats.getCheckedRadioButtonId());
        assertEquals("红富士苹果", row(pros, 0, R.id.pro_name));
        assertEquals("海南香蕉", row(pros, 1, R.id.pro_name));
        // Clicking the third category button reloads the list with that category's 3 products.
        cats.getChildAt(2).performClick();
        pumpUntil(() -> pros.getCount() == 3);
        lay();
        assertEquals("原味薯片", row(pros, 0, R.id.pro_name));
        // After the product at index 7 is renamed, a refresh must show the new name; each poll
        // runs lay() first because row reads laid-out views.
        synchronized (server) {
            server.products.get(7).name = "烧烤薯片";
        }
        ((SwipeRefreshLayout.OnRefreshListener) m.getFragmentManager().findFragmentById(R.id.frag_body)).onRefresh();
        pumpUntil(() -> {
            lay();
            return "烧烤薯片".equals(row(pros, 0, R.id.pro_name));
        });
    }

    @Test // Logged in the personal tab shows the phone, marks unread messages and opens each row; logged out it asks to log in
    public void personalTabOpensEachRow() {
        login();
        // The controller is kept so the screen can be paused and resumed around opening
        // Information.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        pumpUntil(() -> home(m));
        click(m, R.id.tab_personal);
        TextView info = (TextView) m.findViewById(R.id.user_info);
        // Index 2 of the compound drawables is the right-hand one; it is set once the personal tab
        // marks unread messages.
        pumpUntil(() -> info.getCompoundDrawables()[2] != null);
        assertEquals(PHONE, text(m, R.id.user_phone));
        assertEquals(View.GONE, m.findViewById(R.id.main_head).getVisibility());
        // Each row holds the view id, the activity expected and the type extra expected, where -1
        // means no type extra was given. i keeps the last intent, for Information with type 1.
        Object[][] rows = {{R.id.user_order, OrderList.class, -1}, {R.id.user_coupon, CouponList.class, 0},
                {R.id.user_address, AddressList.class, 2}, {R.id.user_feedback, FeedBack.class, -1},
                {R.id.user_problem, Information.class, 0}, {R.id.user_setting, Settings.class, -1},
                {R.id.user_info, Information.class, 1}};
        Intent i = null;
        for (Object[] r : rows) {
            click(m, (Integer) r[0]);
            i = next(m);
            assertEquals(((Class<?>) r[1]).getName(), i.getComponent().getClassName());
            assertEquals(r[2], i.getIntExtra("type", -1));
        }
        click(m, R.id.user_share);
        // Share starts an intent that carries another intent in EXTRA_INTENT, and it is that inner
        // intent's text being checked.
        Intent share = next(m).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("购物"));

        // Opening Information with the saved intent while the main screen is paused, then resuming
        // it, must clear the unread mark.
        c.pause();
        open(Information.class, i);
        c.resume();
        pumpUntil(() -> info.getCompoundDrawables()[2] == null);

        // Logged out, the personal tab starts Login and finishes the main screen.
        MyApp.logOut();
        MainActivity out = main();
        click(out, R.id.tab_personal);
        assertEquals(Login.class.getName(), started(out));
        assertTrue(out.isFinishing());
    }

    @Test // A chosen address is geocoded and the home page reloads; a failed geocode locates again; the header goes back
    public void choosingTheDeliveryAddress() {
        login();
        MainActivity m = main();
        // The body fragment is kept so that its replacement after the reload can be detected.
        Object before = m.getFragmentManager().findFragmentById(R.id.frag_body);
        click(m, R.id.home_location);
        // The location label asks AddressList for a result with request code 0 and type 0.
        IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(0, req.requestCode);
        assertEquals(0, req.intent.getIntExtra("type", -1));
        AddressList list = open(AddressList.class, req.intent);
        ListView lv = (ListView) list.findViewById(R.id.address_list);
        pumpUntil(() -> lv.getChildCount() > 0);
        // Tapping the first address's button finishes the list with RESULT_OK and the chosen
        // address as data.
        lv.getChildAt(0).findViewById(R.id.item_btn).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent data = shadowOf(list).getResultIntent();

        Address place = new Address(Locale.CHINA);
        place.setLatitude(39.92);
        place.setLongitude(116.41);
        // The geocoder turns the chosen address into 39.92, 116.41; the reload must show the
        // address text and store that latitude in MyApp.
        ShadowDeviceGeocoder.answer = place;
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, data);
        pumpUntil(() -> m.getFragmentManager().findFragmentById(R.id.frag_body) != before && home(m));
        assertEquals("配送至：北京市3号楼2单元201", text(m, R.id.home_location));
        assertEquals(39.92, MyApp.getLocation().get("lat"), 1e-9);

        // When the geocode fails the screen locates again (a second locating notice) and shows the
        // no-service dialog.
        ShadowDeviceGeocoder.answer = null;
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, data);
        pumpUntil(() -> shown("该地区暂无服务!") == 1);
        assertEquals(2, shown("正在定位···"));

        AddressList again = open(AddressList.class, req.intent);
        // The located-address button starts MainActivity and finishes the list.
        click(again, R.id.address_located);
        assertEquals(MainActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
    }
}
