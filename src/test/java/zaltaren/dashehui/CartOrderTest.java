/*
 * Robolectric tests of the cart and order flow: contents and totals, choosing an address and a
 * delivery time, submitting an order, and the checks that block a submit. Helpers open Cart's
 * delivery-time dialog and flatten its view tree to find the NumberPicker wheels and the confirm
 * button. spin moves a wheel so that its change listener fires. Expected slot lists come from
 * hours, which builds one-hour labels up to 22:00.
 */
package zaltaren.dashehui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zaltaren.dashehui.BrowseTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.*;

public class CartOrderTest extends ShopTest {
    /**
     * Depth-first walk that adds each view before its children, so wheels and buttons come out in
     * layout order; out is filled in place and returned.
     */
    static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Taps the time field, asserts that the latest dialog is showing, and returns every view in
     * its window, starting with the decor view.
     */
    static List<View> picker(Cart c) {
        click(c, R.id.cart_time_picker);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return views(d.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * i counts only NumberPickers in walk order, so 0 is the left (day) wheel and 1 the right
     * (slot) wheel.
     */
    static NumberPicker wheel(List<View> picker, int i) {
        return (NumberPicker) picker.stream().filter(v -> v instanceof NumberPicker).toList().get(i);
    }

    static List<String> shown(List<View> picker, int i) {
        return List.of(wheel(picker, i).getDisplayedValues());
    }

    /**
     * Clicks the first button labelled 确定; get throws if there is none.
     */
    static void confirm(List<View> picker) {
        picker.stream().filter(v -> v instanceof Button && "确定".equals(((Button) v).getText().toString())).findFirst().get().performClick();
    }

    /**
     * Calls NumberPicker's private setValueInternal with notify true, so OnValueChangeListener
     * fires and the slot wheel is reloaded; a plain setValue does not notify.
     */
    static void spin(NumberPicker w, int value) throws Exception {
        java.lang.reflect.Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(w, value, true);
    }

    /**
     * For example, hours(20) gives 20:00-21:00 and 21:00-22:00; any start of 22 or later gives an
     * empty list.
     */
    static List<String> hours(int from) {
        List<String> out = new ArrayList<>();
        for (int h = from; h < 22; h++) out.add(String.format("%02d:00-%02d:00", h, h + 1));
        return out;
    }

    static Cart cart(Activity from) {
        click(from, R.id.tab_cart);
        return follow(from, Cart.class);
    }

    /**
     * Presses the add button on a laid-out row of a product grid or list.
     */
    static void add(Activity a, int list, int row) {
        row(a, list, row).findViewById(R.id.hotsale_add).performClick();
    }

    // Cart items, +/- and total, default and chosen address, time, remark; submit makes the order and opens PayActivity.
    @Test
    public void cartAndOrder() throws Exception {
        // A second address for uid 1 gives the address chooser two rows.
        synchronized (server) {
            ShopServer.Address b = new ShopServer.Address();
            b.id = 2; b.uid = 1; b.name = "李四"; b.phone = "13700000000"; b.city = "北京市"; b.address = "王府井1号";
            server.addresses.add(b);
        }
        login();
        MainActivity m = main();
        add(m, R.id.home_grid, 0);
        add(m, R.id.home_grid, 2);
        Cart c = cart(m);
        pumpUntil(() -> text(c, R.id.cart_default_name).equals("张三"));
        assertEquals("13800000000", text(c, R.id.cart_default_phone));
        assertEquals("北京市东城区东华小区3号楼2单元201", text(c, R.id.cart_default_address));
        assertEquals(List.of("纯牛奶", "天然矿泉水"), names(c, R.id.cart_merchant_list, R.id.cart_product));
        // Two items total 75.90. One more milk at 39.90 makes 115.80, and removing the water
        // (36.00) leaves 2 × 39.90 = 79.80.
        assertEquals("¥ 75.90元", text(c, R.id.cart_total_price));
        row(c, R.id.cart_merchant_list, 0).findViewById(R.id.cart_add).performClick();
        assertEquals("2", names(c, R.id.cart_merchant_list, R.id.cart_amount).get(0));
        assertEquals("¥ 115.80元", text(c, R.id.cart_total_price));
        // Deleting the water row's only unit removes the row.
        row(c, R.id.cart_merchant_list, 1).findViewById(R.id.cart_del).performClick();
        assertEquals(List.of("纯牛奶"), names(c, R.id.cart_merchant_list, R.id.cart_product));
        assertEquals("¥ 79.80元", text(c, R.id.cart_total_price));

        // Address selection opens AddressList with type 1. Picking a row finishes it, and its
        // result intent is handed back to Cart by receiveResult.
        click(c, R.id.cart_address);
        Intent choose = next(c);
        assertEquals(1, choose.getIntExtra("type", -1));
        AddressList al = open(AddressList.class, choose);
        pumpUntil(() -> count(al, R.id.address_list) == 2);
        row(al, R.id.address_list, 1).performClick();
        assertTrue(al.isFinishing());
        shadowOf(c).receiveResult(choose, Activity.RESULT_OK, shadowOf(al).getResultIntent());
        assertEquals("李四", text(c, R.id.cart_default_name));
        assertEquals("北京市王府井1号", text(c, R.id.cart_default_address));

        // Confirming without moving the wheels takes the first entry of each, which gives the
        // immediate-delivery label.
        List<View> p = picker(c);
        confirm(p);
        assertEquals("今天闪电送达", text(c, R.id.cart_dispath_time));
        ((android.widget.EditText) c.findViewById(R.id.cart_remark)).setText("请放门口");
        click(c, R.id.cart_submit);
        // A successful submit empties the cart store, finishes Cart, and opens PayActivity with
        // the new order id.
        pumpUntil(MyApp::isEmpty);
        Intent pay = next(c);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("2", pay.getStringExtra("orderId"));
        assertTrue(c.isFinishing());
        synchronized (server) {
            // The new order is at index 1 and keeps the chosen receiver, time and remark. Stock at
            // index 4 is expected to be 28 after ordering two, while index 6, whose item was
            // removed from the cart, stays at 100.
            ShopServer.Order o = server.orders.get(1);
            assertEquals(List.of(2, 1, 1, 0), List.of(o.id, o.uid, o.merId, o.state));
            assertEquals(List.of("李四", "北京市王府井1号", "今天闪电送达", "请放门口"), List.of(o.receiver, o.address, o.sendTime, o.remark));
            assertEquals(1, o.items.size());
            assertEquals(List.of(4, 2), List.of(o.items.get(0).productId, o.items.get(0).amount));
            assertEquals(79.8, o.total, 1e-9);
            assertEquals(28, server.products.get(4).stock);
            assertEquals(100, server.products.get(6).stock);
        }
    }

    // Rule: Cart.pickDispatchTime: before hours whole days from today, during hours 闪电送达 then the rest, after hours tomorrow on.
    @Test
    public void deliverySlots() throws Exception {
        login();
        synchronized (server) {
            // Only the merchant's start time changes between the first two picker openings, so the
            // difference in today's slots comes from that field.
            server.merchants.get(0).startTime = "12:00";
        }
        List<View> p = picker(cart(main()));
        assertEquals(List.of("今天", "明天", "后天"), shown(p, 0));
        assertEquals(hours(12), shown(p, 1));

        synchronized (server) {
            server.merchants.get(0).startTime = "08:00";
        }
        Cart c = cart(main());
        p = picker(c);
        assertEquals(List.of("今天", "明天", "后天"), shown(p, 0));
        List<String> today = new ArrayList<>(List.of("闪电送达"));
        today.addAll(hours(11));
        assertEquals(today, shown(p, 1));
        // Moving the day wheel to tomorrow reloads slots starting at 08:00 with no immediate
        // option. Slot index 2 is 10:00-11:00.
        spin(wheel(p, 0), 1);
        assertEquals(hours(8), shown(p, 1));
        wheel(p, 1).setValue(2);
        confirm(p);
        assertEquals("明天10:00-11:00", text(c, R.id.cart_dispath_time));

        // At 22:30 today is dropped, leaving only tomorrow and the day after.
        setClock(22, 30);
        p = picker(cart(main()));
        assertEquals(List.of("明天", "后天"), shown(p, 0));
        assertEquals(hours(8), shown(p, 1));
    }

    // Rule: Cart.submit refuses without an address, then without a time, then under ¥30, and sends nothing.
    @Test
    public void submitRefusals() {
        // Saves user 2 directly, without the login helper; the cart then shows the add-address
        // prompt instead of an address.
        MyApp.saveUserInfo("2", "13900000000");
        MainActivity m = main();
        click(m, R.id.home_onsale);
        BannerActivity promo = follow(m, BannerActivity.class);
        pumpUntil(() -> count(promo, R.id.banner_list) == 3);
        // One apple at 9.9 is under the ¥30 minimum, which leaves 30 − 9.9 = 20.1 to go.
        add(promo, R.id.banner_list, 0);
        Cart c = cart(promo);
        pumpUntil(() -> c.findViewById(R.id.cart_choose_address).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.findViewById(R.id.cart_address).getVisibility());
        click(c, R.id.cart_submit);
        assertEquals("请添加收货地址!", dialog());

        login();
        Cart c1 = cart(promo);
        pumpUntil(() -> text(c1, R.id.cart_default_name).equals("张三"));
        click(c1, R.id.cart_submit);
        assertEquals("请选择收货时间!", dialog());
        confirm(picker(c1));
        click(c1, R.id.cart_submit);
        assertEquals("还差20.1元才可以送货哦!", dialog());
        // After the refusals, no activity is launched, the cart keeps its item, and the server
        // still holds only one order.
        settle();
        assertNull(next(c1));
        assertFalse(MyApp.isEmpty());
        synchronized (server) {
            assertEquals(1, server.orders.size());
        }
    }
}
