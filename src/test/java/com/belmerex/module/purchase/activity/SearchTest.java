/*
 * Robolectric tests that walk the search flow from MainActivity's action bar into Search, then
 * SearchResult and ShopMsg, checking what each screen shows and which activity it starts next.
 * Each test builds its own screens, reaching Search through openSearch; tap sends real touch
 * events where a tab is switched. Server answers come from StubServer, and a test that needs a
 * different answer sets it with replyOnce before the request. Keywords, deals and shops load after
 * the screens are created, so every check on them waits first with TestSupport.waitUntil. The last
 * test also reads and resets the static coordinates on BelmeRexApplication.
 */
package com.belmerex.module.purchase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** Search from the Buy tab's action bar, and SearchResult's deals and shops tabs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs before every test, so each one starts from TestSupport.prepare and then
     * locatedInBeijing, in that order.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        TestSupport.locatedInBeijing();
    }

    @Test
    public void searchShowsHotKeywordsAndFindsDealsAndShops() {
        Search search = openSearch();
        TextView first = search.findViewById(R.id.search_txt1);
        // The keyword views are empty until the answer arrives, so asserting at once would see an
        // empty string.
        TestSupport.waitUntil("the hot keywords", () -> first.getText().length() > 0);
        assertEquals("火锅", first.getText().toString());
        assertEquals("T恤", ((TextView) search.findViewById(R.id.search_txt9)).getText().toString());
        // A keyword click starts SearchResult for that word with no typing, so its title is the
        // second keyword, "KTV".
        search.findViewById(R.id.search_txt2).performClick();
        SearchResult hot = TestSupport.startNext(search, SearchResult.class);
        assertEquals("KTV", ((TextView) hot.findViewById(R.id.search_result_title)).getText().toString());

        // With an empty box the button only toasts, and no activity is started.
        search.findViewById(R.id.search_btn).performClick();
        assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.search_edt)).setText(" 涮肉 ");
        // The typed text has spaces at both ends, and the title check below expects them trimmed
        // away.
        search.findViewById(R.id.search_btn).performClick();
        SearchResult result = TestSupport.startNext(search, SearchResult.class);
        assertEquals("涮肉", ((TextView) result.findViewById(R.id.search_result_title)).getText().toString());
        ListView deals = result.findViewById(R.id.fragment_team_listview);
        TestSupport.waitUntil("the deals", () -> deals.getAdapter() != null);
        // Compared as sets, so the order of the deals is not checked, only that ids 101, 102 and
        // 103 are each there and nothing else.
        assertEquals(new HashSet<>(List.of(101, 102, 103)), new HashSet<>(TestSupport.teams(deals)));
        assertFalse(result.findViewById(R.id.fragment_team_empty).isShown());

        tap(result.findViewById(R.id.search_resulp_teamtxt)); // the tab already shown: nothing happens
        tap(result.findViewById(R.id.search_resulp_shoptxt));
        // The shop list exists only once its tab has been built, so the wait needs both the view
        // and its adapter before the list can be used.
        TestSupport.waitUntil("the shops", () -> result.findViewById(R.id.fragment_shop_listview) != null
                && ((ListView) result.findViewById(R.id.fragment_shop_listview)).getAdapter() != null);
        ListView shops = result.findViewById(R.id.fragment_shop_listview);
        // Lays out the rows, which getChildAt(0) and screenText need.
        shadowOf(shops).populateItems();
        assertTrue(shops.isShown());
        assertFalse(deals.isShown());
        String shown = TestSupport.screenText(shops);
        // The first row reads name, address and distance, in that order, each on its own line.
        assertTrue(shown, shown.startsWith("老北京涮肉馆(王府井店)\n东城区王府井大街88号\n1.2km\n"));
        assertTrue(shown, shown.contains("老北京涮肉馆(西单店)\n"));
        shops.getChildAt(0).findViewById(R.id.branch_list_item_branch).performClick();
        ShopMsg shop = TestSupport.startNext(result, ShopMsg.class);
        assertEquals("老北京涮肉馆(王府井店)", shop.getIntent().getStringExtra("shopName"));
    }

    @Test
    public void noMatchShowsTheNoticeOverAllDealsPagedToTheLast() {
        // No deal matches this word, so the notice is shown and the list still fills, with a first
        // page of 10 deals.
        Search search = openSearch();
        ((EditText) search.findViewById(R.id.search_edt)).setText("潜水");
        search.findViewById(R.id.search_btn).performClick();
        SearchResult result = TestSupport.startNext(search, SearchResult.class);
        ListView deals = result.findViewById(R.id.fragment_team_listview);
        TestSupport.waitUntil("the deals", () -> deals.getAdapter() != null);
        assertTrue(result.findViewById(R.id.fragment_team_empty).isShown());
        assertEquals(10, TestSupport.teams(deals).size());

        TestSupport.scrollToEnd(deals);
        TestSupport.waitUntil("the second page", () -> TestSupport.teams(deals).size() > 10);
        // Ten on the first page plus seven on the second gives 17; the set and the list both
        // having 17 means no deal is repeated across pages.
        assertEquals(17, new HashSet<>(TestSupport.teams(deals)).size());
        assertEquals(17, TestSupport.teams(deals).size());
        shadowOf(deals).populateItems();
        // Once the last page is in, the list's footer is gone.
        assertEquals(View.GONE, deals.findViewById(R.id.team_footer).getVisibility());
    }

    @Test
    public void tenHotKeywordsFillTheNineViews() {
        // Builds ten entries, 词1 then 词2 to 词10 from the loop, one more than the nine keyword
        // views.
        StringBuilder words = new StringBuilder("{\"keyword\":\"词1\"}");
        for (int i = 2; i <= 10; i++) {
            words.append(",{\"keyword\":\"词").append(i).append("\"}");
        }
        StubServer.replyOnce("belmerex.search.hotkeywords", 200, "{\"state\":1,\"data\":{\"keywordlist\":[" + words + "]}}");
        Search search = openSearch();
        TextView ninth = search.findViewById(R.id.search_txt9);
        TestSupport.waitUntil("the hot keywords", () -> ninth.getText().length() > 0);
        // The ninth view gets 词9, so the tenth keyword is not shown.
        assertEquals("词9", ninth.getText().toString());
    }

    @Test
    public void aFailedShopSearchEndsLoadingWithAnEmptyList() {
        Search search = openSearch();
        ((EditText) search.findViewById(R.id.search_edt)).setText("涮肉");
        search.findViewById(R.id.search_btn).performClick();
        SearchResult result = TestSupport.startNext(search, SearchResult.class);
        ListView deals = result.findViewById(R.id.fragment_team_listview);
        TestSupport.waitUntil("the deals", () -> deals.getAdapter() != null);

        // Makes the shop search fail with a 500 and an empty body.
        StubServer.replyOnce("belmerex.partner.searchbranch", 500, "");
        tap(result.findViewById(R.id.search_resulp_shoptxt));
        TestSupport.waitUntil("the shops", () -> result.findViewById(R.id.fragment_shop_listview) != null
                && ((ListView) result.findViewById(R.id.fragment_shop_listview)).getAdapter() != null);
        assertEquals(0, ((ListView) result.findViewById(R.id.fragment_shop_listview)).getAdapter().getCount());
        // The dialog field is read by reflection; null means loading was ended even though the
        // request failed.
        assertNull(ReflectionHelpers.getField(result, "loadingDialog"));
    }

    @Test
    public void aRecreatedResultShowsOneListOfDeals() {
        Search search = openSearch();
        ((EditText) search.findViewById(R.id.search_edt)).setText("涮肉");
        search.findViewById(R.id.search_btn).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        // Built from the intent Search started, so the controller can recreate the activity.
        ActivityController<SearchResult> controller = Robolectric.buildActivity(SearchResult.class, next).setup();
        controller.recreate(); // e.g. a rotation
        SearchResult result = controller.get();
        ViewGroup frame = result.findViewById(R.id.search_result_frame);
        TestSupport.waitUntil("the deals", () -> ((ListView) result.findViewById(R.id.fragment_team_listview)).getAdapter() != null);
        // After the recreation the frame must hold exactly one child, not a second copy of the
        // deals list.
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void aShopScreenPausedBeforeItsFixStillUpdatesThePosition() {
        // Zeroed first, so the wait below passes only once the screen has written a position.
        BelmeRexApplication.longitude = 0;
        BelmeRexApplication.latitude = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopMsg.class).putExtra("shopName", "店");
        // a permission prompt pauses the screen before its location fix arrives
        Robolectric.buildActivity(ShopMsg.class, intent).create().start().resume().pause().resume();
        TestSupport.waitUntil("the position", () -> BelmeRexApplication.longitude != 0);
        // Compared within 1e-6, since the value is a double.
        assertEquals(116.3973999, BelmeRexApplication.longitude, 1e-6); // no fix here: the saved default
    }

    // ------------------------------------------------------------------ helpers

    private Search openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Search opens from the search button in the action bar's custom view, not from a view in
        // the layout.
        main.getActionBar().getCustomView().findViewById(R.id.actionbar_ib_search).performClick();
        return TestSupport.startNext(main, Search.class);
    }

    /**
     * Sends a down and then an up event 50 ms later at (1, 1) through dispatchTouchEvent, so touch
     * listeners see it, unlike performClick, which only runs the click listener; idling the main
     * looper then runs whatever the touch posted.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
