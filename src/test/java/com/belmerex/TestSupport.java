package com.belmerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.umeng.qq.tencent.Tencent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umpay.quickpay.UmpayQuickPay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
