/*
 * Drives the profile screens (coupons, feedback, problems and messages, settings) and the main
 * screen's back prompt under Robolectric, against the backend server that ShopTest starts. Each
 * test opens a screen with open() and pumps the main looper until the network reply has been
 * rendered. It then checks rows, alert texts, toasts and started intents, and reads what the
 * server stored. Every access to server fields here sits inside synchronized(server), because the
 * server answers on its own threads. The static helpers lay list rows out and map drawables back
 * to resource ids, so a row's look can be compared by id.
 */
package zaltaren.dashehui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.AboutUs;
import zaltaren.dashehui.activity.CouponList;
import zaltaren.dashehui.activity.FeedBack;
import zaltaren.dashehui.activity.Information;
import zaltaren.dashehui.activity.MainActivity;
import zaltaren.dashehui.activity.Settings;

public class ProfileTest extends ShopTest {
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records the resource a drawable was created from; comparing that id is how the
     * tests tell coupon_bg from coupon_used_bg, or arrow_right from arrow_down.
     */
    static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * s is seconds since the epoch and Date wants milliseconds, so 4102444800 becomes
     * 4102444800000; the text is formatted in the JVM's default zone, as the app's own formatting
     * is expected to be.
     */
    static String day(long s, String f) {
        return new SimpleDateFormat(f).format(new Date(s * 1000));
    }

    // My coupons with the expired look; binding a code, then listing it.
    @Test
    public void couponListShowsExpiryAndBindsCodes() {
        login();
        synchronized (server) {
            // Hands seeded coupon 2 to uid 1 before the screen asks for the list, so it is part of
            // the first response.
            server.coupons.get(2).uid = 1;
        }
        CouponList c = open(CouponList.class, new Intent(app(), CouponList.class).putExtra("type", 0));
        ListView list = (ListView) c.findViewById(R.id.coupon_list);
        // The adapter appears once the coupon reply is handled on the main looper; each pump step
        // sleeps so the network thread can answer.
        pumpUntil(() -> list.getAdapter() != null);
        View ok = rowOf(list, 0), old = rowOf(list, 1);
        assertEquals("10", text(ok, R.id.coupon_money));
        assertEquals("订单满30元即可使用", text(ok, R.id.coupon_minprice));
        assertEquals("有效期:" + day(4102444800L, "yyyy-MM-dd"), text(ok, R.id.coupon_expire));
        assertEquals(R.mipmap.coupon_bg, res(ok.findViewById(R.id.coupon_item).getBackground()));
        assertEquals(View.GONE, ok.findViewById(R.id.coupon_overdue).getVisibility());
        assertEquals(R.mipmap.coupon_used_bg, res(old.findViewById(R.id.coupon_item).getBackground()));
        assertEquals(View.VISIBLE, old.findViewById(R.id.coupon_overdue).getVisibility());

        // With the code field empty, an alert is shown instead of a request.
        click(c, R.id.coupon_btn);
        assertEquals("请输入优惠券编码!", dialog());
        EditText code = (EditText) c.findViewById(R.id.coupon_code);
        code.setText("DSH5");
        synchronized (server) { // while the bind is unanswered the list is not asked for
            click(c, R.id.coupon_btn);
            assertEquals(1, inFlight());
        }
        pumpUntil(() -> "绑定成功".equals(toast()));
        // The success toast comes with the bind reply; settle then waits for the list request that
        // the reply starts, so the count of 3 is the refetched list.
        settle();
        assertEquals(3, list.getCount());
        assertEquals("", code.getText().toString());
        synchronized (server) {
            // Index 1 is the coupon that the code DSH5 names; binding sets its owner to uid 1.
            assertEquals(1, server.coupons.get(1).uid);
        }
    }

    // Feedback refuses empty text, else is sent, cleared and thanked.
    @Test
    public void feedbackIsSentAndStored() {
        login();
        FeedBack f = open(FeedBack.class);
        click(f, R.id.feedback_btn);
        assertEquals("请输入反馈内容!", dialog());
        EditText box = (EditText) f.findViewById(R.id.feedback_content);
        // The ampersand checks that the text reaches the server whole; in a form-encoded body an
        // unescaped & would split it.
        box.setText("送货很快 & 很新鲜");
        click(f, R.id.feedback_btn);
        pumpUntil(() -> "反馈成功,感谢您的宝贵建议!".equals(toast()));
        assertEquals("", box.getText().toString());
        synchronized (server) {
            ShopServer.Advice a = server.advices.get(0);
            assertEquals(1, a.uid);
            assertEquals("送货很快 & 很新鲜", a.content);
        }
    }

