package com.belmerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belmerex.common.adapter.ClickableTeamAdapter;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.module.MainActivity;
import com.belmerex.module.personal.activity.MyAccount;
import com.umeng.qq.tencent.Tencent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umpay.quickpay.UmpayQuickPay;
import com.valtarel.belmerex.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server, the main looper and the activities the app starts. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in server from its seed state, signs nobody in, forgets the city and place
     * (app state and the stand-ins' accounts and payment answers outlive a test) and grants what
     * Splash asks for, as a user does at the prompt.
     */
    public static void prepare() throws Exception {
        StubServer.ensureStarted();
        // replies to an earlier test's requests still land on the main looper and set app state:
        // let them land before that state is reset
        Thread.sleep(300);
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException ignored) {
            // their screens are gone
        }
        StubServer.reset();
        BelmeRexApplication.username = "";
        BelmeRexApplication.mobile = "";
        BelmeRexApplication.nickname = "";
        BelmeRexApplication.cityId = 0;
        BelmeRexApplication.cityName = "";
        BelmeRexApplication.longitude = 0;
        BelmeRexApplication.latitude = 0;
        Tencent.setAccount(null, null, null, 0);
        Tencent.setQQInstalled(false);
        for (SHARE_MEDIA platform : SHARE_MEDIA.values()) {
            UMShareAPI.setAccount(platform, null, null, null);
        }
        PayTask.setResultStatus("6001");
        UmpayQuickPay.setResultCode("1001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** What Splash leaves for the default place: the located city 北京 and that place. */
    public static void locatedInBeijing() {
        BelmeRexApplication.cityId = 14;
        BelmeRexApplication.cityName = "北京";
        BelmeRexApplication.longitude = 116.3973999;
        BelmeRexApplication.latitude = 39.90920954;
    }

    /** Runs the main looper until the condition holds (replies arrive from worker threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity that the app started, created and resumed as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The state that a successful login leaves. */
    public static void signIn(String username, String mobile) {
        BelmeRexApplication.username = username;
        BelmeRexApplication.mobile = mobile;
    }

    /** The device's last known location, which the AMap stand-in reads. */
    public static void locate(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** MainActivity with the tab of that id clicked, as a user does. */
    public static MainActivity openTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** MyAccount, opened from the Personal tab's account row. */
    public static MyAccount openAccount(MainActivity main) {
        main.findViewById(R.id.personal_ll_account).performClick();
        return startNext(main, MyAccount.class);
    }

    /** The server's raw reply to a login with these credentials. */
    public static String serverLogin(String username, String password) {
        AtomicReference<String> reply = new AtomicReference<>();
        new BelmerexPostApi().login(username, password, reply::set);
        waitUntil("the server", () -> reply.get() != null);
        return reply.get();
    }

    /** Waits for a dialog that holds the view of that id. */
    public static Dialog waitForDialogWith(int id) {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text into the EditText of that id. */
    public static void edit(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the TextView of that id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown text of the activity's whole window. */
    public static String screen(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The rows' text as the list shows them. */
    public static String rows(ListView list) {
        shadowOf(list).populateItems();
        return screenText(list);
    }

    /** Clicks the first view under root that shows the text. */
    public static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The team ids of a deal list (a ClickableTeamAdapter behind a footer). */
    public static List<Integer> teams(ListView list) {
        ClickableTeamAdapter adapter = (ClickableTeamAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getTeamId(i));
        }
        return ids;
    }

    /** The user drags the list to its end and lets go. */
    public static void scrollToEnd(ListView list) {
        shadowOf(list).populateItems();
        list.setSelection(list.getCount() - 1);
        shadowOf(list).populateItems();
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }
}
