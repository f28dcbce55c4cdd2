/*
 * Checks the MapAll activity under Robolectric: where it opens from, the location marker and 1 km
 * circle at the centre, one marker per branch from the stub server, a branch's info window, and
 * the reload when the camera moves far. setUp puts the app in Beijing, marks the network up and
 * sets the fix at a known branch, so the first load is centred there. The expected branch names
 * come from serverBranches, which calls the branch API directly for 4 km around the same point.
 * waitForBranches stands between every load and its checks, since the branches arrive behind a
 * loading dialog.
 */
package com.belmerex.module.around.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.belmerex.TestSupport;
import com.belmerex.config.ApiConfig;
import com.belmerex.module.MainActivity;
import com.belmerex.module.purchase.activity.BuyCatalog;
import com.belmerex.module.purchase.activity.Detail;
import com.valtarel.belmerex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The map of nearby branches (MapAll) opened from the action bars and from BuyCatalog. */
@RunWith(RobolectricTestRunner.class)
public class MapAllTest {

    /** 老北京涮肉馆(王府井店). */
    private static final double LAT = 39.9135, LNG = 116.4108;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        TestSupport.locatedInBeijing();
        ApiConfig.isNetworkAvailable = true;
        TestSupport.locate(LAT, LNG);
    }

    @Test
    public void mapShowsTheFixAndOneMarkerPerBranchAroundIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the Buy tab's action bar and BuyCatalog's button open the same map
        main.getActionBar().getCustomView().findViewById(R.id.around_map).performClick();
        // Each of the three buttons used here must start MapAll.
        TestSupport.startNext(main, MapAll.class);
        BuyCatalog catalog = Robolectric.buildActivity(BuyCatalog.class,
                new Intent(main, BuyCatalog.class).putExtra("cataId", 18).putExtra("cataName", "全部")).setup().get();
        catalog.findViewById(R.id.buy_catalog_map).performClick();
        TestSupport.startNext(catalog, MapAll.class);

        // The Around tab is selected before its action bar map button is used for the checks
        // below.
        main.findViewById(R.id.main_rl_around).performClick();
        AMap map = map(openMap(main));

        // Marker 0 is the location marker: it has no title and sits at the fix.
        Marker here = map.getMapScreenMarkers().get(0);
        assertNull(here.getTitle());
        assertEquals(LAT, here.getPosition().latitude, 1e-9);
        assertEquals(LNG, here.getPosition().longitude, 1e-9);
        Circle circle = map.getCircles().get(0);
        assertEquals(LAT, circle.getCenter().latitude, 1e-9);
        // The circle around the fix has a radius of 1000 metres.
        assertEquals(1000, circle.getRadius(), 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        // The titled markers must equal the server's branch names, in the same order.
        assertEquals(serverBranches(LAT, LNG), branchTitles(map));
        assertTrue(branchTitles(map).contains("老北京涮肉馆(王府井店)"));
    }

    @Test
    public void markerWindowListsTheBranchDealsAndOneOpensDetail() throws Exception {
        MapAll mapAll = openMapAll();
        AMap map = map(mapAll);
        Marker branch = marker(map, "老北京涮肉馆(王府井店)");
        map.clickMarker(branch);
        // Idling lets the info window fill its list of the branch's deals.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(branch.isInfoWindowShown());
        String window = TestSupport.screenText(mapAll.findViewById(R.id.map_all));
        // The window shows the branch name, then each deal's title followed by its price.
        assertEquals("老北京涮肉馆(王府井店)\n双人涮肉套餐\n128元\n四人涮肉套餐\n238元\n100元代金券\n88元\n", window);

        ListView deals = mapAll.findViewById(R.id.map_infowindow_listview);
        // Row 1, the branch's second deal, opens Detail for team 102.
        deals.getChildAt(1).performClick();
        Detail detail = TestSupport.startNext(mapAll, Detail.class);
        assertEquals(102, detail.getIntent().getIntExtra("teamId", 0));

        // A tap on the map a little north of the branch closes the info window.
        map.clickMap(new LatLng(LAT + 0.001, LNG));
        assertFalse(branch.isInfoWindowShown());
    }

    @Test
    public void movingTheCameraFarLoadsTheBranchesAroundTheNewCentre() throws Exception {
        AMap map = map(openMapAll());
        // 中关村
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.983, 116.316), 15));
        // The wait passes once the location marker has moved to the new centre's latitude and the
        // branches there have loaded.
        waitForBranches(map, 39.983);
        // The location marker and the circle follow the new centre, not the original fix.
        assertEquals(116.316, map.getMapScreenMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(39.983, map.getCircles().get(0).getCenter().latitude, 1e-9);
        assertEquals(serverBranches(39.983, 116.316), branchTitles(map));
        assertTrue(branchTitles(map).contains("京郊旅行社(中关村店)"));
    }

    @Test
    public void onlyAMoveOfMoreThan1KmFromTheLastCentreReloads() throws Exception {
        AMap map = map(openMapAll());
        // The marker list is kept so that a move with no reload can be shown to leave it as it
        // was.
        List<Marker> before = map.getMapScreenMarkers();
        // 0.006° north and east: 942 m on the app's flat 111 km per degree
        moveBy(map, 0.006, 0.006);
        // The first move did not reload, so the next move is still measured from the fix.
        assertEquals(before, map.getMapScreenMarkers());
        // 0.0065° both ways: 1020 m, a reload centred there
        moveBy(map, 0.0065, 0.0065);
        // The reload makes LAT + 0.0065, LNG + 0.0065 the centre that later moves are measured
        // from.
        waitForBranches(map, LAT + 0.0065);
        // 1387 m north of the fix, but 982 m from the new centre: nothing
        before = map.getMapScreenMarkers();
        moveBy(map, 0.0125, 0);
        // The distance that counts is from the last reload centre, which here stays under 1 km.
        assertEquals(before, map.getMapScreenMarkers());
    }

    // ------------------------------------------------------------------ helpers

    private static MapAll openMapAll() {
        // The Around tab is opened first, so its action bar has the map button.
        return openMap(TestSupport.openTab(R.id.main_rl_around));
    }

    /** Taps the action bar's map button and waits for the branches. */
    private static MapAll openMap(MainActivity main) {
        main.getActionBar().getCustomView().findViewById(R.id.around_map).performClick();
        MapAll mapAll = TestSupport.startNext(main, MapAll.class);
        // The first load is centred on the fix at LAT.
        waitForBranches(map(mapAll), LAT);
        return mapAll;
    }

    private static AMap map(MapAll mapAll) {
        // The map comes from the MapView in MapAll's layout.
        return ((MapView) mapAll.findViewById(R.id.map_all)).getMap();
    }

    /** Waits until the location marker is at the latitude and the branches came (loading dialog gone). */
    private static void waitForBranches(AMap map, double lat) {
        TestSupport.waitUntil("the branches", () -> {
            List<Marker> markers = map.getMapScreenMarkers();
            Dialog loading = ShadowDialog.getLatestDialog();
            // More than one marker means at least one branch besides the location marker; the
            // dialog must exist and be closed, so a load must have started and finished.
            return markers.size() > 1 && Math.abs(markers.get(0).getPosition().latitude - lat) < 1e-9
                    && loading != null && !loading.isShowing();
        });
    }

    private static void moveBy(AMap map, double dLat, double dLng) {
        // The zoom is always 15, so only the centre changes between moves; idling delivers the
        // camera change to the activity.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + dLat, LNG + dLng), 15));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Marker marker(AMap map, String title) {
        // Returns the first marker with the title, and fails the test if none has it.
        for (Marker m : map.getMapScreenMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static List<String> branchTitles(AMap map) {
        List<String> out = new ArrayList<String>();
        for (Marker m : map.getMapScreenMarkers()) {
            // The location marker has no title and is left out.
            if (m.getTitle() != null) {
                out.add(m.getTitle());
            }
        }
        return out;
    }

    /** The branch names the server gives for belmerex.testmap.getteamlist within 4 km of the place. */
    private static List<String> serverBranches(double lat, double lng) throws Exception {
        // The request is for city 14 and catalog 0, within a distance of 4.0 around the point.
        String url = "http://app.example/api.aspx?api=belmerex.testmap.getteamlist&currentCityID=14&cataid=0"
                + "&lng=" + lng + "&lat=" + lat + "&distance=4.0";
        try (InputStream in = new URL(url).openStream()) {
            // Names are read from data.branchlist in the server's order.
            JSONArray branches = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("branchlist");
            List<String> out = new ArrayList<String>();
            for (int i = 0; i < branches.length(); i++) {
                out.add(branches.getJSONObject(i).getString("branchname"));
            }
            return out;
        }
    }
}
