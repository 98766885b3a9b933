/*
 * Robolectric tests of the cart store, which is shared by the market list, the home grid and
 * product detail. They cover stock limits, counts and totals, removal at zero, and the badge that
 * shows the item count. Row controls are clicked and then the main looper is drained, so state is
 * read after queued work has run. A hidden TextView reads as an empty string, so a hidden badge
 * compares equal to "".
 */
package zaltaren.dashehui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import zaltaren.dashehui.activity.Cart;
import zaltaren.dashehui.activity.MainActivity;
import zaltaren.dashehui.activity.ProductDetail;

public class CartTest extends ShopTest {
    static void tap(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shows(View row, int id) {
        TextView t = (TextView) row.findViewById(id);
        // Returns "" for INVISIBLE or GONE, so hidden and blank fields compare the same.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static String badge(Activity a) {
        return shows(a.getWindow().getDecorView(), R.id.dot_text);
    }

    /**
     * Opens ProductDetail for pid by a direct intent and waits until the product name is filled
     * in.
     */
    static ProductDetail detail(int pid) {
        ProductDetail p = open(ProductDetail.class, new Intent(app(), ProductDetail.class).putExtra("pid", pid));
        pumpUntil(() -> text(p, R.id.product_name).length() > 0);
        return p;
    }

    @Test // +/- on a market row stops at stock and drops the entry at 0; the main screen's badge follows by broadcast and on resume
    public void rowControlsChangeTheCartAndTheBadge() {
        // The controller is kept so that MainActivity can be paused, stopped and resumed by hand
        // later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        pumpUntil(() -> MainScreenTest.home(m));
        click(m, R.id.tab_market);
        ListView pros = (ListView) m.findViewById(R.id.pro_list);
        pumpUntil(() -> pros.getAdapter() != null);
        settle();
        MainScreenTest.lay();
        View apple = pros.getChildAt(0), banana = pros.getChildAt(1);
        // Three adds stop at 2 with a stock warning, so the cart never holds more bananas than the
        // 2 allowed.
        for (int i = 0; i < 3; i++) tap(banana, R.id.pro_add);
        assertEquals("库存不足", toast());
        assertEquals("2", shows(banana, R.id.pro_amount));
        assertEquals("2", badge(m));
        tap(apple, R.id.pro_add);
        assertEquals("3", badge(m));
        tap(banana, R.id.pro_del);
        tap(banana, R.id.pro_del);
        assertEquals("", shows(banana, R.id.pro_amount));
        assertEquals(View.INVISIBLE, banana.findViewById(R.id.pro_del).getVisibility());
        assertEquals(0, MyApp.getItemNum(2));
        assertEquals("1", badge(m));
        tap(apple, R.id.pro_del);
        assertTrue(MyApp.isEmpty());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.dot).getVisibility());
        assertEquals("", badge(m));

        // A change made on the detail screen while Main is stopped must appear on Main's badge
        // after restart and resume.
        tap(apple, R.id.pro_item);
        Intent i = next(m);
        c.pause().stop();
        ProductDetail p = open(ProductDetail.class, i);
        pumpUntil(() -> "红富士苹果".equals(text(p, R.id.product_name)));
        click(p, R.id.product_add);
        c.restart().resume();
        assertEquals(View.VISIBLE, m.findViewById(R.id.dot).getVisibility());
        assertEquals("1", badge(m));
    }

    @Test // Rule: a product out of stock is not added, from the home grid, a market row or its detail
    public void noStockNoFirstAdd() {
        MainActivity m = main();
        MainScreenTest.lay();
        // Home grid item 1 is out of stock, so add only shows the toast.
        tap(((GridView) m.findViewById(R.id.home_grid)).getChildAt(1), R.id.hotsale_add);
        assertEquals("库存不足", toast());
        click(m, R.id.tab_market);
        ListView pros = (ListView) m.findViewById(R.id.pro_list);
        pumpUntil(() -> pros.getAdapter() != null);
        settle();
        ((RadioGroup) m.findViewById(R.id.sort_list)).getChildAt(1).performClick();
        // After the second sort option is applied, row 1 is expected to hold an out-of-stock
        // product.
        settle();
        MainScreenTest.lay();
        // Toasts are cleared before each try, so each assertion sees only the new toast.
        ShadowToast.reset();
        tap(pros.getChildAt(1), R.id.pro_add);
        assertEquals("库存不足", toast());
        assertEquals("", shows(pros.getChildAt(1), R.id.pro_amount));
        ShadowToast.reset();
        // pid 5 is expected to be out of stock as well.
        click(detail(5), R.id.product_add);
        assertEquals("库存不足", toast());
        assertTrue(MyApp.isEmpty());
    }

    @Test // Rule: the cart store keeps each product within its stock, totals count and price over its entries and drops an entry at 0
    public void cartStoreLimitsTotalsAndRemoves() {
        login();
        ProductDetail banana = detail(2);
        for (int i = 0; i < 3; i++) click(banana, R.id.product_add);
        assertEquals("库存不足", toast());
        assertEquals("2", text(banana, R.id.product_amount));
        ProductDetail apple = detail(1);
        click(apple, R.id.product_add);
        assertEquals("3", badge(apple));
        assertEquals(3, MyApp.getTotalNum());
        // 2 × 8 + 9.9 = 25.9, which Cart shows as ¥ 25.90元.
        assertEquals(2 * 8 + 9.9, MyApp.getTotalPrice(), 1e-9);
        click(apple, R.id.tab_cart);
        Activity cart = open(Cart.class, next(apple));
        assertEquals("¥ 25.90元", text(cart, R.id.cart_total_price));

        // Removing both bananas drops that entry, leaving one entry and the apple's 9.9.
        click(banana, R.id.product_del);
        click(banana, R.id.product_del);
        assertEquals("0", text(banana, R.id.product_amount));
        assertEquals(1, MyApp.getItemList().size());
        assertEquals(9.9, MyApp.getTotalPrice(), 1e-9);
        click(apple, R.id.product_del);
        assertTrue(MyApp.isEmpty());
        assertEquals(0, MyApp.getTotalNum());
        assertEquals(View.INVISIBLE, apple.findViewById(R.id.dot).getVisibility());
    }
}
