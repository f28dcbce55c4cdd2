/*
 * Exercises the deal detail screen against server replies for a few deal ids. It covers which
 * sections show for each deal, collecting, buying while logged out and logged in, and the
 * countdown across a stop and restart. It also covers the rating, branch, photo, dial,
 * graphic-detail and shop screens that Detail opens. Most tests go through openDetail, which
 * builds Detail with an intent shaped like a deal row's, keeps its controller in a field and
 * blocks until the deal, other-goods and recommendation lists are loaded. Started screens are
 * taken from the shadow's queue: getNextStartedActivity consumes an intent, while
 * peekNextStartedActivity leaves it for TestSupport.startNext. Logging in is simulated by setting
 * BelmeRexApplication.username.
 */
package com.belmerex.module.purchase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.common.adapter.TeamAdapter;
import com.belmerex.module.MainActivity;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.personal.activity.Register;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Detail (job 6) and the screens it opens, against the stand-in server's seed deals: 101 (catatype 2,
 * partner with two branches and deal 102/103, three comments), 102 (no comments), 110 (catatype 1,
 * three colours), 116 (catatype 4).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Controller of the Detail last built by openDetail; each call replaces it, and the countdown
     * test uses it to pause, stop, restart and resume that same activity.
     */
    private ActivityController<Detail> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    @Test
    public void dealRowOpensDetailWithTheDealFromTheServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView deals = (ListView) main.findViewById(R.id.main_listview);
        // The Buy tab loads its deals asynchronously, so the test waits until the adapter has rows
        // before searching them.
        TestSupport.waitUntil("the Buy tab's deals", () -> deals.getAdapter() != null && deals.getAdapter().getCount() > 0);
        TeamAdapter adapter = (TeamAdapter) deals.getAdapter();
        int row = 0;
        // Scans rows until the one whose team id is 101.
        while (adapter.getTeamId(row) != 101) {
            row++;
        }
        // getView builds that row's view, and clicking it starts Detail the way a tap in the list
        // would.
        adapter.getView(row, null, deals).performClick();
        Detail detail = TestSupport.startNext(main, Detail.class);
        waitForDeal(detail);

        String screen = TestSupport.screen(detail);
        // Each string must appear somewhere in the rendered screen text: title, prices, sales and
        // rating counts, branch, package and notice lines, other goods, a comment and the
        // recommendations.
        for (String shown : Arrays.asList("老北京涮肉馆", "双人涮肉套餐", "128", "218元", "356人已购买", "4.5", "3人评价",
                "老北京涮肉馆(王府井店)", "东城区王府井大街88号", "● 套餐内容  :  手切羊肉2份、毛肚1份、蔬菜拼盘1份\n● 适用人数  :  2人",
                "● 每张团购券限一桌使用", "四人涮肉套餐", "性价比高，还会再来", "查看全部3条评价", "美食热门推荐", "100元代金券")) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        // The end time is a live countdown, so only its shape is checked: 剩余, then days, then
        // two-digit hours, minutes and seconds.
        assertTrue(TestSupport.text(detail, R.id.detail_endtime).matches("剩余\\d+天\\d\\d小时\\d\\d分\\d\\d秒"));
    }

    @Test
    public void sectionsFollowTheDealsCatatypeAndScore() {
        // Deal 101 shows every one of these sections.
        Detail shop = openDetail(101);
        assertShown(shop, true, R.id.detail_branch_view, R.id.detail_series_view, R.id.detail_li_goods_detail,
                R.id.detail_ll_score, R.id.detail_rl_score, R.id.detail_ll_other_goods, R.id.detail_ll_recommend, R.id.detail_send);

        // Deal 110 hides branch, series, goods detail, both score rows, other goods and
        // recommendations, and of this set keeps only the graphic-details entry.
        Detail express = openDetail(110);
        assertShown(express, false, R.id.detail_branch_view, R.id.detail_series_view, R.id.detail_li_goods_detail,
                R.id.detail_ll_score, R.id.detail_rl_score, R.id.detail_ll_other_goods, R.id.detail_ll_recommend);
        assertShown(express, true, R.id.detail_send);

        // Deal 116 keeps the score, other goods and graphic details but shows no branch, series,
        // goods detail or recommendations.
        Detail points = openDetail(116);
        assertShown(points, false, R.id.detail_branch_view, R.id.detail_series_view, R.id.detail_li_goods_detail,
                R.id.detail_ll_recommend);
        assertShown(points, true, R.id.detail_ll_score, R.id.detail_ll_other_goods, R.id.detail_send);
        assertTrue(TestSupport.screen(points).contains("积分好礼 晴雨伞"));

        // Deal 102 has no comments, so both score rows are hidden while the branch and
        // recommendations still show.
        Detail unrated = openDetail(102);
        assertShown(unrated, false, R.id.detail_ll_score, R.id.detail_rl_score);
        assertShown(unrated, true, R.id.detail_branch_view, R.id.detail_ll_recommend);
    }

    @Test
    public void collectAndUncollectFollowTheServer() {
        Detail loggedOut = openDetail(101);
        // Logged out, collecting still goes to the server, and its refusal is shown as the toast.
        loggedOut.findViewById(R.id.detail_collect).performClick();
        TestSupport.waitUntil("the server's error", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

        BelmeRexApplication.username = "demo";
        // Deal 103 is already collected by demo, so its page opens with the uncollect button.
        assertShown(openDetail(103), true, R.id.detail_delectcollect);
        Detail detail = openDetail(101);
        assertShown(detail, true, R.id.detail_collect);
        assertShown(detail, false, R.id.detail_delectcollect);
        detail.findViewById(R.id.detail_collect).performClick();
        TestSupport.waitUntil("collected", () -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertShown(detail, true, R.id.detail_delectcollect);
        // A freshly opened page for 101 also shows it collected, so the state came from the server
        // and not only from the page that was clicked.
        assertShown(openDetail(101), true, R.id.detail_delectcollect);

        detail.findViewById(R.id.detail_delectcollect).performClick();
        TestSupport.waitUntil("uncollected", () -> "取消收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertShown(detail, true, R.id.detail_collect);
        // After uncollecting, a newly opened page again offers collect.
        assertShown(openDetail(101), false, R.id.detail_delectcollect);
    }

    @Test
    public void buyAsksToLogInThenOpensDealOrExpDealByCatatype() {
        Detail detail = openDetail(110);
        // Logged out, both buy and the fixed buy bar raise the login dialog.
        detail.findViewById(R.id.detail_buy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_login_text3).performClick();
        TestSupport.startNext(detail, Register.class);
        detail.findViewById(R.id.detail_fix_buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_text2).performClick();
        // peek leaves the intent queued, so its extras can be checked before the same intent is
        // started as Login: the colour list travels as bulletin and the row image as teamImage.
        Intent login = shadowOf(detail).peekNextStartedActivity();
        assertEquals(Arrays.asList("白色", "黑色", "灰色"), login.getStringArrayListExtra("bulletin"));
        assertEquals(image(110), login.getStringExtra("teamImage"));
        String loginScreen = TestSupport.screen(TestSupport.startNext(detail, Login.class));
        assertTrue(loginScreen, loginScreen.contains("优品商城") && loginScreen.contains("纯棉T恤 多色可选") && loginScreen.contains("39元"));

        BelmeRexApplication.username = "demo";
        detail.findViewById(R.id.detail_buy).performClick();
        // Deal 110 goes to ExpDeal with its id, price and colours, while deal 101 below goes to
        // Deal.
        Intent expDeal = shadowOf(detail).getNextStartedActivity();
        assertEquals(ExpDeal.class.getName(), expDeal.getComponent().getClassName());
        assertEquals(110, expDeal.getIntExtra("teamid", 0));
        assertEquals("39", expDeal.getStringExtra("teamprice"));
        assertEquals(Arrays.asList("白色", "黑色", "灰色"), expDeal.getStringArrayListExtra("bulletin"));

        Detail shop = openDetail(101);
        shop.findViewById(R.id.detail_buy).performClick();
        Intent deal = shadowOf(shop).getNextStartedActivity();
        assertEquals(Deal.class.getName(), deal.getComponent().getClassName());
        assertEquals(101, deal.getIntExtra("teamid", 0));
        assertEquals("老北京涮肉馆", deal.getStringExtra("title"));
        assertEquals("128", deal.getStringExtra("teamprice"));
    }

    @Test
    public void countdownTicksAndGoesOnAfterReturningToThePage() throws Exception {
        Detail detail = openDetail(101);
        // Each reading is compared with the text a second later, so a countdown that does not move
        // fails.
        String first = TestSupport.text(detail, R.id.detail_endtime);
        assertNotEquals(first, nextSecond(detail));

        // Stopping and restarting the same activity stands for leaving the page and coming back;
        // the countdown must keep ticking afterwards.
        controller.pause().stop();
        controller.restart().resume();
        String back = TestSupport.text(detail, R.id.detail_endtime);
        assertNotEquals(back, nextSecond(detail));
    }

    @Test
    public void ratingBranchesPhotosAndTheDialer() {
        Detail detail = openDetail(101);
        // Rating loads the comments itself; rating_num reaching 3 means they have arrived.
        detail.findViewById(R.id.detail_rl_score_more).performClick();
        Rating rating = TestSupport.startNext(detail, Rating.class);
        TestSupport.waitUntil("the comments", () -> TestSupport.text(rating, R.id.rating_num).equals("3"));
        String ratingScreen = TestSupport.screen(rating);
        assertTrue(ratingScreen, ratingScreen.contains("4.5") && ratingScreen.contains("味道不错，就是排队有点久"));

        detail.findViewById(R.id.detail_morebranch).performClick();
        DetailMoreBranch branches = TestSupport.startNext(detail, DetailMoreBranch.class);
        // The branch list loads asynchronously, and the count text reads 共2家分店 once both branches
        // are in.
        TestSupport.waitUntil("the branches", () -> TestSupport.text(branches, R.id.detail_morebranch_branchnum).equals("共2家分店"));
        assertTrue(TestSupport.screen(branches).contains("老北京涮肉馆(西单店)"));

        detail.findViewById(R.id.detail_main_image).performClick();
        DetailPhotos photos = TestSupport.startNext(detail, DetailPhotos.class);
        // The photo screen starts on the first of three images, so the counter reads 1/3.
        assertEquals("1/3", TestSupport.text(photos, R.id.detail_photos_text));
        assertEquals(3, ((android.widget.Gallery) photos.findViewById(R.id.gallery)).getCount());

        // The phone button opens the dialer with ACTION_DIAL and the branch number as a tel: URI.
        detail.findViewById(R.id.detail_branchphone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-1234", dial.getDataString());
    }

    @Test
    public void otherGoodsRecommendationsAndShare() {
        Detail detail = openDetail(101);
        ((ListView) detail.findViewById(R.id.detail_lv_otherTeamList)).getChildAt(0).performClick();
        // The first row of the other-goods list is deal 102, passed under teamId.
        assertEquals(102, shadowOf(detail).getNextStartedActivity().getIntExtra("teamId", 0));

        ListView recommendations = (ListView) detail.findViewById(R.id.detail_rl_recommendlv);
        // Opening a recommendation starts a new Detail and finishes this one, so detail pages do
        // not stack up.
        shadowOf(recommendations).performItemClick(0);
        Detail next = TestSupport.startNext(detail, Detail.class);
        assertTrue(detail.isFinishing());
        // The new page loads its own deal; its subtitle 100元代金券 shows which deal it is.
        TestSupport.waitUntil("the recommended deal", () -> TestSupport.text(next, R.id.detail_title2).equals("100元代金券"));

        detail.findViewById(R.id.detail_share).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void graphicDetailsShowsThePageAndPriceBarAndBuys() {
        Detail detail = openDetail(110);
        // The graphic-details entry opens a WebView whose loaded URL ends in the deal id.
        detail.findViewById(R.id.detail_send).performClick();
        GraphicDetailsActivity graphic = TestSupport.startNext(detail, GraphicDetailsActivity.class);
        assertEquals("http://wap.shop.example/deal/appdetails/110",
                shadowOf((WebView) graphic.findViewById(R.id.graphicdetails_body)).getLastLoadedUrl());
        // The price bar is filled after a request, so the test waits for 39 before reading the
        // market price 99元.
        TestSupport.waitUntil("the price bar", () -> TestSupport.text(graphic, R.id.graphicdetails_fix_teamprice).equals("39"));
        assertEquals("99元", TestSupport.text(graphic, R.id.graphicdetails_fix_marketprice));

        graphic.findViewById(R.id.graphicdetails_fix_buy).performClick();
        // The bar's buy button follows the same rules as Detail's: logged out it asks to log in
        // and passes on the colours and image, and logged in it opens ExpDeal for deal 110.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_text2).performClick();
        Intent login = shadowOf(graphic).peekNextStartedActivity();
        assertEquals(Arrays.asList("白色", "黑色", "灰色"), login.getStringArrayListExtra("bulletin"));
        assertEquals(image(110), login.getStringExtra("teamImage"));
        String loginScreen = TestSupport.screen(TestSupport.startNext(graphic, Login.class));
        assertTrue(loginScreen, loginScreen.contains("优品商城") && loginScreen.contains("纯棉T恤 多色可选") && loginScreen.contains("39元"));

        BelmeRexApplication.username = "demo";
        graphic.findViewById(R.id.graphicdetails_fix_buy).performClick();
        Intent expDeal = shadowOf(graphic).getNextStartedActivity();
        assertEquals(ExpDeal.class.getName(), expDeal.getComponent().getClassName());
        assertEquals(Arrays.asList("白色", "黑色", "灰色"), expDeal.getStringArrayListExtra("bulletin"));
    }

    @Test
    public void shopMsgShowsTheShopRouteAndPhoneList() throws Exception {
        Detail detail = openDetail(101);
        // The branch row opens ShopMsg with that branch's name and address.
        detail.findViewById(R.id.detail_branch).performClick();
        ShopMsg shop = TestSupport.startNext(detail, ShopMsg.class);
        assertEquals("老北京涮肉馆(王府井店)", TestSupport.text(shop, R.id.shop_name));
        assertEquals("东城区王府井大街88号", TestSupport.text(shop, R.id.shop_addr));

        shop.findViewById(R.id.shop_route).performClick();
        // With activity checking off, the geo intent is recorded even though nothing handles it;
        // it carries the coordinates, with the address as the query.
        assertEquals("geo:39.9135,116.4108?q=东城区王府井大街88号", shadowOf(shop).getNextStartedActivity().getDataString());
        // With no map app, the route opens in the browser with both ends named.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(shop.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        // checkActivities makes startActivity fail for intents that nothing resolves; with only
        // the browser registered for http views, the geo intent fails and the route is sent as a
        // web link instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shop.findViewById(R.id.shop_route).performClick();
        String route = shadowOf(shop).getNextStartedActivity().getDataString();
        assertTrue(route, route.contains("destination=latlng:39.9135,116.4108|name:东城区王府井大街88号"));
        // Checking is turned off again so the dial intent below is recorded without a registered
        // dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        shop.findViewById(R.id.shop_phone).performClick();
        // Runs pending main-thread work so the phone dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog phones = ShadowDialog.getLatestDialog();
        ListView numbers = (ListView) phones.findViewById(R.id.shopphone_phone_lv);
        // The shop lists two numbers; picking the second dials 010-5678, where Detail's branch
        // phone dialled 010-1234.
        assertEquals(2, numbers.getCount());
        shadowOf(numbers).performItemClick(1);
        Intent dial = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-5678", dial.getDataString());
    }

    /** Opens a deal as a deal row does (ClickableTeamAdapter puts teamId and teamImage) and waits for all three replies. */
    private Detail openDetail(int teamId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Detail.class);
        intent.putExtra("teamId", teamId);
        intent.putExtra("teamImage", image(teamId));
        // The controller is kept so a test can later drive the lifecycle of this same activity.
        controller = Robolectric.buildActivity(Detail.class, intent).setup();
        Detail detail = controller.get();
        waitForDeal(detail);
        return detail;
    }

    private static void waitForDeal(Detail detail) {
        // Detail counts as loaded once the scroll view is visible and both lists have adapters;
        // all three must hold before a test reads the screen.
        TestSupport.waitUntil("the deal", () -> detail.findViewById(R.id.detail_scrollview).getVisibility() == View.VISIBLE
                && ((ListView) detail.findViewById(R.id.detail_lv_otherTeamList)).getAdapter() != null
                && ((ListView) detail.findViewById(R.id.detail_rl_recommendlv)).getAdapter() != null);
        // Idling then runs the work those replies posted to the main thread, such as building list
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The countdown text a second later. */
    private static String nextSecond(Detail detail) throws InterruptedException {
        // Sleeps past a real second so any countdown taken from the system clock has moved, then
        // advances the main looper by a second so the posted tick runs and redraws the text.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return TestSupport.text(detail, R.id.detail_endtime);
    }

    private static String image(int teamId) {
        // Same form as a deal row's image URL, so tests can check that teamImage is passed on
        // unchanged.
        return "http://app.example/img/team/150x100-" + teamId + ".jpg";
    }

    private static void assertShown(Activity activity, boolean shown, int... ids) {
        for (int id : ids) {
            // The view's resource entry name is the failure message, so a failing check names the
            // section.
            assertEquals(activity.getResources().getResourceEntryName(id), shown,
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
