/*
 * Robolectric tests of browsing: search, product detail, the banner topic pages and the award
 * page, checked against the stub server's catalogue. The class also holds static helpers that
 * AccountTest and CartOrderTest import: they read list rows, follow launched intents, wait for
 * pictures and trigger a pull-to-refresh. Row helpers drain the main looper before reading, so
 * adapter changes are laid out first. Server fields are changed inside synchronized(server)
 * blocks.
 */
package zaltaren.dashehui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.*;

public class BrowseTest extends ShopTest {
    /**
     * getChildAt counts laid-out children, so i is a position among rows on screen, not in the
     * adapter data.
     */
    static View row(android.app.Activity a, int list, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((AdapterView<?>) a.findViewById(list)).getChildAt(i);
    }

    /**
     * Collects the chosen TextView's text from each laid-out row in screen order; rows that are
     * not laid out are left out.
     */
    static List<String> names(android.app.Activity a, int list, int name) {
        AdapterView<?> v = a.findViewById(list);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < v.getChildCount(); i++) out.add(((TextView) v.getChildAt(i).findViewById(name)).getText().toString());
        return out;
    }

    /**
     * Fails unless the next started activity has the given class, then opens that same intent so
     * its extras reach the new screen.
     */
    static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> screen) {
        Intent i = next(from);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return open(screen, i);
    }

    // Search lists matches without a buy button, opens the detail, refuses an empty keyword, shows no result.
    @Test
    public void search() {
        MainActivity m = main();
        click(m, R.id.search_btn);
        Search s = follow(m, Search.class);
        // An empty keyword is refused before any search.
        click(s, R.id.search_btn);
        assertEquals("请输入搜索关键词", dialog());
        ((EditText) s.findViewById(R.id.search_key)).setText("牛奶");
        click(s, R.id.search_btn);
        pumpUntil(() -> ((AdapterView<?>) s.findViewById(R.id.search_result)).getCount() == 2);
        assertEquals(List.of("纯牛奶", "牛奶巧克力"), names(s, R.id.search_result, R.id.banner_item_title));
        // Search rows use the banner row layout with the buy button hidden.
        assertEquals(View.GONE, row(s, R.id.search_result, 0).findViewById(R.id.banner_buy_btn).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.search_no_result).getVisibility());
        row(s, R.id.search_result, 1).findViewById(R.id.banner_item).performClick();
        Intent detail = next(s);
        assertEquals(ProductDetail.class.getName(), detail.getComponent().getClassName());
        // The second match carries pid 8 to the detail screen.
        assertEquals(8, detail.getIntExtra("pid", 0));
        ((EditText) s.findViewById(R.id.search_key)).setText("xyz");
        // A keyword with no matches shows the no-result view and a toast.
        click(s, R.id.search_btn);
        pumpUntil(() -> s.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
        assertEquals("暂无数据！", toast());
    }

    // Product detail shows the product, hides an equal origin price, shows empty stock, +/- cart, cart icon.
    @Test
    public void productDetail() {
        MainActivity m = main();
        // The first home grid item is expected to be product 4, since the cart count for pid 4 is
        // checked after adding.
        row(m, R.id.home_grid, 0).findViewById(R.id.hot_sale_item).performClick();
        ProductDetail d = follow(m, ProductDetail.class);
        pumpUntil(() -> text(d, R.id.product_name).equals("纯牛奶"));
        assertEquals("纯牛奶", text(d, R.id.product_title));
        assertEquals("￥39.90", text(d, R.id.product_sale_price));
        // The origin price is expected to be visible with the strike-through paint flag set.
        TextView origin = d.findViewById(R.id.product_origin_price);
        assertEquals("￥45.00", origin.getText().toString());
        assertEquals(View.VISIBLE, origin.getVisibility());
        assertTrue((origin.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("品牌: 草原牧场", text(d, R.id.product_brand));
        assertEquals("产品规格: 250ml*12", text(d, R.id.product_specification));
        assertEquals("保质天数: 180", text(d, R.id.product_expire));
        assertEquals(View.GONE, d.findViewById(R.id.product_empty_stock).getVisibility());
        android.view.ViewGroup detail = d.findViewById(R.id.product_detail);
        // The detail area holds one image here, which must finish loading like the cover.
        assertEquals(1, detail.getChildCount());
        pictures(d.findViewById(R.id.product_cover), (ImageView) detail.getChildAt(0));
        // Two adds set both the amount and the badge to 2; two deletes return the amount to 0,
        // hide the badge dot and empty the cart store.
        click(d, R.id.product_add);
        click(d, R.id.product_add);
        assertEquals("2", text(d, R.id.product_amount));
        assertEquals("2", text(d, R.id.dot_text));
        assertEquals(2, MyApp.getItemNum(4));
        click(d, R.id.product_del);
        click(d, R.id.product_del);
        assertEquals("0", text(d, R.id.product_amount));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.dot).getVisibility());
        assertTrue(MyApp.isEmpty());
        // The cart tab leads to Login while logged out, and to Cart after login.
        click(d, R.id.tab_cart);
        assertEquals(Login.class.getName(), next(d).getComponent().getClassName());
        login();
        click(d, R.id.tab_cart);
        assertEquals(Cart.class.getName(), next(d).getComponent().getClassName());

        // Grid items 1 and 2 cover the empty-stock case and the hidden origin price case.
        row(m, R.id.home_grid, 1).findViewById(R.id.hot_sale_item).performClick();
        ProductDetail yogurt = follow(m, ProductDetail.class);
        pumpUntil(() -> text(yogurt, R.id.product_name).equals("原味酸奶"));
        assertEquals(View.VISIBLE, yogurt.findViewById(R.id.product_empty_stock).getVisibility());
        row(m, R.id.home_grid, 2).findViewById(R.id.hot_sale_item).performClick();
        ProductDetail water = follow(m, ProductDetail.class);
        pumpUntil(() -> text(water, R.id.product_name).equals("天然矿泉水"));
        assertEquals(View.INVISIBLE, water.findViewById(R.id.product_origin_price).getVisibility());
    }

    /** Waits until each view shows its downloaded picture. */
    static void pictures(ImageView... views) {
        for (ImageView v : views) {
            // Up to 100 rounds of 100 ms looper time, so each picture gets about 10 seconds of
            // simulated time before assertNotNull fails.
            for (int i = 0; i < 100 && v.getDrawable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                settle();
            }
            assertNotNull(v.getDrawable());
        }
    }

    /**
     * Reads the private mListener field by reflection and calls onRefresh directly, without
     * simulating a drag. If no listener was set, the value is null and the call throws
     * NullPointerException.
     */
    static void refresh(SwipeRefreshLayout r) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(r)).onRefresh();
    }

    /**
     * getCount is the adapter's full size, unlike row and names, which see only laid-out children.
     */
    static int count(android.app.Activity a, int list) {
        return ((AdapterView<?>) a.findViewById(list)).getCount();
    }

    // Promotion, exchange and recommendation pages: topic, grid with cart controls, refresh, cart icon.
    @Test
    public void bannerPages() throws Exception {
        MainActivity m = main();
        click(m, R.id.home_onsale);
        BannerActivity promo = follow(m, BannerActivity.class);
        // The promotion page lists three products, and the add and delete controls on each row
        // change the cart store and the badge.
        pumpUntil(() -> count(promo, R.id.banner_list) == 3);
        assertEquals("促销商品", text(promo, R.id.banner_topic));
        pictures(promo.findViewById(R.id.banner_cover));
        assertEquals(List.of("红富士苹果", "智利车厘子", "牛奶巧克力"), names(promo, R.id.banner_list, R.id.hotsale_title));
        row(promo, R.id.banner_list, 1).findViewById(R.id.hotsale_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MyApp.getItemNum(3));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.dot).getVisibility());
        assertEquals("1", text(promo, R.id.dot_text));
        row(promo, R.id.banner_list, 1).findViewById(R.id.hotsale_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApp.isEmpty());
        assertEquals(View.INVISIBLE, promo.findViewById(R.id.dot).getVisibility());
        click(promo, R.id.tab_cart);
        assertEquals(Login.class.getName(), next(promo).getComponent().getClassName());
        login();
        click(promo, R.id.tab_cart);
        assertEquals(Cart.class.getName(), next(promo).getComponent().getClassName());
        // Setting type 0 on the server product at index 8 should remove one row from the promotion
        // page after a refresh.
        synchronized (server) {
            server.products.get(8).type = 0;
        }
        refresh(promo.findViewById(R.id.refresh));
        pumpUntil(() -> count(promo, R.id.banner_list) == 2);

        // The exchange entry opens the same BannerActivity with its own topic and list.
        click(m, R.id.home_convert);
        BannerActivity exchange = follow(m, BannerActivity.class);
        pumpUntil(() -> count(exchange, R.id.banner_list) == 3);
        assertEquals("兑换商品", text(exchange, R.id.banner_topic));
        assertEquals(List.of("纯牛奶", "原味酸奶", "天然矿泉水"), names(exchange, R.id.banner_list, R.id.hotsale_title));

        AdapterView<?> rcmd = m.findViewById(R.id.home_list);
        // Clicking the first recommendation row opens a topic page.
        rcmd.performItemClick(row(m, R.id.home_list, 0), 0, 0);
        BannerActivity topic = follow(m, BannerActivity.class);
        pumpUntil(() -> count(topic, R.id.banner_list) == 3);
        assertEquals("当季鲜果", text(topic, R.id.banner_topic));
        assertEquals(List.of("红富士苹果", "海南香蕉", "智利车厘子"), names(topic, R.id.banner_list, R.id.hotsale_title));
    }

    // The award page's URL from Banner/award loads in the WebView; ret 0 toasts the info.
    @Test
    public void award() {
        MainActivity m = main();
        click(m, R.id.home_reward);
        // The same intent is reused below to open a second Award after the award title is cleared.
        Intent intent = next(m);
        Award a = open(Award.class, intent);
        WebView web = a.findViewById(R.id.web);
        pumpUntil(() -> ShopServer.AWARD_URL.equals(shadowOf(web).getLastLoadedUrl()));
        synchronized (server) {
            // With the title cleared, the page toasts and loads no URL.
            server.awardTitle = null;
        }
        Award none = open(Award.class, intent);
        pumpUntil(() -> "暂无活动".equals(toast()));
        assertNull(shadowOf((WebView) none.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
