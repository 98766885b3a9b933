/*
 * Robolectric tests of the account screens: logging in with an SMS code, and editing the address
 * book. They click through real activities and check the stub server's in-memory records. Helpers
 * here log in and open the address list, look up a server address by id, press OK on the newest
 * alert dialog, and set field text. The list helpers come from BrowseTest through a static import.
 * The tests read or change server fields only inside synchronized(server) blocks. Asynchronous
 * results are awaited by passing a condition to pumpUntil.
 */
package zaltaren.dashehui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zaltaren.dashehui.BrowseTest.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.ShopServer;
import zaltaren.dashehui.activity.*;

public class AccountTest extends ShopTest {
    /**
     * Clicks the positive button of the latest alert dialog, then drains the main looper so the
     * click's queued work runs before the test goes on.
     */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Logs in first, because the address entry is reached from the personal tab; follow asserts
     * that AddressList was launched and opens it.
     */
    AddressList openAddressBook() {
        login();
        MainActivity m = main();
        click(m, R.id.tab_personal);
        settle();
        click(m, R.id.user_address);
        AddressList list = follow(m, AddressList.class);
        return list;
    }

    /**
     * Returns null when no record has that id, which the delete checks rely on.
     */
    ShopServer.Address address(int id) {
        synchronized (server) {
            for (ShopServer.Address a : server.addresses) if (a.id == id) return a;
        }
        return null;
    }

