/*
 * Tests paying orders, listing them, acting on them in OrderDetail and choosing coupons, against
 * ShopServer's orders and coupons. submit creates an order by calling the SubOrder API over HTTP
 * straight to the server's port, without the app. Screens are then opened on the returned id, and
 * each helper waits until the loaded data is shown. Server data is read and changed inside
 * synchronized(server). WXAPIFactory and PayTask have static setPaidForTest switches that choose a
 * paid outcome, and @After turns both off so each test starts unpaid.
 */
package zaltaren.dashehui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.CouponList;
import zaltaren.dashehui.activity.OrderDetail;
import zaltaren.dashehui.activity.OrderList;
import zaltaren.dashehui.activity.PayActivity;

public class PayOrderTest extends ShopTest {
    /**
     * The switches are static, so without this reset a paid outcome would carry over into the next
     * test.
     */
    @After
    public void unpay() {
        WXAPIFactory.setPaidForTest(false);
        PayTask.setPaidForTest(false);
    }

    String submit() throws Exception {
        // Orders products 4 and 7 with quantities 1 and 2 (dash-separated lists) for user 1 at
        // merchant 1 and address 1; the new order_id is read from the reply's object.
        String q = "Order/SubOrder?uid=1&mer_id=1&pro_id=4-7&num=1-2&address_id=1&send_time=t&remark=r";
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/index.php/Api/" + q).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("object").getString("order_id");
        }
    }

    /**
     * Compares ids as strings and fails the test if none matches; callers hold the server lock
     * while reading the result.
     */
    ShopServer.Order order(String id) {
        for (ShopServer.Order o : server.orders) if (String.valueOf(o.id).equals(id)) return o;
        throw new AssertionError("no order " + id);
    }

    int state(String id) {
        synchronized (server) {
            return order(id).state;
        }
    }

    int coupon(String id) {
        synchronized (server) {
            return order(id).couponId;
        }
    }

    PayActivity pay(String id) {
        PayActivity p = open(PayActivity.class, new Intent(app(), PayActivity.class).putExtra("orderId", id));
        // A shown order code means the order's data has loaded.
        pumpUntil(() -> !text(p, R.id.order_code).isEmpty());
        return p;
    }

    static AlertDialog payAndWait(Activity p) {
        // The latest dialog is compared by identity, so a new dialog is caught even when its
        // message repeats the one before.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(p, R.id.pay_btn);
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    CouponList coupons(double sum) {
        // Type 1 opens the list for choosing a coupon, with sumMoney as the order total that
        // minimums are checked against.
        CouponList c = open(CouponList.class, new Intent(app(), CouponList.class).putExtra("type", 1).putExtra("sumMoney", sum));
        pumpUntil(() -> ((ListView) c.findViewById(R.id.coupon_list)).getAdapter() != null);
        return c;
    }

    // Pay an order with a coupon; unpaid stand-ins leave it 待支付, paid ones complete it.
    @Test
    public void payOrderWithCouponThroughWeixinAndAlipay() throws Exception {
        login();
        String id = submit();
        PayActivity p = pay(id);
        synchronized (server) {
            assertEquals(order(id).code, text(p, R.id.order_code));
        }
        assertEquals("￥52.90", text(p, R.id.order_money));
        click(p, R.id.choose_coupon);
        Intent pick = next(p);
        assertEquals(CouponList.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("type", 0));
        assertEquals(52.9, pick.getDoubleExtra("sumMoney", 0), 0.001);
        CouponList c = open(CouponList.class, pick);
        pumpUntil(() -> ((ListView) c.findViewById(R.id.coupon_list)).getAdapter() != null);
        shadowOf((ListView) c.findViewById(R.id.coupon_list)).performItemClick(0);
        shadowOf(p).receiveResult(pick, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("新人专享券", text(p, R.id.coupon_choosed));
        // Choosing the 10-yuan coupon lowers the cash due from 52.90 to 42.90, and the server must
        // record coupon 1 on the order.
        assertEquals("￥42.90", text(p, R.id.cash));
        pumpUntil(() -> coupon(id) == 1);

        // The default method needs no choosing (the second order below pays with it and gets pay
        // type 2); unpaid, both it and Alipay end cancelled and the order stays at state 0.
        assertEquals("支付已取消", String.valueOf(shadowOf(payAndWait(p)).getMessage()));
        click(p, R.id.pay_by_zfb);
        assertEquals("支付已取消", String.valueOf(shadowOf(payAndWait(p)).getMessage()));
        assertEquals(0, state(id));
        // Once Alipay is set to pay, the screen finishes with a toast; the order gets state 1 and
        // pay type 3, and the coupon is marked used.
        PayTask.setPaidForTest(true);
        click(p, R.id.pay_btn);
        pumpUntil(() -> p.isFinishing());
        assertEquals("支付成功", toast());
        synchronized (server) {
            assertEquals(1, order(id).state);
            assertEquals(3, order(id).payType);
            assertTrue(server.coupons.get(0).used);
        }

        String id2 = submit();
        PayActivity p2 = pay(id2);
        // The second order is paid with the default method, which records pay type 2.
        WXAPIFactory.setPaidForTest(true);
        click(p2, R.id.pay_btn);
        pumpUntil(() -> p2.isFinishing());
        synchronized (server) {
            assertEquals(1, order(id2).state);
            assertEquals(2, order(id2).payType);
        }
    }

    // Order list rows, empty list, refresh and tap to the detail.
    @Test
    public void orderListShowsOrdersRefreshesAndOpensDetail() throws Exception {
        // User 2 has no orders, so the list shows the empty toast and the empty view.
        MyApp.saveUserInfo("2", "13900000000");
        MyApp.saveMerId("1");
        OrderList empty = open(OrderList.class);
        pumpUntil(() -> "暂无订单信息！".equals(toast()));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_order).getVisibility());

        login();
        OrderList a = open(OrderList.class);
        ListView list = (ListView) a.findViewById(R.id.order_list);
        pumpUntil(() -> list.getAdapter() != null);
        View r = rowOf(list, 0);
        // The time is formatted from the same millis in the default time zone, as the row shows
        // it.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1736100000000L)), ((TextView) r.findViewById(R.id.order_time)).getText().toString());
        assertEquals("待收货", ((TextView) r.findViewById(R.id.order_state)).getText().toString());
        assertEquals("共3件商品", ((TextView) r.findViewById(R.id.order_amount)).getText().toString());
        assertEquals("¥52.90元", ((TextView) r.findViewById(R.id.order_price)).getText().toString());
        assertEquals(2, ((ViewGroup) r.findViewById(R.id.order_imgs)).getChildCount());

        // After a new order and a refresh the list has 2 rows with the newest first, refreshing is
        // off, and the second row's detail button opens order "1".
        submit();
        a.onRefresh();
        pumpUntil(() -> list.getAdapter().getCount() == 2);
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.order_refresh)).isRefreshing());
        assertEquals("待支付", ((TextView) rowOf(list, 0).findViewById(R.id.order_state)).getText().toString());
        rowOf(list, 1).findViewById(R.id.order_detial).performClick();
        Intent detail = next(a);
        assertEquals(OrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("id"));
    }

    OrderDetail detail(String id) {
        OrderDetail d = open(OrderDetail.class, new Intent(app(), OrderDetail.class).putExtra("id", id));
        // A shown order number means the detail has loaded.
        pumpUntil(() -> !text(d, R.id.order_num).isEmpty());
        return d;
    }

    /**
     * The button bar must hide right after the click; the helper waits for the new state and
     * returns the message of the dialog that follows.
     */
    static String act(OrderDetail d, int button, String state) {
        click(d, button);
        assertEquals(View.GONE, d.findViewById(R.id.order_btn).getVisibility());
        pumpUntil(() -> text(d, R.id.order_state).equals(state));
        return dialog();
    }

    // Order detail fields; confirm receipt of a shipped order, cancel or pay an unpaid one; once paid no action is offered.
    @Test
    public void orderDetailShowsTheOrderAndActsOnIt() throws Exception {
        login();
        MyApp.saveMerId("1");
        OrderDetail d = detail("1");
        assertEquals("等待收货", text(d, R.id.order_state));
        assertEquals("20250106020000001", text(d, R.id.order_num));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1736100000000L)), text(d, R.id.order_time));
        assertEquals("明天09:00-10:00", text(d, R.id.order_dispatch_time));
        assertEquals("支付宝支付", text(d, R.id.order_pay));
        assertEquals("请放门口", text(d, R.id.order_remark));
        assertEquals("￥52.90元", text(d, R.id.order_total_price));
        assertEquals("张三", text(d, R.id.order_receiver));
        assertEquals(PHONE, text(d, R.id.order_receiver_num));
        assertEquals("北京市东城区东华小区3号楼2单元201", text(d, R.id.order_address));
        ListView items = (ListView) d.findViewById(R.id.order_item_list);
        assertEquals(2, items.getAdapter().getCount());
        View first = rowOf(items, 0);
        assertEquals("纯牛奶", ((TextView) first.findViewById(R.id.pro_name)).getText().toString());
        assertEquals("×1", ((TextView) first.findViewById(R.id.pro_amount)).getText().toString());
        assertEquals("¥39.90元", ((TextView) first.findViewById(R.id.pro_price)).getText().toString());
        // Order 1 starts at state 2; confirming receipt moves it to state 3.
        assertEquals("确认收货成功", act(d, R.id.order_pay_btn, "已完成"));
        assertEquals(3, state("1"));

        String id = submit();
        OrderDetail u = detail(id);
        assertEquals("待支付", text(u, R.id.order_state));
        // For an unpaid order the pay button opens PayActivity with the order id, and cancelling
        // moves the order to state 4.
        click(u, R.id.order_pay_btn);
        Intent pay = next(u);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(id, pay.getStringExtra("orderId"));
        assertEquals("取消订单成功", act(u, R.id.order_cancle_btn, "已取消"));
        assertEquals(4, state(id));

        String paid = submit();
        OrderDetail p = detail(paid);
        synchronized (server) {
            // The state is set on the server, and getDetail is called directly to load it again;
            // at state 1 no buttons are shown.
            order(paid).state = 1;
        }
        p.getDetail(); // as on the return from paying
        pumpUntil(() -> text(p, R.id.order_state).equals("等待发货"));
        assertEquals(View.GONE, p.findViewById(R.id.order_btn).getVisibility());
    }

    // Rule: CouponList type 1 refuses expired coupons and unmet minimums, returns a valid one.
    @Test
    public void couponChoiceChecksExpiryAndMinimum() {
        login();
        synchronized (server) {
            // Coupons 2 and 3 are given to user 1, so the list holds the coupons tapped below at
            // positions 1 and 2.
            server.coupons.get(2).uid = 1;
            server.coupons.get(3).uid = 1;
        }
        // With a total of 30, position 1 is refused as expired and position 2 as not meeting its
        // minimum; neither finishes the list, while position 0 returns its id, title, price and
        // code.
        CouponList c = coupons(30);
        ListView list = (ListView) c.findViewById(R.id.coupon_list);
        shadowOf(list).performItemClick(1);
        assertEquals("该优惠券已失效!", dialog());
        shadowOf(list).performItemClick(2);
        assertEquals("不满足该优惠券使用条件!", dialog());
        assertFalse(c.isFinishing());
        shadowOf(list).performItemClick(0);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Intent r = shadowOf(c).getResultIntent();
        assertEquals("1", r.getStringExtra("id"));
        assertEquals("新人专享券", r.getStringExtra("title"));
        assertEquals(10, Double.parseDouble(r.getStringExtra("price")), 0);
        assertEquals("WELCOME10", r.getStringExtra("code"));
    }

    // Rule: OrderDetail offers cancel + 立即付款 at state 0, only 确认收货 at 2, nothing at 1, 3, 4.
    @Test
    public void orderDetailButtonsFollowTheState() throws Exception {
        login();
        MyApp.saveMerId("1");
        String[] labels = {"待支付", "等待发货", "等待收货", "已完成", "已取消"};
        for (int s = 0; s < 5; s++) {
            synchronized (server) {
                server.orders.get(0).state = s;
            }
            OrderDetail d = detail("1");
            assertEquals(labels[s], text(d, R.id.order_state));
            // The button bar shows only at state 0 or 2; at 2 the cancel button is INVISIBLE and
            // the pay button reads 确认收货.
            boolean any = s == 0 || s == 2;
            assertEquals(any ? View.VISIBLE : View.GONE, d.findViewById(R.id.order_btn).getVisibility());
            if (any) {
                assertEquals(s == 0 ? View.VISIBLE : View.INVISIBLE, d.findViewById(R.id.order_cancle_btn).getVisibility());
                assertEquals(s == 0 ? "立即付款" : "确认收货", text(d, R.id.order_pay_btn));
            }
        }
    }
}
