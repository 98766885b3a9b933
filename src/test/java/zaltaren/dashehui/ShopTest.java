package zaltaren.dashehui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.MainActivity;

/**
 * Runs the app as the manifest and MyApp join it, against the backend stand-in on 127.0.0.1 (the
 * JVM proxy setting points the app's 203.0.113.x requests at it), a device with a GPS fix beside
 * the seeded merchant, and the clock at 10:30 on a working day.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    /** The seeded merchant's spot and the seeded user with an address, messages and an order. */
    static final double LAT = 39.9087, LNG = 116.3975;
    static final String PHONE = "13800000000";

    protected ShopServer server;

    @Before
    public void startShop() {
        server = ShopServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        setClock(10, 30);
        MyApp.clear();
        MyApp.outOfService = false;
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("东华门");
        place.setLatitude(LAT);
        place.setLongitude(LNG);
        ShadowDeviceGeocoder.answer = place;
        Location fix = fix(LAT, LNG);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void stopShop() {
        server.stop();
    }

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** The home page is loaded: its hot-sale grid has items. */
    static boolean home(Activity m) {
        GridView g = (GridView) m.findViewById(R.id.home_grid);
        return g != null && g.getAdapter() != null && g.getCount() > 0;
    }

    /** The main screen as it opens: located, merchant and home page loaded. */
    static MainActivity main() {
        MainActivity m = open(MainActivity.class);
        pumpUntil(() -> home(m));
        return m;
    }

    /** Lays a list out on a tall screen and gives its row i. */
    static View rowOf(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Moves the clock to today's hh:mm (the app reads time of day only). */
    static void setClock(int hour, int minute) {
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(2026, 6, 1, hour, minute)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** Runs the main looper until done holds, letting the network threads answer meanwhile. */
    static void pumpUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) step();
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("the screen never got there");
    }

    /** Lets every request in flight answer, and those they start. */
    static void settle() {
        for (int i = 0; i < 30; i++) step();
        for (int i = 0; i < 500 && inFlight() > 0; i++) step();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests in the app's queue not yet delivered (a filter that cancels none counts them). */
    static int inFlight() {
        final int[] n = {0};
        MyApp.getRequestQueue().cancelAll(r -> ++n[0] < 0);
        return n[0];
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return a;
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    /** Logs in the seeded user as Login leaves it: uid and phone in MyApp. */
    void login() {
        MyApp.saveUserInfo("1", PHONE);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (!v.performClick()) throw new AssertionError("nothing listens to " + a.getResources().getResourceEntryName(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** A progress dialog still blocks some screen. */
    static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
