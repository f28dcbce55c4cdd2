/*
 * Robolectric tests open the Buy tab of MainActivity, follow it into BuyCatalog, and check which
 * deals the list shows under each area, subway, price and sort filter, along with paging, the
 * empty notice, AllCatalog and error replies. Filters are picked in popup windows, which popupView
 * finds through the window manager shadow rather than the activity's own views. pickRow waits for
 * the wanted row, taps it, and then waits until either the deal list or the empty notice shows, so
 * every pick leaves the catalog settled before the next assertion. Deal ids are read with
 * TestSupport.teams, and the counts asserted here depend on the Beijing location that setUp sets.
 */
package com.belmerex.module.purchase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.belmerex.module.around.activity.MapAll;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Buy tab, the catalog list it opens (filters, sort, price band, paging, empty result) and AllCatalog. */
@RunWith(RobolectricTestRunner.class)
public class BuyFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // Every count and id below is the Beijing data set, for example 17 deals in all.
        TestSupport.locatedInBeijing();
    }

    @Test
    public void buyTabListsTheCitysDealsAndOpensOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.main_listview);
        // The deals arrive in a reply, so the list is only shown once they are bound.
        TestSupport.waitUntil("the Buy tab's deals", list::isShown);

        assertEquals(17, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        String shown = TestSupport.screenText(list);
        assertTrue(shown, shown.contains("双人涮肉套餐") && shown.contains("128元"));

        // The id is read from the adapter's row map before the click, so the Detail intent can be
        // checked against it, including an image name ending in "-<id>.jpg".
        int teamId = (Integer) ((Map<?, ?>) list.getAdapter().getItem(0)).get("teamId");
        list.getChildAt(0).performClick();
        Detail detail = TestSupport.startNext(main, Detail.class);
        assertEquals(teamId, detail.getIntent().getIntExtra("teamId", 0));
        assertTrue(detail.getIntent().getStringExtra("teamImage").endsWith("-" + teamId + ".jpg"));

        main.findViewById(R.id.list_title).performClick();
        TestSupport.startNext(main, BuyCatalog.class);
    }

    @Test
    public void buyCatalogFiltersByAreaAndOpensTheMap() {
        BuyCatalog catalog = openBuyCatalog();
        // A first page holds 10 rows, and the footer shows because more rows remain.
        assertEquals(10, teams(catalog).size());
        assertTrue(footer(catalog).isShown());

        pickRegion(catalog, "东城区", "王府井");
        assertEquals("王府井", ((Button) catalog.findViewById(R.id.popup_around_cata2)).getText().toString());
        // the two branches at 王府井: the hot-pot place (101-103) and the hotel (113)
        assertEquals(Set.of(101, 102, 103, 113), new HashSet<>(teams(catalog)));
        // Four results fit on one page, so no footer is laid out for loading more.
        assertFalse(footer(catalog).isShown());

        // 全城 again: a full page, and the footer with it
        catalog.findViewById(R.id.popup_around_cata2).performClick();
        pickRow(catalog, popupList(catalog, R.id.region_list), "全城");
        assertEquals(10, teams(catalog).size());
        assertTrue(footer(catalog).isShown());

        catalog.findViewById(R.id.buy_catalog_map).performClick();
        TestSupport.startNext(catalog, MapAll.class);
    }

    @Test
    public void filtersSortAndPriceBandDecideTheRows() {
        BuyCatalog catalog = openBuyCatalog();

        // a region without deals: the empty notice instead of the list
        catalog.findViewById(R.id.popup_around_cata2).performClick();
        // 丰台区 has no deals, which is why pickRow also accepts team_null showing as a settled list.
        pickRow(catalog, popupList(catalog, R.id.region_list), "丰台区");
        assertTrue(catalog.findViewById(R.id.team_null).isShown());
        assertFalse(catalog.findViewById(R.id.team_list).isShown());

        // subway line 2, station 前门: the cinema's branch only
        catalog.findViewById(R.id.popup_around_cata2).performClick();
        ListView regions = popupList(catalog, R.id.region_list);
        // The adapter object is kept so the wait below compares identity: it ends only once the
        // popup gets a new adapter, not when the old one changes its rows.
        Object earlier = regions.getAdapter();
        // the regions that this opening asks for, before the subway tab is tapped, as a user waits
        TestSupport.waitUntil("the regions", () -> regions.getAdapter() != earlier);
        // popupView is used because the subway tab lives in the popup's own window.
        popupView(catalog, R.id.region_tv_subway).performClick();
        pickRow(catalog, popupList(catalog, R.id.region_list), "2号线");
        pickRow(catalog, popupList(catalog, R.id.area_list), "前门");
        assertEquals(List.of(108), teams(catalog));

        // 全城 again, then under 50 yuan, cheapest first
        catalog.findViewById(R.id.popup_around_cata2).performClick();
        pickRow(catalog, popupList(catalog, R.id.region_list), "全城");
        catalog.findViewById(R.id.popup_around_cata4).performClick();
        pickRow(catalog, popupList(catalog, R.id.sortorder_list), "50元以下");
        catalog.findViewById(R.id.popup_around_cata3).performClick();
        pickRow(catalog, popupList(catalog, R.id.sortorder_list), "价格最低");
        // The under-50 band leaves six deals, listed here in ascending price.
        assertEquals(List.of(117, 116, 108, 112, 110, 105), teams(catalog));

        // nearest first: each row shows its distance from the user
        catalog.findViewById(R.id.popup_around_cata3).performClick();
        pickRow(catalog, popupList(catalog, R.id.sortorder_list), "离我最近");
        // The same six deals are re-sorted, so only their order can change.
        List<Double> km = distances(catalog);
        assertEquals(6, km.size());
        // A sorted copy compared with the shown list proves the distances never decrease;
        // sort(null) uses the natural order of Double.
        List<Double> sorted = new ArrayList<>(km);
        sorted.sort(null);
        assertEquals(sorted, km);
    }

    @Test
    public void pagingStopsAfterTheLastPage() {
        BuyCatalog catalog = openBuyCatalog();
        ListView list = catalog.findViewById(R.id.team_list);

        // Reaching the end of the list asks for the next page; the wait ends as soon as more than
        // 10 ids are shown.
        TestSupport.scrollToEnd(list);
        TestSupport.waitUntil("the second page", () -> teams(catalog).size() > 10);
        // rows 11 to 17 follow rows 1 to 10: every Beijing deal once
        assertEquals(17, teams(catalog).size());
        // The set has the same size as the list, so no deal repeats across the two pages.
        assertEquals(17, new HashSet<>(teams(catalog)).size());
        // After the last page the footer is GONE rather than merely off screen.
        assertEquals(View.GONE, footer(catalog).getVisibility());
    }

    @Test
    public void allCatalogShowsCatalogsWithChildrenEachOpeningBuyCatalog() {
        AllCatalog all = Robolectric.buildActivity(AllCatalog.class, new Intent()).setup().get();
        View container = all.findViewById(R.id.all_catalog_container);
        TestSupport.waitUntil("the catalogs", container::isShown);
        String shown = TestSupport.screenText(container);
        // Each parent catalog is followed by its children: 美食 by 火锅, 西餐 and 自助餐, and 休闲娱乐 by KTV
        // and 电影.
        assertTrue(shown, shown.startsWith("美食\n火锅\n西餐\n自助餐\n休闲娱乐\nKTV\n电影\n"));

        TestSupport.clickText(container, "西餐");
        Intent next = shadowOf(all).getNextStartedActivity();
        assertEquals(BuyCatalog.class.getName(), next.getComponent().getClassName());
        // The started intent carries the tapped catalog's id and name to BuyCatalog.
        assertEquals(102, next.getIntExtra("cataId", 0));
        assertEquals("西餐", next.getStringExtra("cataName"));
        TestSupport.clickText(container, "旅游");
        assertEquals(86, shadowOf(all).getNextStartedActivity().getIntExtra("cataId", 0));
    }

    @Test
    public void errorRepliesShowTheServersMessageAndCrashNothing() {
        BelmeRexApplication.cityId = 0; // Splash located no city: the server answers catalogs with an error
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Crashes on any thread go into the list instead of ending the run, and the previous
        // handler is put back in finally so other tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Robolectric.buildActivity(AllCatalog.class, new Intent()).setup();
            TestSupport.waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("城市不存在", ShadowToast.getTextOfLatestToast());

            // BuyCatalog fetches the catalogs on a worker thread as it opens
            BuyCatalog catalog = openBuyCatalog();
            // catalogAdapter is private and is read by reflection; the wait ends once it is set or
            // a crash is recorded, and the next line then shows any crash.
            TestSupport.waitUntil("the catalogs reply",
                    () -> ReflectionHelpers.getField(catalog, "catalogAdapter") != null || !crashes.isEmpty());
            // List.of() equals an empty CopyOnWriteArrayList, because List equality compares only
            // the elements.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // ------------------------------------------------------------------ helpers

    private BuyCatalog openBuyCatalog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.main_listview);
        TestSupport.waitUntil("the Buy tab's deals", list::isShown);
        // list_more opens the same BuyCatalog that list_title opens in the first test.
        main.findViewById(R.id.list_more).performClick();
        BuyCatalog catalog = TestSupport.startNext(main, BuyCatalog.class);
        ListView teamList = catalog.findViewById(R.id.team_list);
        TestSupport.waitUntil("the catalog's deals", teamList::isShown);
        return catalog;
    }

    private void pickRegion(BuyCatalog catalog, String region, String area) {
        catalog.findViewById(R.id.popup_around_cata2).performClick();
        pickRow(catalog, popupList(catalog, R.id.region_list), region);
        pickRow(catalog, popupList(catalog, R.id.area_list), area);
    }

    private void waitForRow(ListView list, String text) {
        // The adapter is checked first, because rowOf populates the list and reads its children.
        TestSupport.waitUntil("row " + text, () -> list.getAdapter() != null && rowOf(list, text) >= 0);
    }

    /** Waits for a row with this text, taps it, and waits for the list's reload. */
    private void pickRow(BuyCatalog catalog, ListView list, String text) {
        waitForRow(list, text);
        ListView teamList = catalog.findViewById(R.id.team_list);
        // The row is looked up again after the wait, because the popup's rows may have been
        // rebuilt by then.
        shadowOf(list).performItemClick(rowOf(list, text));
        // Accepting either view lets a pick that finds no deals settle instead of waiting forever.
        TestSupport.waitUntil("the list after " + text, () -> teamList.isShown()
                || catalog.findViewById(R.id.team_null).isShown());
    }

    private int rowOf(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching text plus "\n" matches only a row whose first line is exactly the text, not
            // one that merely begins with it.
            if (TestSupport.screenText(list.getChildAt(i)).startsWith(text + "\n")) {
                return i;
            }
        }
        // -1 keeps waitForRow polling until the row appears.
        return -1;
    }

    private List<Integer> teams(BuyCatalog catalog) {
        return TestSupport.teams(catalog.findViewById(R.id.team_list));
    }

    /** A view of the popup that is showing (the popups are windows of their own). */
    private View popupView(BuyCatalog catalog, int id) {
        // Each popup is added to the window manager as a root view, so every window is searched,
        // not only the activity's.
        ShadowWindowManagerImpl windows = Shadow.extract(catalog.getWindowManager());
        for (View root : windows.getViews()) {
            View view = root.findViewById(id);
            // Only a visible view counts, which skips the same id in a window that is still
            // attached but hidden.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no popup shows " + catalog.getResources().getResourceEntryName(id));
    }

    private ListView popupList(BuyCatalog catalog, int id) {
        return (ListView) popupView(catalog, id);
    }

    /** The distances shown on the rows, in km ("850m" or "1.2km"). */
    private List<Double> distances(BuyCatalog catalog) {
        ListView list = catalog.findViewById(R.id.team_list);
        shadowOf(list).populateItems();
        List<Double> km = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView distance = list.getChildAt(i).findViewById(R.id.item_distence);
            // Rows without a distance view, such as the footer, add nothing.
            if (distance != null) {
                String text = distance.getText().toString();
                // "km" is tested first because it also ends in "m": "1.2km" gives 1.2 and "850m"
                // gives 850 / 1000 = 0.85.
                km.add(text.endsWith("km") ? Double.parseDouble(text.replace("km", ""))
                        : Double.parseDouble(text.replace("m", "")) / 1000);
            }
        }
        return km;
    }

    /** The "loading more" footer, laid out as the list's last row. */
    private View footer(BuyCatalog catalog) {
        ListView list = catalog.findViewById(R.id.team_list);
        // The footer is only found among laid-out children, so the list is populated before each
        // lookup.
        shadowOf(list).populateItems();
        return list.findViewById(R.id.team_footer);
    }
}
