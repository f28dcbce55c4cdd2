/*
 * Robolectric tests open CityList from the location area of MainActivity's action bar and check
 * the current, recent and hot cities, the alphabetical rows and the letter index. A pick sets
 * BelmeRexApplication.cityId and starts MainActivity again, which the next openCityList uses as
 * its starting point. The recent cities are kept in PreferenceStore under "latelyCity"; one test
 * seeds this list and follows how each kind of pick reorders it. setUp starts every test from city
 * 14, 北京.
 */
package com.belmerex.module.purchase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.common.view.MyLetterView;
import com.belmerex.module.MainActivity;
import com.belmerex.storage.PreferenceStore;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** CityList from the Buy tab's action bar: located, recent and hot cities, the A–Z list and its index. */
@RunWith(RobolectricTestRunner.class)
public class CityListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // Tapping the located city later must bring cityId back to this 14.
        BelmeRexApplication.cityId = 14;
        BelmeRexApplication.cityName = "北京";
    }

    @Test
    public void aPickedCityReturnsToMainActivityWithItsDeals() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CityList cities = openCityList(main);

        // no location fix on this device: the default place, located by the server as 北京
        assertEquals("定位失败，错误代码为：12", ShadowToast.getTextOfLatestToast());
        assertEquals("北京", TestSupport.text(cities, R.id.city_currentcity));
        ListView list = cities.findViewById(R.id.city_listView);
        assertEquals("北京", ((TextView) list.findViewById(R.id.city_btn_city)).getText().toString());
        assertEquals(List.of("北京", "广州", "上海", "深圳"), buttons(list.findViewById(R.id.citylist_ll_hot)));
        // The city rows run from 北京 at index 0 to 西安 at index 11; 上海 is at index 7.
        assertEquals(List.of("北京", "成都", "重庆", "大连", "广州", "杭州", "南京", "上海", "深圳", "天津", "武汉", "西安"),
                rows(list));

        MyLetterView index = cities.findViewById(R.id.city_letterView);
        // The index is drawn once onto an off-screen bitmap of its own size before it is touched.
        index.draw(new Canvas(Bitmap.createBitmap(index.getWidth(), index.getHeight(), Bitmap.Config.ARGB_8888)));
        // The slots are (height − 10) / 25 tall, and 19.5 slots is the middle of slot 19, the S
        // slot; for example, a height of 510 gives 20 per slot and a touch at y = 390.
        float rowHeight = (index.getHeight() - 10.0f) / 25;
        touch(index, MotionEvent.ACTION_DOWN, rowHeight * 19.5f); // "S"
        assertEquals("S", TestSupport.text(cities, R.id.city_txtletter));
        // 3 + 7 is the list position counting three header rows, plus 上海's index 7 among the city
        // rows.
        assertEquals(3 + 7, list.getSelectedItemPosition()); // 上海, the first city under S
        touch(index, MotionEvent.ACTION_UP, rowHeight * 19.5f);
        TestSupport.waitUntil("the letter hint to hide", () -> {
            // Each poll moves the main looper clock on by 100 ms, so a delayed hide can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !cities.findViewById(R.id.city_txtletter).isShown();
        });

        shadowOf(list).performItemClick(3 + 7); // 上海
        // Picking 上海 sets cityId to 1 before MainActivity starts.
        assertEquals(1, BelmeRexApplication.cityId);
        MainActivity back = TestSupport.startNext(cities, MainActivity.class);
        TextView location = back.getActionBar().getCustomView().findViewById(R.id.actionbar_tv_location);
        assertEquals("上海", location.getText().toString());
        ListView deals = back.findViewById(R.id.main_listview);
        TestSupport.waitUntil("上海's deals", deals::isShown);
        // 上海 has three deals, not Beijing's 17.
        assertEquals(3, deals.getAdapter().getCount());
    }

    @Test
    public void recentCitiesShowTheNewestPicksFirstEachWithItsOwnCity() {
        // picked on earlier visits: 广州, and before it 苏州, a located city that the server does not list
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication())
                .putStringList("latelyCity", new ArrayList<>(List.of("苏州", "广州")));
        CityList cities = openCityList(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The stored order is shown as is, newest first.
        assertEquals(List.of("苏州", "广州"), recents(cities));

        TestSupport.clickText(cities.findViewById(R.id.citylist_ll_hot), "上海");
        cities = openCityList(TestSupport.startNext(cities, MainActivity.class));
        // A pick from the hot cities goes to the front of the recents.
        assertEquals(List.of("上海", "苏州", "广州"), recents(cities));
        TestSupport.clickText(cities.findViewById(R.id.citylist_ll_lately), "广州");
        // The recents pick of 广州 sets cityId 2, and the next check shows it left the recents order
        // unchanged.
        assertEquals(2, BelmeRexApplication.cityId);

        cities = openCityList(TestSupport.startNext(cities, MainActivity.class));
        cities.findViewById(R.id.city_btn_city).performClick();
        assertEquals(14, BelmeRexApplication.cityId);
        cities = openCityList(TestSupport.startNext(cities, MainActivity.class));
        // Adding 北京 to three names drops the oldest one, 广州, so at most three are kept.
        assertEquals(List.of("北京", "上海", "苏州"), recents(cities));

        shadowOf((ListView) cities.findViewById(R.id.city_listView)).performItemClick(3 + 7); // 上海
        cities = openCityList(TestSupport.startNext(cities, MainActivity.class));
        // Picking 上海 again moves it to the front without a duplicate.
        assertEquals(List.of("上海", "北京", "苏州"), recents(cities));
    }

    @Test
    public void aPauseBeforeTheFixStillListsTheCities() {
        // a permission prompt pauses the screen before its location fix arrives
        CityList cities = Robolectric.buildActivity(CityList.class).create().start().resume().pause().resume().visible().get();
        TestSupport.waitUntil("the cities", () -> cities.findViewById(R.id.city_list_container).isShown());
        assertEquals("北京", TestSupport.text(cities, R.id.city_currentcity));

        // A null location leaves the current city as it was.
        cities.onLocationChanged(null); // a location callback without a location
        assertEquals("北京", TestSupport.text(cities, R.id.city_currentcity));
    }

    // ------------------------------------------------------------------ helpers

    private CityList openCityList(MainActivity main) {
        main.getActionBar().getCustomView().findViewById(R.id.actionbar_rl_location).performClick();
        CityList cities = TestSupport.startNext(main, CityList.class);
        // Both the container and the list's adapter must be ready before populateItems.
        TestSupport.waitUntil("the cities", () -> cities.findViewById(R.id.city_list_container).isShown()
                && ((ListView) cities.findViewById(R.id.city_listView)).getAdapter() != null);
        shadowOf((ListView) cities.findViewById(R.id.city_listView)).populateItems();
        return cities;
    }

    /** The city names on a row of buttons (recent or hot cities). */
    private List<String> buttons(View header) {
        List<String> names = new ArrayList<>();
        for (String line : TestSupport.screenText(header).split("\n")) {
            // Blank lines in the header's screen text are skipped, leaving only the city names.
            if (!line.isEmpty()) {
                names.add(line);
            }
        }
        return names;
    }

    private List<String> recents(CityList cities) {
        return buttons(cities.findViewById(R.id.citylist_ll_lately));
    }

    private List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // The loop starts past the header rows, and getView with a null convertView inflates a
        // fresh row for every position, laid out or not.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_citylist)).getText().toString());
        }
        return names;
    }

    private void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the view's horizontal centre, with no meta keys held; the event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
