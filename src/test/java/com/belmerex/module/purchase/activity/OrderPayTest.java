/*
 * Drives ordering and paying end to end against server replies. Flows start from a deal's detail
 * page or a direct Deal or ExpDeal intent, pass through Pay and end on PaySuccess, and the tests
 * check the totals shown at each step and the order-list rows afterwards. Helpers open Detail and
 * press buy, open MyOrder in a given state, open Pay for unpaid order 1002, and flatten list rows
 * into text from their visible TextViews. Screens that start the next one only after a reply are
 * waited on before TestSupport.startNext builds it. MyAddress and Card are built separately, and
 * their results are handed back with receiveResult.
 */
package com.belmerex.module.purchase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.personal.activity.MyAddress;
import com.belmerex.module.personal.activity.MyOrder;
import com.belmerex.module.personal.activity.OrderDetail;
import com.valtarel.artistic.wxapi.WXEntryActivity;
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
 * Pickup and delivery orders, payment and its success screen, as a user drives them from a deal's
 * detail page or from the list of unpaid orders.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    private static void waitForToast(String text) {
        // Toasts for server replies appear later, so the latest toast is polled until it matches.
        TestSupport.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static <T extends Activity> T waitForNext(Activity from, Class<T> expected) {
        // Some screens start the next one only after a server reply; this waits for the queued
        // intent, then starts it with startNext.
        TestSupport.waitUntil(expected.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        return TestSupport.startNext(from, expected);
    }

    /** The buy button of a deal's detail page. */
    private static Detail detail(int teamId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Detail.class);
        intent.putExtra("teamId", teamId);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        TestSupport.waitUntil("the deal", () -> detail.findViewById(R.id.detail_scrollview).getVisibility() == View.VISIBLE);
        // Buy is pressed here: logged out it raises the login dialog, logged in it starts Deal or
        // ExpDeal, and callers pick up whichever follows.
        detail.findViewById(R.id.detail_buy).performClick();
        return detail;
    }

    /** My orders in a state, as the personal page opens them (2 paid, 4 unpaid, -2 vouchers). */
    private static ListView orders(int state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrder.class);
        intent.putExtra("orderstate", state);
        MyOrder myOrder = Robolectric.buildActivity(MyOrder.class, intent).setup().get();
        ListView list = (ListView) myOrder.findViewById(R.id.myorder_listview);
        // Loading ends either when rows arrive or when the no-order view shows, so an empty state
        // does not hang the wait.
        TestSupport.waitUntil("my orders", () -> list.getAdapter() != null
                || myOrder.findViewById(R.id.myorder_noorder).getVisibility() == View.VISIBLE);
        if (list.getAdapter() != null) {
            // populateItems lays out the rows so getChildAt can reach them.
            shadowOf(list).populateItems();
        }
        return list;
    }

    /** The unpaid order 1002 (one 2D电影票单人 at 29.9) paid from its row in the unpaid list. */
    private static Pay payOrder1002() {
        ListView unpaid = orders(4);
        View row = unpaid.getChildAt(0);
        // The first unpaid row must be 1002, or the rest of the flow would pay a different order.
        assertEquals("1002", ((TextView) row.findViewById(R.id.itemorder_orderid)).getText().toString());
        row.findViewById(R.id.itemorder_btn).performClick();
        Pay pay = TestSupport.startNext((Activity) unpaid.getContext(), Pay.class);
        // Pay fetches the balance separately; 1000元 is the signed-in demo account's balance.
        TestSupport.waitUntil("the balance", () -> TestSupport.text(pay, R.id.pay_balance).equals("1000元"));
        return pay;
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // getView with no recycled view builds a fresh row for every adapter position, not only
        // the laid-out ones, and each row ends with a newline.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            visibleText(list.getAdapter().getView(i, null, list), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void visibleText(View view, StringBuilder out) {
        // Hidden subtrees are skipped, so text of GONE or INVISIBLE views never reaches the
        // output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty TextView, buttons included, adds its text and a space in depth-first
        // order; this is why rows read as 订单号： 1004 总价： 384元 with labels and values apart.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibleText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void dealAfterLoginFromDetailLeavesAnUnpaidOrder() {
        Detail detail = detail(101);
        // text2 of the login dialog opens Login.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_text2).performClick();
        Login login = TestSupport.startNext(detail, Login.class);
        TestSupport.edit(login, R.id.login_username, "demo");
        TestSupport.edit(login, R.id.login_passowrd, "123456");
        login.findViewById(R.id.login_login).performClick();
        // After the login reply, Login starts Deal for the deal that was being bought.
        Deal deal = waitForNext(login, Deal.class);
        // Deal fills the mobile field with the account's number.
        assertEquals("13800138000", TestSupport.text(deal, R.id.deal_mobile));
        assertEquals("128元", TestSupport.text(deal, R.id.deal_totalprice));

        deal.findViewById(R.id.deal_add).performClick();
        deal.findViewById(R.id.deal_add).performClick();
        // Two adds take the quantity from 1 to 3: 3 × 128 = 384, now shown with two decimals.
        assertEquals("384.00元", TestSupport.text(deal, R.id.deal_totalprice));
        deal.findViewById(R.id.deal_submit).performClick();
        Pay pay = waitForNext(deal, Pay.class);
        assertEquals("3", TestSupport.text(pay, R.id.pay_num));
        assertEquals("384元", TestSupport.text(pay, R.id.pay_total));

        String unpaid = rows(orders(4));
        // The new order 1004 heads the unpaid list with its total, deal, unit price and count, and
        // its row offers 支付.
        assertTrue(unpaid, unpaid.startsWith("订单号： 1004 总价： 384元 双人涮肉套餐 128元 数量： 3 下单时间："));
        assertTrue(unpaid, unpaid.contains("支付"));
    }

    @Test
    public void dealTotalsQuantityTimesPriceAndRefusesBadInput() {
        TestSupport.signIn("demo", "13800138000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Deal.class);
        intent.putExtra("teamid", 108);
        intent.putExtra("title", "星光影城");
        intent.putExtra("teamprice", "29.9");
        Deal deal = Robolectric.buildActivity(Deal.class, intent).setup().get();
        TestSupport.edit(deal, R.id.deal_number, "5");
        // Typing 5 updates the total at once: 5 × 29.9 = 149.50; the subtract below gives 4 × 29.9
        // = 119.60.
        assertEquals("149.50元", TestSupport.text(deal, R.id.deal_totalprice));
        deal.findViewById(R.id.deal_subtract).performClick();
        assertEquals("119.60元", TestSupport.text(deal, R.id.deal_totalprice));

        TestSupport.edit(deal, R.id.deal_number, "0");
        // Subtract at 0 leaves 0, so the count never goes negative, and submitting 0 is refused
        // with wrongnum.
        deal.findViewById(R.id.deal_subtract).performClick();
        assertEquals("0", TestSupport.text(deal, R.id.deal_number));
        deal.findViewById(R.id.deal_submit).performClick();
        assertEquals(deal.getString(R.string.wrongnum), ShadowToast.getTextOfLatestToast());
        TestSupport.edit(deal, R.id.deal_number, "");
        // An empty field counts as 0, and the total then reads 0元 without decimals.
        assertEquals("0元", TestSupport.text(deal, R.id.deal_totalprice));
        deal.findViewById(R.id.deal_submit).performClick();
        assertEquals(deal.getString(R.string.wrongnum), ShadowToast.getTextOfLatestToast());
        // a quantity too big for int counts as 0
        TestSupport.edit(deal, R.id.deal_number, "12345678901");
        assertEquals("0.00元", TestSupport.text(deal, R.id.deal_totalprice));
        // The previous toast already read wrongnum, so toasts are cleared to prove this submit
        // raises its own.
        ShadowToast.reset();
        deal.findViewById(R.id.deal_submit).performClick();
        assertEquals(deal.getString(R.string.wrongnum), ShadowToast.getTextOfLatestToast());

        TestSupport.edit(deal, R.id.deal_number, "2");
        TestSupport.edit(deal, R.id.deal_mobile, "12345678901");
        deal.findViewById(R.id.deal_submit).performClick();
        // 12345678901 fails the mobile check locally, and no next screen is started.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(deal).getNextStartedActivity());
        // the order request fails: the failure is shown
        StubServer.replyOnce("belmerex.user.buy", 500, "");
        // A valid mobile again, so this submit reaches the server and its failed reply surfaces as
        // a toast.
        TestSupport.edit(deal, R.id.deal_mobile, "13800138000");
        deal.findViewById(R.id.deal_submit).performClick();
        waitForToast("订单提交失败");
    }

    @Test
    public void expDealWithAnAddressPickedInMyAddressGoesToPay() {
        TestSupport.signIn("demo", "13800138000");
        Detail detail = detail(110);
        ExpDeal expDeal = TestSupport.startNext(detail, ExpDeal.class);
        // ExpDeal loads the default delivery address by itself.
        TestSupport.waitUntil("the default address", () -> TestSupport.text(expDeal, R.id.expdeal_addr).contains("东长安街1号"));

        expDeal.findViewById(R.id.expdeal_addrlayout).performClick();
        // The address picker is started for a result, and the test builds it from that same
        // intent.
        Intent toAddress = shadowOf(expDeal).getNextStartedActivity();
        MyAddress myAddress = Robolectric.buildActivity(MyAddress.class, toAddress).setup().get();
        ListView addresses = (ListView) myAddress.findViewById(R.id.myaddr_listview_address);
        TestSupport.waitUntil("the addresses", () -> addresses.getAdapter() != null);
        // Picks the second address, which select then returns.
        shadowOf(addresses).performItemClick(1);
        myAddress.findViewById(R.id.myaddr_btn_select).performClick();
        // The two activities are built separately, so the picker's result is delivered to ExpDeal
        // by hand, with the original intent to match its request.
        shadowOf(expDeal).receiveResult(toAddress, shadowOf(myAddress).getResultCode(), shadowOf(myAddress).getResultIntent());
        assertTrue(TestSupport.text(expDeal, R.id.expdeal_addr), TestSupport.text(expDeal, R.id.expdeal_addr).contains("建国路88号"));

        LinearLayout types = (LinearLayout) expDeal.findViewById(R.id.expdeal_numlist_layout);
        // One row per colour of deal 110.
        assertEquals(3, types.getChildCount());
        // a count too big for int is put back to 0
        ((TextView) types.getChildAt(0).findViewById(R.id.item_expdeal_num)).setText("12345678901");
        assertEquals("0", ((TextView) types.getChildAt(0).findViewById(R.id.item_expdeal_num)).getText().toString());
        // Two whites and one grey: 3 × 39 = 117.00.
        types.getChildAt(0).findViewById(R.id.item_expdeal_add).performClick();
        types.getChildAt(0).findViewById(R.id.item_expdeal_add).performClick();
        types.getChildAt(2).findViewById(R.id.item_expdeal_add).performClick();
        assertEquals("117.00元", TestSupport.text(expDeal, R.id.expdeal_total));
        expDeal.findViewById(R.id.expdeal_submit).performClick();
        Pay pay = waitForNext(expDeal, Pay.class);
        String payScreen = TestSupport.screenText(pay.getWindow().getDecorView());
        // Pay lists only colours with a count, white × 2 and grey × 1, and black is left out.
        assertTrue(payScreen, payScreen.contains("白色\n×\n2\n灰色\n×\n1\n"));
        assertTrue(payScreen, TestSupport.text(pay, R.id.pay_addr).contains("建国路88号"));
        assertEquals("10元", TestSupport.text(pay, R.id.pay_fare));
        // Delivery adds a fare of 10, so 117 + 10 = 127.
        assertEquals("127元", TestSupport.text(pay, R.id.pay_total));

        ListView unpaid = orders(4);
        // The order keeps the colour counts and the picked address, as OrderDetail shows below.
        assertTrue(rows(unpaid), rows(unpaid).startsWith("订单号： 1004 总价： 127元 纯棉T恤 多色可选 39元 数量： 3"));
        shadowOf(unpaid).performItemClick(0);
        OrderDetail order = TestSupport.startNext((Activity) unpaid.getContext(), OrderDetail.class);
        String orderScreen = TestSupport.screenText(order.getWindow().getDecorView());
        assertTrue(orderScreen, orderScreen.contains("白色*2  灰色*1"));
        assertTrue(orderScreen, orderScreen.contains("北京市朝阳区建国路88号"));
    }

    @Test
    public void payWithAVoucherAndTheBalanceThenSeeThePaidOrder() {
        TestSupport.signIn("demo", "13800138000");
        Pay pay = payOrder1002();
        // Nothing is applied yet, so the other-payment amount equals the 29.9 total.
        assertEquals("29.9元", TestSupport.text(pay, R.id.pay_total));
        assertEquals("29.9元", TestSupport.text(pay, R.id.pay_otherpay));

        pay.findViewById(R.id.pay_card).performClick();
        Intent toCard = shadowOf(pay).getNextStartedActivity();
        Card card = Robolectric.buildActivity(Card.class, toCard).setup().get();
        // A 15-digit code is refused at once with a toast, with no wait for a reply.
        TestSupport.edit(card, R.id.card_edit, "100000000000000");
        card.findViewById(R.id.card_btn).performClick();
        assertEquals("请输入正确的代金券密码", ShadowToast.getTextOfLatestToast());
        // A 16-digit code that the server knows as used is refused in the server's reply.
        TestSupport.edit(card, R.id.card_edit, "1000000000000003");
        card.findViewById(R.id.card_btn).performClick();
        waitForToast("该代金券已使用");
        TestSupport.edit(card, R.id.card_edit, "1000000000000001");
        card.findViewById(R.id.card_btn).performClick();
        // A valid code makes Card finish with a result; the test waits for that, then hands the
        // result to Pay.
        TestSupport.waitUntil("the voucher", card::isFinishing);
        shadowOf(pay).receiveResult(toCard, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals("20元", TestSupport.text(pay, R.id.card_cardmoney));
        // The 20 voucher leaves 29.9 − 20 = 9.9 to pay.
        assertEquals("9.9元", TestSupport.text(pay, R.id.pay_otherpay));

        pay.findViewById(R.id.pay_otherpayment).performClick();
        pay.findViewById(R.id.pay_usebanlace).performClick();
        // The 1000 balance covers the 9.9 left, so nothing remains for another method and submit
        // pays at once.
        assertEquals("0元", TestSupport.text(pay, R.id.pay_otherpay));
        pay.findViewById(R.id.pay_submit).performClick();
        PaySuccess success = waitForNext(pay, PaySuccess.class);
        // PaySuccess names the deal with its count as 2D电影票单人*1, along with the order id.
        assertEquals("2D电影票单人*1", TestSupport.text(success, R.id.paysuccess_name));
        assertEquals("1002", TestSupport.text(success, R.id.paysuccess_orderId));

        success.findViewById(R.id.paysuccess_btnorder).performClick();
        Intent toOrders = shadowOf(success).getNextStartedActivity();
        // The orders button opens the paid list, orderstate 2.
        assertEquals(2, toOrders.getIntExtra("orderstate", 0));
        String paid = rows(orders(2));
        assertTrue(paid, paid.contains("订单号： 1002 总价： 29.9元 2D电影票单人 29.9元 数量： 1 支付时间："));
        String vouchers = rows(orders(-2));
        // The used voucher is gone from the voucher list, while the unused one stays.
        assertFalse(vouchers, vouchers.contains("1000000000000001"));
        assertTrue(vouchers, vouchers.contains("1000000000000002"));
    }

    @Test
    public void alipayAndUmpayLeaveTheOrderUnpaid() {
        TestSupport.signIn("demo", "13800138000");
        Pay pay = payOrder1002();
        // Without the balance, the full 29.9 goes to the default method, which ends in 支付失败 here.
        pay.findViewById(R.id.pay_submit).performClick();
        waitForToast("支付失败");

        ShadowToast.reset();
        pay.findViewById(R.id.pay_otherpayment).performClick();
        // Among the other payment options, pay_rb_weixin is hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.pay_rb_weixin).getVisibility());
        pay.findViewById(R.id.pay_rb_um).performClick();
        pay.findViewById(R.id.pay_submit).performClick();
        waitForToast("支付失败");
        // A failed payment starts no next screen.
        assertNull(shadowOf(pay).getNextStartedActivity());
        // the quick-pay screen closed with back returns no data
        ShadowToast.reset();
        // Request code 1 with RESULT_CANCELED and null data counts as a failed payment.
        pay.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        // Order 1002 stays unpaid after all three failures and does not appear among the paid
        // orders.
        assertTrue(rows(orders(4)).startsWith("订单号： 1002 "));
        assertFalse(rows(orders(2)).contains("订单号： 1002 "));
    }

    @Test
    public void balanceAndVoucherCountAgainstTheTotal() {
        // poor: balance 10, own voucher 2000000000000001 worth 30
        TestSupport.signIn("poor", "13900139000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Deal.class);
        intent.putExtra("teamid", 112);
        intent.putExtra("title", "丽人美发沙龙");
        intent.putExtra("teamprice", "38");
        Deal deal = Robolectric.buildActivity(Deal.class, intent).setup().get();
        // 2 × 38 = 76, so the total and the other-payment amount both start at 76.
        TestSupport.edit(deal, R.id.deal_number, "2");
        deal.findViewById(R.id.deal_submit).performClick();
        Pay pay = waitForNext(deal, Pay.class);
        TestSupport.waitUntil("the balance", () -> TestSupport.text(pay, R.id.pay_balance).equals("10元"));
        assertEquals("76元", TestSupport.text(pay, R.id.pay_total));
        assertEquals("76元", TestSupport.text(pay, R.id.pay_otherpay));

        pay.findViewById(R.id.pay_otherpayment).performClick();
        pay.findViewById(R.id.pay_usebanlace).performClick();
        // Balance 10 applied: 76 − 10 = 66.
        assertEquals("66元", TestSupport.text(pay, R.id.pay_otherpay));
        pay.findViewById(R.id.pay_card).performClick();
        Intent toCard = shadowOf(pay).getNextStartedActivity();
        Card card = Robolectric.buildActivity(Card.class, toCard).setup().get();
        TestSupport.edit(card, R.id.card_edit, "2000000000000001");
        card.findViewById(R.id.card_btn).performClick();
        TestSupport.waitUntil("the voucher", card::isFinishing);
        shadowOf(pay).receiveResult(toCard, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        // With the 30 voucher added: 76 − 10 − 30 = 36.
        assertEquals("36元", TestSupport.text(pay, R.id.pay_otherpay));
        pay.findViewById(R.id.pay_usebanlace).performClick();
        // Clicking the balance again takes it off: 76 − 30 = 46.
        assertEquals("46元", TestSupport.text(pay, R.id.pay_otherpay));

        // the balance pays only when it covers what is left after the voucher; else Alipay asks
        pay.findViewById(R.id.pay_usebanlace).performClick();
        // The balance is back on, but its 10 falls short of the 46 left after the voucher, so
        // submit ends in 支付失败.
        pay.findViewById(R.id.pay_submit).performClick();
        waitForToast("支付失败");
        // The failed order stays unpaid as 1004 with its 76 total.
        assertTrue(rows(orders(4)).startsWith("订单号： 1004 总价： 76元 "));
    }

    @Test
    public void paySuccessLeadsBackToTheMainPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaySuccess.class);
        intent.putExtra("name", "双人涮肉套餐");
        // orderId is passed as an int extra here.
        intent.putExtra("orderId", 1001);
        PaySuccess success = Robolectric.buildActivity(PaySuccess.class, intent).setup().get();
        assertEquals("双人涮肉套餐", TestSupport.text(success, R.id.paysuccess_name));

        success.findViewById(R.id.paysuccess_btnmore).performClick();
        Intent toMain = shadowOf(success).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // 更多 returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so the screens above it close.
        assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Back is handled in onKeyDown and also starts MainActivity.
        success.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weChatEntryActivitiesAreRegisteredAndOpen() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The entry is looked up under the app's own package plus .wxapi.WXEntryActivity, not its
        // class's package, and it must be exported so other apps can start it.
        ComponentName entry = new ComponentName(app, app + ".wxapi.WXEntryActivity");
        ActivityInfo entryInfo = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(entry, 0);
        assertTrue(entryInfo.exported);
        Activity wxEntry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(entry)).setup().get();
        assertFalse(wxEntry.isFinishing());

        ComponentName payEntry = new ComponentName(app, WXPayEntryActivity.class.getName());
        // getActivityInfo throws when the component is not in the manifest, so this call alone
        // checks that the pay entry is registered.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(payEntry, 0);
        Activity wxPay = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().setComponent(payEntry)).setup().get();
        // The pay entry screen shows its result title.
        assertTrue(TestSupport.screenText(wxPay.getWindow().getDecorView()).contains("微信支付结果"));
    }
}
