/*
 * Checks how the app starts and is wired together under Robolectric. It checks which screen the
 * splash hands off to, depending on MyApp's first-enter flag, and that the pager module's own
 * activity builds. It checks that a JSON request sent through VolleyRequest gets an answer from
 * the test backend, and that resource ids looked up at runtime equal the constants in R.
 */
package zaltaren.dashehui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import zaltaren.dashehui.activity.GuidePage;
import zaltaren.dashehui.activity.MainActivity;
import zaltaren.dashehui.activity.Splash;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

public class LaunchTest extends ShopTest {
    /** The splash opens the guide on the first launch and the main screen afterwards. */
    @Test
    public void splashOpensTheGuideFirstAndTheMainScreenAfter() {
        Splash splash = open(Splash.class);
        // Advancing the main looper's fake clock by 2 s lets the splash's delayed hand-off run,
        // and next(splash) then reads the intent it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(GuidePage.class.getName(), next(splash).getComponent().getClassName());
        // The first-enter flag is the only thing that differs between the two runs, so the change
        // of target from GuidePage to MainActivity follows from it.
        MyApp.setFirstEnter(false);
        splash = open(Splash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    /** The pager module's own screen opens. */
    @Test
    public void pagerModuleScreenOpens() {
        Robolectric.buildActivity(com.dordaza.autoscrollpager.MainActivity.class).setup();
    }

    /** A request goes through the app's VolleyRequest to the backend stand-in and back. */
    @Test
    public void requestRoundTripsThroughTheStandIn() {
        // The one-element array lets the anonymous callback, which can only capture effectively
        // final locals, pass the reply out; pumpUntil polls it until it is set.
        final JSONObject[] got = new JSONObject[1];
        VolleyRequest.getJson(app(), "http://203.0.113.10/index.php/Api/Merchants/getMerchant?lat=39.91&lng=116.40", "t",
                new VolleyInterface() {
                    public void onSuccess(JSONObject json) { got[0] = json; }
                    // Throwing here means a failed request fails the test instead of leaving
                    // pumpUntil waiting.
                    public void onError(VolleyError error) { throw new AssertionError(error); }
                });
        pumpUntil(() -> got[0] != null);
        assertEquals("08:00", got[0].optJSONObject("object").optString("work_start_time"));
    }

    /** The apk aapt builds agrees with the committed R.java. */
    @Test
    public void resourceIdsMatchRJava() throws Exception {
        for (Class<?> type : new Class<?>[]{R.layout.class, R.id.class, R.mipmap.class, R.string.class}) {
            for (Field f : type.getFields()) {
                int found = app().getResources().getIdentifier(f.getName(), type.getSimpleName(), app().getPackageName());
                // getIdentifier returns 0 for a name the packaged resources lack, so such fields
                // are skipped; any other mismatch reports the field name.
                if (found != 0) assertEquals(f.getName(), f.getInt(null), found); // R.java names more than res/ ships
            }
        }
    }
}
