/*
 * Drives the account screens opened from the Personal tab against the stub server, then checks the
 * result both on screen and by logging in to the server again. Most tests sign in with
 * TestSupport, open MyAccount from the Personal tab, click through to a child screen with
 * startNext, and wait for it to finish. They then hand its result back with returnResult, because
 * nothing else delivers onActivityResult to the caller. The checks after each change log in again
 * through serverLogin and read the reply's state with state(), or open another screen. Toasts and
 * dialogs are read through the Robolectric shadows, so a check sees only the latest one.
 */
package com.belmerex.module.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.belmerex.module.purchase.activity.Card;
import com.belmerex.module.purchase.activity.Deal;
import com.belmerex.module.purchase.activity.Detail;
import com.belmerex.module.purchase.activity.ExpDeal;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The account screens that the Personal tab opens (MyAccount, ChangeName, ChangePsw, ChangeMobile,
 * MyAddress, AddAddress), logout, and the signed-in user as every screen reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts from the same TestSupport setup.
        TestSupport.prepare();
    }

    // ------------------------------------------------------------------ jobs

    /** Logout from MyAccount is in loginAndLogoutAsTheScreensReadThem. */
    @Test
    public void myAccountShowsTheNameAndTheMaskedMobile() {
        TestSupport.signIn(new String("demo"), "13800138000");
        MyAccount account = TestSupport.openAccount(TestSupport.openTab(R.id.main_rl_personal));
        assertEquals("demo", TestSupport.text(account, R.id.myaccount_showname));
        // The mobile is masked by keeping the first three and last four digits: 13800138000
        // becomes 138 + **** + 8000.
        assertEquals("138****8000", TestSupport.text(account, R.id.myaccount_mobile));
        assertEquals("更换", TestSupport.text(account, R.id.myaccount_changemobile));
    }

    @Test
    public void changeNameShowsTheNewNameAndTheServerKnowsIt() {
        TestSupport.signIn(new String("demo"), "13800138000");
        MainActivity main = TestSupport.openTab(R.id.main_rl_personal);
        MyAccount account = TestSupport.openAccount(main);
        account.findViewById(R.id.myaccount_ll_nickname).performClick();
        ChangeName changeName = TestSupport.startNext(account, ChangeName.class);
        assertEquals("demo", TestSupport.text(changeName, R.id.change_name_et));
        TestSupport.edit(changeName, R.id.change_name_et, "小明");
        changeName.findViewById(R.id.change_name_b).performClick();
        // The save finishes ChangeName, so waiting for isFinishing is what shows the server has
        // answered.
        TestSupport.waitUntil("the change", changeName::isFinishing);

        // Without this the MyAccount instance never receives ChangeName's result, and its name
        // label would still read demo.
        returnResult(account, changeName);
        assertEquals("小明", TestSupport.text(account, R.id.myaccount_showname));
        // Logging in with the new name and the unchanged password returning state 1 shows the
        // rename reached the server, not just the screen.
        assertEquals(1, state(TestSupport.serverLogin("小明", "123456")));
        // Switching to the buy tab and back makes the Personal tab redraw; idle then runs the
        // posted work so the new name is on screen.
        main.findViewById(R.id.main_rl_buy).performClick();
        main.findViewById(R.id.main_rl_personal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.screenText(main.getWindow().getDecorView()).contains("小明"));
    }

    @Test
    public void changePasswordThenTheNewOneSignsIn() {
        TestSupport.signIn(new String("demo"), "13800138000");
        MyAccount account = TestSupport.openAccount(TestSupport.openTab(R.id.main_rl_personal));
        account.findViewById(R.id.myaccount_modify).performClick();
        ChangePsw changePsw = TestSupport.startNext(account, ChangePsw.class);
        TestSupport.edit(changePsw, R.id.cpsw_oldpsw, "123456");
        TestSupport.edit(changePsw, R.id.cpsw_newpsw, "654321a");
        TestSupport.edit(changePsw, R.id.cpsw_repsw, "654321a");
        changePsw.findViewById(R.id.cpsw_ok).performClick();
        // Success is reported in a dialog rather than a toast, and ChangePsw only finishes once
        // that dialog's OK is clicked.
        Dialog dialog = TestSupport.waitForDialogWith(R.id.dialog_loginmsg_error);
        assertEquals("密码修改成功", ((TextView) dialog.findViewById(R.id.dialog_loginmsg_error)).getText().toString());
        dialog.findViewById(R.id.dialog_loginmsg_ok).performClick();
        assertTrue(changePsw.isFinishing());

        // After the change the old password gets state 2, while the new one gets state 1.
        assertEquals(2, state(TestSupport.serverLogin("demo", "123456")));
        assertEquals(1, state(TestSupport.serverLogin("demo", "654321a")));
    }

    @Test
    public void changeMobileWithTheCodeSentToTheNewNumber() {
        TestSupport.signIn(new String("demo"), "13800138000");
        MyAccount account = TestSupport.openAccount(TestSupport.openTab(R.id.main_rl_personal));
        account.findViewById(R.id.myaccount_item_mobile).performClick();
        ChangeMobile changeMobile = TestSupport.startNext(account, ChangeMobile.class);
        TestSupport.edit(changeMobile, R.id.cm_oldmobile, "13800138000");
        TestSupport.edit(changeMobile, R.id.cm_newmobile, "13600136000");
        changeMobile.findViewById(R.id.cm_btncode).performClick();
        // The code is sent to the new number, so the test polls the stub until a code for
        // 13600136000 exists and then types that same code.
        TestSupport.waitUntil("the code", () -> StubServer.lastCode("13600136000") != null);
        TestSupport.edit(changeMobile, R.id.cm_edtcode, StubServer.lastCode("13600136000"));
        changeMobile.findViewById(R.id.cm_ok).performClick();
        TestSupport.waitUntil("the change", changeMobile::isFinishing);

        returnResult(account, changeMobile);
        assertEquals("136****6000", TestSupport.text(account, R.id.myaccount_mobile));
        // The new mobile now works as a login name with the unchanged password.
        assertEquals(1, state(TestSupport.serverLogin("13600136000", "123456")));
    }

    @Test
    public void myAddressListsDeletesAddsAndEdits() {
        TestSupport.signIn(new String("demo"), "13800138000");
        MyAccount account = TestSupport.openAccount(TestSupport.openTab(R.id.main_rl_personal));
        account.findViewById(R.id.myaccount_address).performClick();
        MyAddress myAddress = TestSupport.startNext(account, MyAddress.class);
        // The signed-in user starts with two addresses in the stub.
        ListView list = loadedList(myAddress, 2);
        assertTrue(TestSupport.rows(list).contains("东长安街1号"));
        assertTrue(TestSupport.rows(list).contains("138****8000"));

        // delete the second address with its dialog; a failed request says so and keeps it
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        Dialog delete = ShadowDialog.getLatestDialog();
        // Only the next deladdress request gets a 500 with an empty body, so the first delete
        // fails and the retry on the same dialog goes through normally.
        StubServer.replyOnce("belmerex.user.deladdress", 500, "");
        delete.findViewById(R.id.dialog_addr_delete_d).performClick();
        Dialog failed = TestSupport.waitForDialogWith(R.id.dialog_loginmsg_error);
        assertEquals("地址删除失败", ((TextView) failed.findViewById(R.id.dialog_loginmsg_error)).getText().toString());
        assertTrue(TestSupport.rows(list).contains("建国路88号"));
        delete.findViewById(R.id.dialog_addr_delete_d).performClick();
        // String.valueOf turns a missing toast into text instead of null, so the check simply
        // keeps polling until the success toast appears.
        TestSupport.waitUntil("the delete", () -> "地址删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(TestSupport.rows(list).contains("建国路88号"));

        // add one
        myAddress.findViewById(R.id.myaddr_btn_add).performClick();
        AddAddress add = TestSupport.startNext(myAddress, AddAddress.class);
        TestSupport.edit(add, R.id.addaddr_realname, "李四");
        // 12345 fails the app's mobile check synchronously, so the toast can be read straight
        // after the click with no waiting.
        TestSupport.edit(add, R.id.addaddr_mobile, "12345");
        TestSupport.edit(add, R.id.addaddr_area, "北京市海淀区");
        TestSupport.edit(add, R.id.addaddr_address, "中关村大街27号");
        TestSupport.edit(add, R.id.addaddr_zipcode, "100080");
        add.findViewById(R.id.addaddr_save).performClick();
        // a mobile that the app's rule refuses is not sent
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        TestSupport.edit(add, R.id.addaddr_mobile, "13911112222");
        add.findViewById(R.id.addaddr_save).performClick();
        TestSupport.waitUntil("the save", add::isFinishing);
        returnResult(myAddress, add);
        // The count is 2 again: 2 at the start, minus the deleted one, plus the added one.
        loadedList(myAddress, 2);
        assertTrue(TestSupport.rows(list).contains("中关村大街27号"));

        // edit the first one
        shadowOf(list).performItemClick(0);
        AddAddress edit = TestSupport.startNext(myAddress, AddAddress.class);
        assertEquals("东长安街1号", TestSupport.text(edit, R.id.addaddr_address));
        TestSupport.edit(edit, R.id.addaddr_address, "东长安街2号");
        edit.findViewById(R.id.addaddr_save).performClick();
        TestSupport.waitUntil("the save", edit::isFinishing);
        returnResult(myAddress, edit);
        // The edit keeps the count at 2, so loadedList could not tell the reload happened; the
        // test waits for the new street instead.
        TestSupport.waitUntil("the reload", () -> TestSupport.rows(list).contains("东长安街2号"));
        assertFalse(TestSupport.rows(list).contains("东长安街1号"));
    }

    @Test
    public void myAddressSelectsTheAddressForExpDeal() {
        TestSupport.signIn(new String("demo"), "13800138000");
        // ExpDeal is built directly with the extras teamid, title and teamprice instead of being
        // reached through a Detail screen.
        Intent fromDetail = new Intent(RuntimeEnvironment.getApplication(), ExpDeal.class)
                .putExtra("teamid", 111).putExtra("title", "蓝牙耳机").putExtra("teamprice", "99");
        ExpDeal expDeal = Robolectric.buildActivity(ExpDeal.class, fromDetail).setup().get();
        // ExpDeal fills in the user's default address by itself once it loads, before anything is
        // selected.
        TestSupport.waitUntil("the default address", () -> TestSupport.text(expDeal, R.id.expdeal_addr).contains("东长安街1号"));
        expDeal.findViewById(R.id.expdeal_addrlayout).performClick();
        MyAddress myAddress = TestSupport.startNext(expDeal, MyAddress.class);
        ListView list = loadedList(myAddress, 2);

        // Clicking the row only marks it; the select button is what finishes MyAddress with the
        // chosen address.
        shadowOf(list).performItemClick(1);
        myAddress.findViewById(R.id.myaddr_btn_select).performClick();
        assertTrue(myAddress.isFinishing());
        returnResult(expDeal, myAddress);
        // The chosen address shows as name, full unmasked mobile, then area and street joined by a
        // comma.
        assertEquals("王小明 13800138000 北京市朝阳区,建国路88号", TestSupport.text(expDeal, R.id.expdeal_addr));
    }

    /** The user that a password login signs in is the one that every screen reads, until logout. */
    @Test
    public void loginAndLogoutAsTheScreensReadThem() {
        MainActivity main = TestSupport.openTab(R.id.main_rl_personal);
        main.findViewById(R.id.personal_btn_login).performClick();
        Login login = TestSupport.startNext(main, Login.class);
        TestSupport.edit(login, R.id.login_username, "demo");
        TestSupport.edit(login, R.id.login_passowrd, "123456");
        login.findViewById(R.id.login_login).performClick();
        TestSupport.waitUntil("the login", login::isFinishing);
        main = TestSupport.startNext(login, MainActivity.class);
        assertTrue(TestSupport.screenText(main.getWindow().getDecorView()).contains("demo"));
        // The same three probes run after logout: Detail's buy button, the Card screen's answer,
        // and the paid-order list.
        assertTrue(buyButtonOpens(Deal.class));
        assertEquals("该代金券已使用", cardAnswer("1000000000000003"));
        assertTrue(paidOrders().contains("1001"));

        MyAccount account = TestSupport.openAccount(main);
        account.findViewById(R.id.myaccount_btnlogout).performClick();
        // Clicking dialog_logout_text3 in the logout dialog confirms the logout, and MyAccount
        // then starts MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_text3).performClick();
        main = TestSupport.startNext(account, MainActivity.class);
        // After logout, the buy button no longer opens Deal, and Card and MyOrder answer with
        // login prompts instead of data.
        assertTrue(TestSupport.screenText(main.getWindow().getDecorView()).contains("您还没有登录"));
        assertFalse(buyButtonOpens(Deal.class));
        assertEquals("请登录", cardAnswer("1000000000000003"));
        assertEquals("请先登录", paidOrders());
    }

    // ------------------------------------------------------------------ rules checked before sending

    @Test
    public void changePasswordNeedsTheOldOneAndSixCharactersRepeated() {
        TestSupport.signIn(new String("demo"), "13800138000");
        // ChangePsw is built on its own, without MyAccount, because only its checks before sending
        // are tested here.
        ChangePsw changePsw = Robolectric.buildActivity(ChangePsw.class).setup().get();
        // Each row holds the old password, the new one, the repeat and the expected toast. In
        // order they cover an empty old password, a new one of 5 characters, an empty repeat, and
        // a repeat that differs.
        String[][] cases = {{"", "654321", "654321", "请输入旧密码"}, {"123456", "12345", "12345", "密码至少为6位"},
                {"123456", "654321", "", "请确认新密码"}, {"123456", "654321", "654322", "两次输入的密码不同"}};
        for (String[] c : cases) {
            TestSupport.edit(changePsw, R.id.cpsw_oldpsw, c[0]);
            TestSupport.edit(changePsw, R.id.cpsw_newpsw, c[1]);
            TestSupport.edit(changePsw, R.id.cpsw_repsw, c[2]);
            changePsw.findViewById(R.id.cpsw_ok).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Any request the clicks might have started gets to finish here, so the login check below
        // would catch a change that slipped through.
        shadowOf(Looper.getMainLooper()).idle();
        // The old password still logs in, so none of the four refused cases reached the server.
        assertEquals(1, state(TestSupport.serverLogin("demo", "123456")));
    }

    @Test
    public void changeMobileChecksPatternOldNumberAndCodeLength() {
        TestSupport.signIn(new String("demo"), "13800138000");
        // The haveMobile extra is set to true, the same way this test builds ChangeMobile for a
        // user who already has a bound number.
        ChangeMobile changeMobile = Robolectric.buildActivity(ChangeMobile.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangeMobile.class).putExtra("haveMobile", true)).setup().get();
        TestSupport.edit(changeMobile, R.id.cm_oldmobile, "13800138000");
        // This new number fails the app's pattern, so no code is requested.
        TestSupport.edit(changeMobile, R.id.cm_newmobile, "12500135000");
        changeMobile.findViewById(R.id.cm_btncode).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // The old number differs from the signed-in 13800138000 in its last digit.
        TestSupport.edit(changeMobile, R.id.cm_oldmobile, "13800138001");
        TestSupport.edit(changeMobile, R.id.cm_newmobile, "13500135000");
        changeMobile.findViewById(R.id.cm_btncode).performClick();
        assertEquals("已绑定手机号输入错误", ShadowToast.getTextOfLatestToast());
        // The button stays enabled, showing that the refused request started nothing on it.
        assertTrue(changeMobile.findViewById(R.id.cm_btncode).isEnabled());

        // A 5-digit code is refused by a toast; the 6-digit one below passes that check and is
        // then refused because the old number is still wrong, this time in a dialog.
        TestSupport.edit(changeMobile, R.id.cm_edtcode, "12345");
        changeMobile.findViewById(R.id.cm_ok).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        TestSupport.edit(changeMobile, R.id.cm_edtcode, "123456");
        changeMobile.findViewById(R.id.cm_ok).performClick();
        assertEquals("当前绑定的手机号输入有误",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loginmsg_error)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // No code was ever requested for the new number, and the screen stays open.
        assertNull(StubServer.lastCode("13500135000"));
        assertFalse(changeMobile.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static boolean buyButtonOpens(Class<? extends Activity> expected) {
        // The teamId 101 deal's buy button only gets a listener once the deal has loaded, so the
        // test waits for that before clicking.
        Detail detail = Robolectric.buildActivity(Detail.class,
                new Intent(RuntimeEnvironment.getApplication(), Detail.class).putExtra("teamId", 101)).setup().get();
        TestSupport.waitUntil("the deal to load", () -> detail.findViewById(R.id.detail_buy).hasOnClickListeners());
        detail.findViewById(R.id.detail_buy).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // Returns false when the click started nothing, as well as when it started some other
        // screen.
        return next != null && expected.getName().equals(next.getComponent().getClassName());
    }

    private static String cardAnswer(String code) {
        // Clearing the toasts first means the wait below can only be met by this Card's own
        // answer, not by an earlier toast.
        ShadowToast.reset();
        // Card is opened for order 1002 and submits the code typed in; its answer is read from the
        // toast it shows.
        Card card = Robolectric.buildActivity(Card.class,
                new Intent(RuntimeEnvironment.getApplication(), Card.class).putExtra("orderId", 1002)).setup().get();
        TestSupport.edit(card, R.id.card_edit, code);
        card.findViewById(R.id.card_btn).performClick();
        TestSupport.waitUntil("the card's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The paid orders' ids as MyOrder lists them, or the message it shows instead. */
    private static String paidOrders() {
        // The reset means a toast means this MyOrder refused, so either the adapter or the toast
        // decides the return value.
        ShadowToast.reset();
        MyOrder myOrder = Robolectric.buildActivity(MyOrder.class,
                new Intent(RuntimeEnvironment.getApplication(), MyOrder.class).putExtra("orderstate", 2)).setup().get();
        ListView list = (ListView) myOrder.findViewById(R.id.myorder_listview);
        TestSupport.waitUntil("the orders", () -> list.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        return list.getAdapter() != null ? TestSupport.rows(list) : ShadowToast.getTextOfLatestToast();
    }

    private static ListView loadedList(MyAddress myAddress, int count) {
        ListView list = (ListView) myAddress.findViewById(R.id.myaddr_listview_address);
        // The count check is needed because the adapter can be set before the expected rows are
        // there.
        TestSupport.waitUntil(count + " addresses", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Hands the finished activity's result to the one that started it for a result. */
    private static void returnResult(Activity caller, Activity finished) {
        // The finished activity's own intent serves as the request, and its result code and result
        // intent are delivered to the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static int state(String reply) {
        try {
            // The reply is the login response body; only its integer state is compared.
            return new org.json.JSONObject(reply).getInt("state");
        } catch (org.json.JSONException e) {
            // A reply that is not JSON fails the test and shows the raw reply.
            throw new AssertionError(reply, e);
        }
    }
}