    /**
     * Type 1 opens my messages; any other type opens common problems. The title is checked before
     * waiting for the adapter.
     */
    ExpandableListView info(int type) {
        Information a = open(Information.class, new Intent(app(), Information.class).putExtra("type", type));
        assertEquals(type == 1 ? "我的消息" : "常见问题", text(a, R.id.msg_title));
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.problem_list);
        pumpUntil(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    /**
     * Rows are flat positions, so children push later groups down: with group 0 expanded, row 1 is
     * its answer and row 2 is the next group's header.
     */
    static int arrow(ExpandableListView list, int i) {
        return res(((ImageView) rowOf(list, i).findViewById(R.id.exp_indicator)).getDrawable());
    }

    /**
     * An ExpandableListView treats an item click on a group header as a toggle of that group,
     * which is how the arrow is tested both ways.
     */
    static void tap(ExpandableListView list, int i) {
        list.performItemClick(rowOf(list, i), i, list.getItemIdAtPosition(i));
    }

    // Common problems and my messages (with times, marked read); groups toggle with the arrow.
    @Test
    public void informationListsProblemsAndMessages() {
        login();
        ExpandableListView p = info(0);
        assertEquals(3, p.getExpandableListAdapter().getGroupCount());
        assertEquals("配送范围是多少？", text(rowOf(p, 0), R.id.exp_title));
        assertEquals(View.GONE, rowOf(p, 0).findViewById(R.id.exp_time).getVisibility());
        assertEquals(R.mipmap.arrow_right, arrow(p, 0));
        tap(p, 0);
        assertTrue(p.isGroupExpanded(0));
        assertEquals(R.mipmap.arrow_down, arrow(p, 0));
        // The child row is a bare TextView, so it is cast directly rather than searched by id.
        assertEquals("商家周边5公里以内均可配送。", ((TextView) rowOf(p, 1)).getText().toString());
        assertEquals(R.mipmap.arrow_right, arrow(p, 2));
        tap(p, 0);
        assertFalse(p.isGroupExpanded(0));
        assertEquals(R.mipmap.arrow_right, arrow(p, 0));

        ExpandableListView m = info(1);
        assertEquals(2, m.getExpandableListAdapter().getGroupCount());
        assertEquals("优惠券到账", text(rowOf(m, 0), R.id.exp_title));
        // Message rows show the time to the second, while problem rows hide it.
        assertEquals(day(1736035200L, "yyyy-MM-dd HH:mm:ss"), text(rowOf(m, 0), R.id.exp_time));
        assertEquals(day(1735689600L, "yyyy-MM-dd HH:mm:ss"), text(rowOf(m, 1), R.id.exp_time));
        synchronized (server) {
            // Only opening the list touched the messages, so the read flag was set by the screen's
            // request.
            assertTrue(server.messages.get(1).read);
        }
    }

    // Update notice, about page, logout after confirming.
    @Test
    public void settingsUpdateAboutAndLogout() {
        login();
        Settings s = open(Settings.class);
        click(s, R.id.set_update);
        assertEquals("当前已经是最新版本!", dialog());
        click(s, R.id.set_about);
        assertEquals(AboutUs.class.getName(), next(s).getComponent().getClassName());
        click(s, R.id.set_logout);
        assertEquals("确定退出登录？", dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm click posted, so the MainActivity intent and the
        // cleared login are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
        assertFalse(MyApp.isLogin());
        assertEquals("", MyApp.getUid());
    }

    // Back on the main screen asks before leaving (退出 would end the process, so 再看看).
    @Test
    public void backOnMainScreenAsksBeforeLeaving() {
        // No login here: startShop cleared MyApp, so the main screen opens logged out.
        MainActivity m = open(MainActivity.class);
        m.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出?", dialog());
        assertEquals("退出", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(m.isFinishing());
    }
}
