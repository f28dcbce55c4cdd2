/*
 * Robolectric tests drive the after-sale path of paid order 1001 through the app's own screens
 * against the stub server: the paid-order list, the order detail, the refund screen and the
 * comment screen. The helpers paidOrders, row1001 and detailOf1001 build a fresh list or detail
 * each time they are called. A test can therefore act on one screen and then reopen another to
 * read the state the server now reports. setUp must run before any activity is built, since the
 * screens read the login fields it sets.
 */
package com.belmerex.module.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.module.purchase.activity.Refund;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * After a paid order: a refund asked from the order's detail page, and a comment from the order's
 * row in the paid list (order 1001: two 双人涮肉套餐 at 128, voucher 880000000001 unused, 880000000002
 * used, not yet commented).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAfterSaleTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // as Login does after a successful login
        BelmeRexApplication.username = "demo";
        BelmeRexApplication.mobile = "13800138000";
    }

    /** The paid orders, as the personal page opens them: 1003 first, then 1001. */
    private static MyOrder paidOrders() {
        // The extra orderstate 2 is what makes MyOrder list the paid orders.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrder.class);
        intent.putExtra("orderstate", 2);
        MyOrder myOrder = Robolectric.buildActivity(MyOrder.class, intent).setup().get();
        ListView list = (ListView) myOrder.findViewById(R.id.myorder_listview);
        // The adapter is only set once the order reply is handled, so populateItems must wait for
        // it or the list would lay out no rows.
        TestSupport.waitUntil("the paid orders", () -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        return myOrder;
    }

    private static View row1001(MyOrder myOrder) {
        // Child 1 is used because 1003 is laid out first; the assertion stops the test here if
        // that order ever changes, instead of acting on the wrong order.
        View row = ((ListView) myOrder.findViewById(R.id.myorder_listview)).getChildAt(1);
        assertEquals("1001", ((TextView) row.findViewById(R.id.itemorder_orderid)).getText().toString());
        return row;
    }

    private static OrderDetail detailOf1001() {
        MyOrder myOrder = paidOrders();
        // Position 1 is order 1001, the same row row1001 checks; startNext returns the OrderDetail
        // that this click started.
        shadowOf((ListView) myOrder.findViewById(R.id.myorder_listview)).performItemClick(1);
        return TestSupport.startNext(myOrder, OrderDetail.class);
    }

    @Test
    public void refundAVoucherFromTheOrderDetail() {
        OrderDetail detail = detailOf1001();
        // The screen text is passed as the failure message, so a mismatch prints everything the
        // detail showed.
        assertTrue(TestSupport.screen(detail), TestSupport.screen(detail).contains("券号：880000000001  密码：382914\n有效期至：2030-12-31 23:59:59  未使用"));
        detail.findViewById(R.id.orderdetail_refund).performClick();
        Refund refund = TestSupport.startNext(detail, Refund.class);
        ListView coupons = (ListView) refund.findViewById(R.id.lv_refund);
        TestSupport.waitUntil("the vouchers", () -> coupons.getAdapter() != null);
        shadowOf(coupons).populateItems();
        TextView refundMoney = (TextView) refund.findViewById(R.id.tv_money_refund);
        TextView cantRefundMoney = (TextView) refund.findViewById(R.id.tv_money_cantRefund);
        // The order total is 2 × 128 = 256; with nothing ticked, the refundable sum is 0.00 and
        // the whole 256.00 counts as not refundable.
        assertEquals("256元", ((TextView) refund.findViewById(R.id.tv_money_order)).getText().toString());
        assertEquals("0.00元", refundMoney.getText().toString());
        assertEquals("256.00元", cantRefundMoney.getText().toString());
        // the used voucher cannot be ticked
        assertFalse(coupons.getChildAt(1).findViewById(R.id.item_refund_check).isEnabled());

        // The reason is checked before the items: with neither chosen, the first click gets the
        // reason toast, and only after a reason is picked does the item toast follow.
        refund.findViewById(R.id.btn_sure_refund).performClick();
        assertEquals("请选择退款原因", ShadowToast.getTextOfLatestToast());
        refund.findViewById(R.id.refund_reason_wrong).performClick();
        refund.findViewById(R.id.btn_sure_refund).performClick();
        assertEquals("请选择要退款的项目", ShadowToast.getTextOfLatestToast());
        ((CheckBox) coupons.getChildAt(0).findViewById(R.id.item_refund_check)).performClick();
        // Ticking the unused voucher moves one share of 128 across, so refundable becomes 0 + 128
        // and not refundable becomes 256 − 128.
        assertEquals("128.00元", refundMoney.getText().toString());
        assertEquals("128.00元", cantRefundMoney.getText().toString());
        refund.findViewById(R.id.btn_sure_refund).performClick();
        // The refund is handled asynchronously, so the test waits for the refund screen to finish
        // before reading the toast.
        TestSupport.waitUntil("the refund", refund::isFinishing);
        assertEquals("退款成功，128元已退至账户余额", ShadowToast.getTextOfLatestToast());

        // A new detail is built so the voucher state comes from the server after the refund, not
        // from the screen opened earlier.
        OrderDetail after = detailOf1001();
        assertTrue(TestSupport.screen(after), TestSupport.screen(after).contains("券号：880000000001  密码：382914\n有效期至：2030-12-31 23:59:59  已退款"));

        // 团购券 says so too, with no QR code
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrder.class);
        // The extra orderstate -1 opens the voucher list, where the refunded voucher is expected
        // as the first row.
        intent.putExtra("orderstate", -1);
        ListView list = (ListView) Robolectric.buildActivity(MyOrder.class, intent).setup().get().findViewById(R.id.myorder_listview);
        TestSupport.waitUntil("the vouchers", () -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        View refunded = list.getChildAt(0);
        assertTrue(TestSupport.screenText(refunded), TestSupport.screenText(refunded).contains("880000000001\n"));
        assertTrue(TestSupport.screenText(refunded).contains("已退款"));
        assertEquals(View.GONE, refunded.findViewById(R.id.item_coupon_qriv).getVisibility());
    }

    @Test
    public void commentFromTheOrderRowShowsOnTheOrder() {
        MyOrder myOrder = paidOrders();
        View row = row1001(myOrder);
        Button comment = (Button) row.findViewById(R.id.itemorder_btn);
        // The row's button reads 评价 only while the order has no comment yet.
        assertEquals("评价", comment.getText().toString());
        comment.performClick();
        Evaluate evaluate = TestSupport.startNext(myOrder, Evaluate.class);
        LinearLayout items = (LinearLayout) evaluate.findViewById(R.id.evaluate_container);
        // Each rating item puts one name line into the container's screen text, so three items
        // give three lines in this order.
        assertEquals("口味\n环境\n服务\n", TestSupport.screenText(items));
        ((RatingBar) items.getChildAt(0).findViewById(R.id.evaluate_item_rb)).setRating(4);
        ((RatingBar) items.getChildAt(1).findViewById(R.id.evaluate_item_rb)).setRating(5);
        ((RatingBar) items.getChildAt(2).findViewById(R.id.evaluate_item_rb)).setRating(4);
        ((EditText) evaluate.findViewById(R.id.evaluate_et)).setText("羊肉新鲜，服务周到");
        // a refusal leaves the button on for another try
        StubServer.replyOnce("belmerex.user.addcomment", 200, "{\"state\":2,\"err\":{\"code\":1,\"msg\":\"请稍后再试\"}}");
        // This first submit uses up the one-shot refusal; the second click below gets the stub
        // server's usual reply.
        evaluate.findViewById(R.id.evaluate_b).performClick();
        TestSupport.waitUntil("the refusal", () -> "请稍后再试".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(evaluate.findViewById(R.id.evaluate_b).isEnabled());
        evaluate.findViewById(R.id.evaluate_b).performClick();
        TestSupport.waitUntil("the comment", evaluate::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        View commented = row1001(paidOrders());
        assertEquals(View.GONE, commented.findViewById(R.id.itemorder_btn).getVisibility());
        // The ratings given were 4, 5 and 4, whose mean is about 4.33; the row's bar must read 4.3
        // to within 0.01.
        assertEquals(4.3f, ((RatingBar) commented.findViewById(R.id.itemorder_rating)).getRating(), 0.01f);
        OrderDetail detail = detailOf1001();
        // The detail shows each item's rating with one decimal, then the comment text on its own
        // line.
        assertTrue(TestSupport.screen(detail), TestSupport.screen(detail).contains("我的评价\n口味：4.0  环境：5.0  服务：4.0  \n羊肉新鲜，服务周到\n"));
    }

    @Test
    public void aCommentWithNoRatingItemsIsSent() {
        // Type 1 with no rating items and no text still submits and finishes with the success
        // toast.
        Evaluate evaluate = evaluate(1);
        evaluate.findViewById(R.id.evaluate_b).performClick();
        TestSupport.waitUntil("the comment", evaluate::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aType2CommentReturnsTheAverageOfItsItems() {
        Evaluate evaluate = evaluate(2, "口味", "4.0", "服务", "5.0");
        evaluate.findViewById(R.id.evaluate_b).performClick();
        TestSupport.waitUntil("the comment", evaluate::isFinishing);
        // The two items 4.0 and 5.0 give (4.0 + 5.0) / 2 = 4.5, which the screen puts in its
        // result intent under "value".
        assertEquals(4.5f, shadowOf(evaluate).getResultIntent().getFloatExtra("value", 0), 0.01f);
    }

    /** Evaluate for order 1001 as an order row opens it, with these rating items (name, value, ...). */
    private static Evaluate evaluate(int type, String... items) {
        // The items are read in pairs; an odd count makes items[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        ArrayList<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < items.length; i += 2) {
            Map<String, String> item = new HashMap<>();
            item.put("name", items[i]);
            item.put("value", items[i + 1]);
            list.add(item);
        }
        // The list is an ArrayList of HashMaps, so putExtra takes its Serializable overload for
        // reviewparameter.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Evaluate.class).putExtra("type", type)
                .putExtra("teamId", 101).putExtra("orderId", 1001).putExtra("title", "双人涮肉套餐")
                .putExtra("reviewcontent", "").putExtra("reviewparameter", list);
        return Robolectric.buildActivity(Evaluate.class, intent).setup().get();
    }
}