    // Code request (empty phone, 60 s countdown), login checks, then register, log in, store the user, open main.
    @Test
    public void loginWithCode() throws Exception {
        MainActivity m = main();
        click(m, R.id.tab_personal);
        Login l = follow(m, Login.class);
        click(l, R.id.getcode);
        // Asking for a code with the phone field empty is refused by a dialog.
        assertEquals("请输入手机号码!", dialog());
        String phone = "13700000000";
        type(l, R.id.login_phone, phone);
        click(l, R.id.getcode);
        Button code = l.findViewById(R.id.getcode);
        // A valid phone starts a 60-second countdown on the code button and makes it unclickable.
        assertEquals("60s后重新获取", code.getText().toString());
        assertFalse(code.isClickable());
        // Reads Login's private retCode by reflection and waits until it is non-null before trying
        // to log in.
        java.lang.reflect.Field got = Login.class.getDeclaredField("retCode");
        got.setAccessible(true);
        pumpUntil(() -> {
            try {
                return got.get(l) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Login with a phone but no code is refused.
        click(l, R.id.login);
        assertEquals("请输入手机号码和验证码!", dialog());
        String sent;
        synchronized (server) {
            sent = server.codes.get(phone);
        }
        // Appending a digit makes a code longer than the one the server stored for this phone, so
        // it cannot match.
        type(l, R.id.login_password, sent + "9");
        click(l, R.id.login);
        assertEquals("验证码不正确!", dialog());
        // Twenty seconds of looper time move the label from 60s to 40s. Another 41 seconds pass
        // zero, so the button returns to its first label and becomes clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("40s后重新获取", code.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isClickable());
        type(l, R.id.login_password, sent);
        click(l, R.id.login);
        pumpUntil(MyApp::isLogin);
        // The new account is expected to be the third user: uid "3", stored at index 2 of the
        // server's user list.
        assertEquals("3", MyApp.getUid());
        assertEquals(phone, MyApp.getPhoneNum());
        assertEquals(MainActivity.class.getName(), next(l).getComponent().getClassName());
        synchronized (server) {
            assertEquals(phone, server.users.get(2).phone);
        }
    }

    // Address book: back while loading ends it; first made default, tap sets default, long press deletes, edit/add open EditAddress, empty view, refresh.
    @Test
    public void addressBook() throws Exception {
        // Clears address 1's default flag and adds a second address for uid 1, so both rows load
        // and neither starts as default.
        synchronized (server) {
            server.addresses.get(0).isDefault = false;
            ShopServer.Address b = new ShopServer.Address();
            b.id = 2; b.uid = 1; b.name = "李四"; b.phone = "13700000000"; b.city = "北京市"; b.address = "王府井1号";
            server.addresses.add(b);
        }
        synchronized (server) { // no answer before the user leaves
            click(Robolectric.buildActivity(AddressList.class).setup().get(), R.id.back);
            assertFalse(loading());
        }
        AddressList al = openAddressBook();
        // Waits for both rows and for the server to show address 1 marked default.
        pumpUntil(() -> count(al, R.id.address_list) == 2 && address(1).isDefault);
        assertEquals(List.of("张三", "李四"), names(al, R.id.address_list, R.id.name));
        assertEquals("北京市北京市东城区东华小区3号楼2单元201", names(al, R.id.address_list, R.id.address).get(0));
        // Tapping row 1 asks before changing the default. After OK, address 2 is flagged and
        // address 1 unflagged, so only one default remains.
        row(al, R.id.address_list, 1).performClick();
        assertEquals("设为默认地址?", dialog());
        ok();
        pumpUntil(() -> "设置默认地址成功".equals(dialog()));
        assertTrue(address(2).isDefault);
        assertFalse(address(1).isDefault);

        // The edit button passes the address id as a string extra together with the edit title;
        // the add button passes only the add title.
        row(al, R.id.address_list, 0).findViewById(R.id.edit_btn).performClick();
        Intent edit = next(al);
        assertEquals(EditAddress.class.getName(), edit.getComponent().getClassName());
        assertEquals("修改地址", edit.getStringExtra("title"));
        assertEquals("1", edit.getStringExtra("id"));
        click(al, R.id.add_address);
        assertEquals("新增地址", next(al).getStringExtra("title"));

        // A long press asks for confirmation, then removes both the row and the server record.
        row(al, R.id.address_list, 1).performLongClick();
        assertEquals("确认删除?", dialog());
        ok();
        pumpUntil(() -> "删除收货地址成功".equals(dialog()) && count(al, R.id.address_list) == 1);
        assertNull(address(2));
        row(al, R.id.address_list, 0).performLongClick();
        ok();
        // Deleting the last row shows the empty view.
        pumpUntil(() -> al.findViewById(R.id.empty_address).getVisibility() == View.VISIBLE);
        assertEquals(0, count(al, R.id.address_list));

        // An address added on the server appears only after the refresh listener reloads the list.
        synchronized (server) {
            ShopServer.Address c = new ShopServer.Address();
            c.id = 3; c.uid = 1; c.name = "王五"; c.phone = "13600000000"; c.city = "北京市"; c.address = "西单2号";
            server.addresses.add(c);
        }
        refresh(al.findViewById(R.id.addRefresh));
        pumpUntil(() -> count(al, R.id.address_list) == 1);
        assertEquals(List.of("王五"), names(al, R.id.address_list, R.id.name));
    }

    // Edit an address: empty field refused, add closes after the server's info, change keeps the screen.
    @Test
    public void editAddress() {
        // Only the seeded address is listed before adding.
        AddressList al = openAddressBook();
        pumpUntil(() -> count(al, R.id.address_list) == 1);
        click(al, R.id.add_address);
        EditAddress add = follow(al, EditAddress.class);
        assertEquals("新增地址", text(add, R.id.add_title));
        type(add, R.id.add_name, "王五");
        type(add, R.id.add_phone, "13600000000");
        type(add, R.id.add_city, "北京市");
        // Saving with the detail line blank is refused.
        click(add, R.id.save);
        assertEquals("请补全信息!", dialog());
        type(add, R.id.add_detail_address, "西单2号");
        click(add, R.id.save);
        pumpUntil(() -> "增加收货地址成功".equals(dialog()));
        ok();
        // After a successful add, OK finishes the edit screen; the new record gets id 2 and uid 1
        // of the logged-in user.
        assertTrue(add.isFinishing());
        ShopServer.Address made = address(2);
        assertEquals(1, made.uid);
        assertEquals(List.of("王五", "13600000000", "北京市", "西单2号"), List.of(made.name, made.phone, made.city, made.address));

        // Editing row 0 prefills the form from address 1. After saving a change and pressing OK,
        // the screen stays open.
        row(al, R.id.address_list, 0).findViewById(R.id.edit_btn).performClick();
        EditAddress change = follow(al, EditAddress.class);
        assertEquals("修改地址", text(change, R.id.add_title));
        assertEquals("张三", text(change, R.id.add_name));
        assertEquals("3号楼2单元201", text(change, R.id.add_detail_address));
        type(change, R.id.add_name, "张三丰");
        click(change, R.id.save);
        pumpUntil(() -> "修改收货地址成功".equals(dialog()));
        ok();
        assertFalse(change.isFinishing());
        assertEquals("张三丰", address(1).name);
    }
}
