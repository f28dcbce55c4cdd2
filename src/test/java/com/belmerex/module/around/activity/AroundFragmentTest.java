/*
 * Drives the Around tab of MainActivity under Robolectric against the stub server and compares its
 * list with what that server itself returns. Each expected row set comes from serverTitles, which
 * calls the same team-list API directly with a city, catalog 18, a place and the filter parameters
 * the tab is expected to send, so the list must equal the server's answer rather than fixed data.
 * setUp resets the app through TestSupport, puts it at the default Beijing place and marks the
 * network up. Tests then store a place, set a fix, switch connectivity or pick filters before or
 * after opening the tab. The helpers read rows through the list's adapter and keep only map items,
 * so the footer never counts as a row.
 */
package com.belmerex.module.around.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.common.view.PopupButton;
import com.belmerex.config.ApiConfig;
import com.belmerex.module.MainActivity;
import com.belmerex.module.purchase.activity.Detail;
import com.valtarel.belmerex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The Around tab: nearby deals, the location line, its refresh, the city change and the filters. */
@RunWith(RobolectricTestRunner.class)
public class AroundFragmentTest {

    /** 京郊旅行社(中关村店): its two deals are the nearest to this place. */
    private static final double ZGC_LAT = 39.983, ZGC_LNG = 116.316;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        TestSupport.locatedInBeijing();
        ApiConfig.isNetworkAvailable = true;
    }

    @Test
    public void listShowsTheDealsNearTheStoredPlaceAndOpensDetail() throws Exception {
        // The stored place and the fix are the same point, so the list is asked for the deals
        // there and the first row's distance reads 0m.
        storePlace(ZGC_LAT, ZGC_LNG);
        TestSupport.locate(ZGC_LAT, ZGC_LNG);
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        ListView list = waitForList(main);

        // Page one is rows 1 to 10 (startNum=1, teamNum=10) under the starting sort code 4.
        assertEquals(serverTitles(14, "&sortOrder=4&startNum=1&teamNum=10", ZGC_LAT, ZGC_LNG), titles(list));
        String screen = TestSupport.screenText(list);
        assertTrue(screen, screen.startsWith("京郊旅行社\n京郊旅行社\n京郊温泉2日游\n3999元"));
        assertTrue(screen, screen.contains("\n0m\n"));
        // The footer is still visible because page one came back full and more rows can follow.
        assertEquals(View.VISIBLE, footer(list).getVisibility());

        // populateItems lays the rows out, so getChildAt(0) has a view to click; before that the
        // list has no children.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Detail detail = TestSupport.startNext(main, Detail.class);
        // The first row is deal 114, whose title the detail screen must show once it has loaded.
        assertEquals(114, detail.getIntent().getIntExtra("teamId", 0));
        TestSupport.waitUntil("the deal's detail", () -> TestSupport.screenText(detail.getWindow().getDecorView()).contains("京郊温泉2日游"));
    }

    @Test
    public void noNetworkAndEmptyPlaceShowTheirViews() throws Exception {
        // The network goes down before the tab opens, so the tab's first load meets no connection.
        network(false);
        MainActivity offline = TestSupport.openTab(R.id.main_rl_around);
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        View network = offline.findViewById(R.id.around_rl_network);
        assertTrue(network.isShown());
        // While still offline, a tap on the network view only shows a toast and loads nothing.
        network.performClick();
        assertEquals("请开启您的网络连接", ShadowToast.getTextOfLatestToast());
        // a filter picked while offline keeps the network view
        pick(offline, R.id.popup_around_cata2, 1);
        assertTrue(network.isShown());

        // the network comes back: the retry loads
        network(true);
        // After network(true) the same tap starts the load, with the filter picked while offline
        // still applied.
        network.performClick();
        assertEquals("正在加载……", ShadowToast.getTextOfLatestToast());
        ListView list = waitForList(offline);
        assertFalse(network.isShown());
        // 39.90920954, 116.3973999 is the default place the tab loads at when no other place is
        // stored.
        assertEquals(serverTitles(14, "&sortOrder=4&startNum=1&teamNum=10&distance=3", 39.90920954, 116.3973999), titles(list));

        // Splash located 广州, where there are no deals
        BelmeRexApplication.cityId = 2;
        // The fix and the stored place are both put there, so the request goes to city 2 at that
        // point; the server has no deals for it, so the empty view shows and the list stays
        // hidden.
        TestSupport.locate(23.1291, 113.2644);
        storePlace(23.1291, 113.2644);
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        TestSupport.waitUntil("the empty view", () -> main.findViewById(R.id.around_teamnull).isShown());
        assertFalse(main.findViewById(R.id.around_listview).isShown());
    }

    /** The device's network goes down or comes back, and the system says so. */
    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        // Up means a connected Wi-Fi network is active; down means no active network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast tells the app's connectivity receivers about the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrollingToTheFooterLoadsTheNextTenRows() throws Exception {
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        ListView list = waitForList(main);
        // A page size of 100 fetches every row at once: 17 in all, so page one holds rows 1 to 10
        // and page two the remaining 7.
        List<String> all = serverTitles(14, "&sortOrder=4&startNum=1&teamNum=100", 39.90920954, 116.3973999);
        assertEquals(17, all.size());

        // a scroll that stops short of the footer asks nothing
        scrollTo(list, 0);
        // Row 0 is already in sight, so scrollTo only reports the idle state; the list must still
        // hold page one alone.
        assertEquals(all.subList(0, 10), titles(list));

        // the footer in sight: rows 11-20, of which the server has 7; the footer goes
        scrollTo(list, list.getCount() - 1);
        // Ten rows plus the footer make 11 items, so a count above 11 means page two has arrived.
        TestSupport.waitUntil("page 2", () -> list.getAdapter().getCount() > 11);
        assertEquals(all, titles(list));
        // Page two brought 7 rows, fewer than the 10 asked for, and the footer is then expected to
        // be gone.
        assertEquals(View.GONE, footer(list).getVisibility());
    }

    @Test
    public void newFixShowsItsAddressAndRefreshReloadsThere() throws Exception {
        // Only the fix is set here; the stored place stays at the default.
        TestSupport.locate(ZGC_LAT, ZGC_LNG);
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        ListView list = waitForList(main);
        // the list was asked for the stored (default) place; the fix only shows where the user is
        assertEquals(serverTitles(14, "&sortOrder=4&startNum=1&teamNum=10", 39.90920954, 116.3973999), titles(list));
        // The location line shows the fix, not the place the list was loaded for, as latitude and
        // longitude with six decimals each.
        assertEquals("39.983000, 116.316000", TestSupport.text(main, R.id.around_tv_location));

        // Refresh takes the current fix, and the list must then reload at that point.
        main.findViewById(R.id.around_tv_refresh).performClick();
        assertEquals("正在刷新位置", ShadowToast.getTextOfLatestToast());
        List<String> there = serverTitles(14, "&sortOrder=4&startNum=1&teamNum=10", ZGC_LAT, ZGC_LNG);
        // Both conditions are needed: the list must be on screen and must hold the rows for the
        // fix, not the earlier default-place rows.
        TestSupport.waitUntil("the list at the fix", () -> list.isShown() && titles(list).equals(there));
        assertEquals("刷新位置成功\n当前位置39.983000, 116.316000", ShadowToast.getTextOfLatestToast());
        // At the fix the nearest deal comes first, the same one
        // listShowsTheDealsNearTheStoredPlaceAndOpensDetail sees on top.
        assertEquals("京郊温泉2日游", titles(list).get(0));
    }

    @Test
    public void aFailedOrMissingFixKeepsTheStoredPlaceAndClaimsNoSuccess() throws Exception {
        // no location is known: the refresh's fix fails and the list reloads at the stored place
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        ListView list = waitForList(main);
        main.findViewById(R.id.around_tv_refresh).performClick();
        // With no location known, the refresh's fix fails; idling lets that run, and waitForList
        // then waits for the reload at the stored place.
        shadowOf(Looper.getMainLooper()).idle();
        waitForList(main);
        assertEquals("正在刷新位置", ShadowToast.getTextOfLatestToast());
        // the location SDK hands over no location at all
        AroundFragment around = ReflectionHelpers.getField(main, "aroundFragment");
        around.onLocationChanged(null);
        assertTrue(list.isShown());
        // The app's longitude is still the default place's value, so neither the failed fix nor
        // the null one moved the place.
        assertEquals(116.3973999, BelmeRexApplication.longitude, 1e-9);
    }

    @Test
    public void leavingBeforeTheFixArrivesDropsIt() {
        // setup takes MainActivity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.main_rl_around).performClick();
        // Running the pending transaction attaches the Around fragment now, so it has asked for a
        // fix before the teardown.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // The activity is torn down before any fix can arrive.
        controller.pause().stop().destroy();
        // Idling runs whatever the fragment left posted; the test passes as long as nothing throws
        // after the destroy.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixInAnotherCityReloadsThatCityAndSaysSo() throws Exception {
        // 外滩火锅(南京东路店), 上海
        TestSupport.locate(31.24, 121.49);
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        // A fix in another city switches the app's city and shows a toast naming it; city 1 is the
        // one holding this fix.
        TestSupport.waitUntil("the city toast", () -> "当前城市：上海".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, BelmeRexApplication.cityId);
        ListView list = waitForList(main);
        List<String> shanghai = serverTitles(1, "&sortOrder=4&startNum=1&teamNum=10", 31.24, 121.49);
        TestSupport.waitUntil("上海's deals", () -> titles(list).equals(shanghai));
        // The server has three deals for city 1 at this point.
        assertEquals(3, titles(list).size());
    }

    @Test
    public void eachFilterPickReloadsPageOneWithTheServersAnswerForItsCode() throws Exception {
        MainActivity main = TestSupport.openTab(R.id.main_rl_around);
        ListView list = waitForList(main);
        // These first rows are the starting point for the not-equal check in pickAndExpect.
        shown = titles(list);
        // dearest first, so that each distance leaves out other deals
        pickAndExpect(main, list, R.id.popup_around_cata3, 3, "&sortOrder=2");
        // Distance positions 0 to 4 map to codes 1, 3, 5, 10 and 0, and each request keeps
        // sortOrder=2 from the pick above.
        int[] distances = {1, 3, 5, 10, 0};
        for (int i = 0; i < distances.length; i++) {
            pickAndExpect(main, list, R.id.popup_around_cata2, i, "&sortOrder=2&distance=" + distances[i]);
        }
        // Sort positions 0 to 5 map to codes 4, 0, 1, 2, 3 and 5; these requests carry no distance
        // parameter, as the last distance pick was code 0.
        int[] sorts = {4, 0, 1, 2, 3, 5};
        for (int i = 0; i < sorts.length; i++) {
            pickAndExpect(main, list, R.id.popup_around_cata3, i, "&sortOrder=" + sorts[i]);
        }
        // Price codes by popup position; this loop's requests keep sortOrder=5 from the last sort
        // pick.
        int[] prices = {0, 1, 6, 7, 8, 9, 10, 11};
        // Position 0 comes last, after position 7, so each pick moves away from the one before it.
        for (int i : new int[]{1, 2, 3, 4, 5, 6, 7, 0}) {
            pickAndExpect(main, list, R.id.popup_around_cata4, i, "&sortOrder=5&price=" + prices[i]);
        }
        // Each button ends up labelled with its last pick: distance code 0, sort position 5 and
        // price position 0.
        assertEquals("全城", TestSupport.text(main, R.id.popup_around_cata2));
        assertEquals("最新发布", TestSupport.text(main, R.id.popup_around_cata3));
        assertEquals("价格不限", TestSupport.text(main, R.id.popup_around_cata4));
    }

    // ------------------------------------------------------------------ helpers

    /** The rows on screen before the pick: each pick must change them, or it would prove nothing. */
    private List<String> shown;

    private void pickAndExpect(MainActivity main, ListView list, int button, int position, String params) throws Exception {
        // These are the expected page-one rows at the default place under the given parameters.
        List<String> expected = serverTitles(14, params + "&startNum=1&teamNum=10", 39.90920954, 116.3973999);
        // A pick whose rows equal the ones already shown would let the wait below pass on the old
        // list, so the test fails first.
        assertNotEquals(params, shown, expected);
        pick(main, button, position);
        // Either the list or the empty view may be on screen, but in both cases the rows must
        // match the server's.
        TestSupport.waitUntil(params, () -> (list.isShown() || main.findViewById(R.id.around_teamnull).isShown())
                && titles(list).equals(expected));
        // The next pick is compared against this one's rows.
        shown = expected;
    }

    /** Opens the button's popup and taps the row at the position, as the user does. */
    private static void pick(MainActivity main, int button, int position) {
        PopupButton popupButton = main.findViewById(button);
        popupButton.performClick();
        // The button's private popup field is read to reach its option list.
        android.widget.PopupWindow popup = ReflectionHelpers.getField(popupButton, "popupWindow");
        // The click on the button must have opened its popup.
        assertTrue(popup.isShowing());
        ListView options = popup.getContentView().findViewById(R.id.sortorder_list);
        // performItemClick goes through the list's item-click listener, as a tap on that row
        // would.
        shadowOf(options).performItemClick(position);
    }

    private static ListView waitForList(MainActivity main) {
        // The list view is found again after the wait, since it only counts as loaded once it is
        // shown.
        TestSupport.waitUntil("the nearby list", () -> main.findViewById(R.id.around_listview).isShown());
        return main.findViewById(R.id.around_listview);
    }

    /** Drags the list until the row at the position is in sight, then lets it come to rest. */
    private static void scrollTo(ListView list, int position) {
        // Scrolls in steps of 50 pixels until the last visible position reaches the row; a row
        // already in sight means no scrolling at all.
        while (list.getLastVisiblePosition() < position) {
            list.scrollListBy(50);
        }
        // The list's own scroll listener is read from its private field and handed the idle state,
        // the moment at which the test expects the tab to check for the footer.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The footer's "load more" row (the list's last item). */
    private static View footer(ListView list) {
        // The last adapter item is built fresh (no view to reuse) and the footer view is looked up
        // inside it.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.team_footer);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(ListView list, int position) {
        // The adapter's rows are maps of field name to value.
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    private static List<String> titles(ListView list) {
        Adapter adapter = list.getAdapter();
        // Before any load there is no adapter; an empty list lets waits compare without a null
        // check.
        if (adapter == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Non-map items such as the footer are skipped, so only deal titles are returned.
            if (adapter.getItem(i) instanceof Map) {
                out.add((String) item(list, i).get("title"));
            }
        }
        return out;
    }

    /** The titles the server gives for belmerex.team.getlist in Around's catalog (18) at the place. */
    private static List<String> serverTitles(int cityId, String params, double lat, double lng) throws Exception {
        // Doubles are joined in Java's default form, for example 39.983, and the parameters are
        // appended exactly as given.
        String url = "http://app.example/api.aspx?api=belmerex.team.getlist&currentCityId=" + cityId + "&cataId=18"
                + "&lng=" + lng + "&lat=" + lat + params;
        try (InputStream in = new URL(url).openStream()) {
            // The body is read as UTF-8 JSON, and the rows are taken from data.teams.
            JSONArray teams = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("teams");
            List<String> out = new ArrayList<String>();
            for (int i = 0; i < teams.length(); i++) {
                // Titles are kept in the server's order, so every comparison also checks the order
                // of the rows.
                out.add(teams.getJSONObject(i).getString("title"));
            }
            return out;
        }
    }

    /** The coordinates an earlier fix left in the app's preferences. */
    private static void storePlace(double lat, double lng) {
        // Both values are stored as strings in the pz_sp preferences; commit writes them at once,
        // before the tab is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("pz_sp", Context.MODE_PRIVATE).edit()
                .putString("lng", lng + "").putString("lat", lat + "").commit();
    }
}
