/*
 * Drives MyOrder for each Personal-tab row (paid, unpaid, coupons, cash vouchers, favourites)
 * against the stub server. setUp sets the signed-in user straight on BelmeRexApplication and keeps
 * one MainActivity on the Personal tab in main. open clicks a row in main and picks up the MyOrder
 * it starts. loaded and emptyText then wait for the list or the empty note and call settle, so a
 * second, late load cannot change the screen after the checks. Tests that need to replay the
 * lifecycle build MyOrder through an ActivityController instead of open.
 */
package com.belmerex.module.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.config.ApiConfig;
import com.belmerex.module.MainActivity;
import com.belmerex.module.purchase.activity.Detail;
import com.belmerex.module.purchase.activity.Pay;
import com.belmerex.module.purchase.activity.PaySuccess;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * MyOrder as the Personal tab opens it for each orderstate: paid and unpaid orders, coupons,
 * cash vouchers and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

    /**
     * Shared by open(), so every MyOrder in a test is started from this same MainActivity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // The user is set directly on BelmeRexApplication's static fields instead of through a
        // login.
        BelmeRexApplication.username = new String("demo");
        BelmeRexApplication.mobile = "13800138000";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rl_personal).performClick();
        // Idling here lets the Personal tab finish drawing before any of its rows is clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidAndUnpaidOrdersAndTheRowOpensOrderDetail() {
        MyOrder paid = open(R.id.personal_tv_paid);
        assertEquals("已付款订单", TestSupport.text(paid, R.id.myorder_title));
        ListView list = loaded(paid, 2);
        assertTrue(TestSupport.rows(list).contains("1001"));
        assertTrue(TestSupport.rows(list).contains("1003"));
        assertTrue(TestSupport.rows(list).contains("评价"));

        // Row 0 is order 1003, so the detail screen that opens shows 1003.
        shadowOf(list).performItemClick(0);
        OrderDetail detail = TestSupport.startNext(paid, OrderDetail.class);
        assertEquals("1003", TestSupport.text(detail, R.id.orderdetail_orderid));

        MyOrder unpaid = open(R.id.personal_tv_unpaid);
        assertEquals("未付款订单", TestSupport.text(unpaid, R.id.myorder_title));
        list = loaded(unpaid, 1);
        assertTrue(TestSupport.rows(list).contains("1002"));
        assertTrue(TestSupport.rows(list).contains("支付"));
    }

    @Test
    public void payAnUnpaidOrderFromTheBalanceThenItIsPaid() {
        MyOrder unpaid = open(R.id.personal_tv_unpaid);
        ListView list = loaded(unpaid, 1);
        // The row view is built straight from the adapter so its button can be clicked without
        // laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.itemorder_btn).performClick();
        Pay pay = TestSupport.startNext(unpaid, Pay.class);
        pay.findViewById(R.id.pay_otherpayment).performClick();
        pay.findViewById(R.id.pay_usebanlace).performClick();
        pay.findViewById(R.id.pay_submit).performClick();
        // The payment has gone through once Pay starts its next screen; startNext then picks up
        // PaySuccess.
        TestSupport.waitUntil("the payment", () -> shadowOf(pay).peekNextStartedActivity() != null);
        TestSupport.startNext(pay, PaySuccess.class);

        // Paying moves 1002 across, so the paid list grows from 2 to 3 and the unpaid one is left
        // empty.
        assertTrue(TestSupport.rows(loaded(open(R.id.personal_tv_paid), 3)).contains("1002"));
        assertEquals("没有此类订单~", emptyText(open(R.id.personal_tv_unpaid)));
    }

    @Test
    public void deleteAnUnpaidOrderByLongPress() {
        MyOrder unpaid = open(R.id.personal_tv_unpaid);
        ListView list = loaded(unpaid, 1);
        // Rows must be laid out before getChildAt(0) returns a view to pass to the long-click
        // listener.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        // The delete goes to the server, so the test waits for the row to disappear before reading
        // the toast.
        TestSupport.waitUntil("the delete", () -> list.getAdapter().getCount() == 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

        assertEquals("没有此类订单~", emptyText(open(R.id.personal_tv_unpaid)));
    }

    @Test
    public void couponsShowTheirQrCodeWhileUnused() {
        MyOrder coupons = open(R.id.personal_tv_coupon);
        assertEquals("团购券", TestSupport.text(coupons, R.id.myorder_title));
        ListView list = loaded(coupons, 2);
        shadowOf(list).populateItems();
        View unused = list.getChildAt(0);
        View used = list.getChildAt(1);
        assertTrue(TestSupport.screenText(unused).contains("880000000001"));
        assertTrue(TestSupport.screenText(unused).contains("未使用"));
        assertTrue(TestSupport.screenText(used).contains("已使用"));
        ImageView qr = (ImageView) unused.findViewById(R.id.item_coupon_qriv);
        // The QR code appears after the row is drawn, so the test waits for it to become visible
        // before checking that it is a bitmap.
        TestSupport.waitUntil("the QR code", () -> qr.getVisibility() == View.VISIBLE);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, used.findViewById(R.id.item_coupon_qriv).getVisibility());
    }

    @Test
    public void cashVouchersAreListed() {
        MyOrder vouchers = open(R.id.personal_tv_cashcoupon);
        assertEquals("我的代金券", TestSupport.text(vouchers, R.id.myorder_title));
        String rows = TestSupport.rows(loaded(vouchers, 2));
        assertTrue(rows, rows.contains("1000000000000001"));
        assertTrue(rows, rows.contains("1000000000000002"));
        assertTrue(rows, rows.contains("20"));
    }

    @Test
    public void offlineVouchersSayTheyCouldNotLoad() {
        // The static flag makes the voucher load fail, which MyOrder reports with a toast instead
        // of a list.
        ApiConfig.isNetworkAvailable = false;
        open(R.id.personal_tv_cashcoupon);
        TestSupport.waitUntil("the failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouritesOpenOneAndRemoveOneByLongPressTheOtherInItsDetail() {
        main.findViewById(R.id.personal_tv_collect).performClick();
        // An ActivityController is kept so that later this same MyOrder can be stopped and
        // restarted, making it reload.
        ActivityController<MyOrder> controller = Robolectric.buildActivity(MyOrder.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MyOrder favourites = controller.get();
        assertEquals("我的收藏", TestSupport.text(favourites, R.id.myorder_title));
        ListView list = loaded(favourites, 2);
        assertTrue(TestSupport.rows(list).contains("100元代金券"));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(favourites).getNextStartedActivity();
        assertEquals(Detail.class.getName(), next.getComponent().getClassName());
        // Clicking a favourite opens Detail with that deal's teamId, 103 here.
        assertEquals(103, next.getIntExtra("teamId", 0));

        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog removes the favourite, so the list goes from 2 rows to 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        assertFalse(TestSupport.rows(list).contains("100元代金券"));

        // the other one, uncollected in its detail: back in the list, the server has neither
        shadowOf(list).performItemClick(0);
        Detail detail = TestSupport.startNext(favourites, Detail.class);
        TestSupport.waitUntil("collected", () -> detail.findViewById(R.id.detail_delectcollect).isShown());
        detail.findViewById(R.id.detail_delectcollect).performClick();
        TestSupport.waitUntil("uncollected", () -> "取消收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Stopping and restarting the controller makes onResume reload the list, which now comes
        // back empty from the server.
        controller.pause().stop().restart().start().resume();
        assertEquals("您还没有收藏商品~", emptyText(favourites));
        assertFalse(list.isShown());
    }

    @Test
    public void aPaidOrderWithoutTeamsOffersNoEvaluation() {
        main.findViewById(R.id.personal_tv_paid).performClick();
        ActivityController<MyOrder> controller = Robolectric.buildActivity(MyOrder.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Waiting for the first two rows means the one-off reply below is used by the reload in
        // onResume, not by the first load.
        loaded(controller.get(), 2);
        StubServer.replyOnce("belmerex.user.orderlist", 200, "{\"state\":1,\"data\":{\"orderlist\":[{\"orderid\":1009,"
                + "\"origin\":\"10.00\",\"createtime\":\"2026-12-01\",\"express\":0,\"teaminfo\":[],\"review\":1,"
                + "\"reviewcontent\":\"\",\"reviewscore\":\"0\",\"reviewparameter\":[]}]}}");
        // Pausing and resuming brings only the onResume load, which gets the stubbed order with an
        // empty teaminfo.
        controller.pause().resume();
        ListView list = loaded(controller.get(), 1);
        shadowOf(list).populateItems();
        // With no teams in the order, its row hides the evaluate button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.itemorder_btn).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** MyOrder as the Personal tab's row opens it. */
    private MyOrder open(int row) {
        main.findViewById(row).performClick();
        // startNext returns the MyOrder that the row click asked main to start.
        return TestSupport.startNext(main, MyOrder.class);
    }

    /** The list once both of MyOrder's loads (onCreate and onResume) have answered. */
    private static ListView loaded(MyOrder myOrder, int count) {
        ListView list = (ListView) myOrder.findViewById(R.id.myorder_listview);
        // The count check is needed because the adapter can be set before the expected rows are
        // there.
        TestSupport.waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        settle();
        return list;
    }

    private static String emptyText(MyOrder myOrder) {
        TextView empty = (TextView) myOrder.findViewById(R.id.myorder_noorder);
        // The note becomes visible only once a load has come back empty.
        TestSupport.waitUntil("the empty note", () -> empty.getVisibility() == View.VISIBLE);
        settle();
        return empty.getText().toString();
    }

    private static void settle() {
        // Runs the main looper again and again for 300 ms of wall-clock time, so replies from
        // requests still in flight are handled before the caller checks anything.
        long until = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
