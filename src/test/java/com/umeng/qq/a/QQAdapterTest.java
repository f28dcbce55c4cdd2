/*
 * Robolectric tests for QQ sign-in from the Login screen, sharing from Detail, and QQLoginHelper's
 * handling of expired and rejected tokens. The static Tencent class carries state from step to
 * step: setAccount gives the account the next sign-in receives, setQQInstalled chooses whether
 * sharing can go ahead, and getLastShareParams reports what the last share sent. The screen tests
 * click through MainActivity, Login and Detail and watch toasts and started activities. The token
 * test calls the helper directly and gathers every callback into one map through recorder,
 * clearing the map between steps.
 */
package com.umeng.qq.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.purchase.activity.Detail;
import com.umeng.qq.tencent.Tencent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** QQ sign-in from Login and QZone share from Detail, through com.umeng.qq.a and the Tencent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QQAdapterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    @Test
    public void qqButtonSignsInAndShowsThePersonalTab() {
        // Before any account is set, the QQ button ends in a cancel toast, the username stays
        // empty and Login stays open.
        Login login = openLoginFromPersonalTab();
        login.findViewById(R.id.login_qq).performClick();
        TestSupport.waitUntil("the cancel toast", () -> "取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", BelmeRexApplication.username);
        assertFalse(login.isFinishing());

        // The last argument is the token's lifetime: 7200 here, while 0 in the token test gives a
        // token that is already expired.
        Tencent.setAccount("qq-open-1", "Q友", "token-1", 7200);
        login.findViewById(R.id.login_qq).performClick();
        TestSupport.waitUntil("the QQ sign-in to finish", () -> login.isFinishing());
        assertEquals("授权成功.", ShadowToast.getTextOfLatestToast());
        assertEquals("Q友", BelmeRexApplication.username);
        // A successful sign-in finishes Login and starts MainActivity, whose screen shows the
        // nickname.
        MainActivity main = TestSupport.startNext(login, MainActivity.class);
        assertTrue(TestSupport.screenText(main.getWindow().getDecorView()).contains("Q友"));
        assertTrue(main.findViewById(R.id.personal_ll_user).isShown());
    }

    @Test
    public void detailSharesToQZone() {
        Detail detail = openDetail(101);
        shareToQZone(detail);
        // With QQ not installed, the share ends in an error toast and no share parameters are
        // recorded.
        TestSupport.waitUntil("the not-installed error", () -> "没有安装应用".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Tencent.getLastShareParams());

        Tencent.setQQInstalled(true);
        Tencent.setAccount("qq-open-1", "Q友", "token-1", 7200);
        shareToQZone(detail);
        TestSupport.waitUntil("the share result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Bundle params = Tencent.getLastShareParams();
        // The target URL ends with the deal's team id, 101, the same id that openDetail puts in
        // the intent.
        assertEquals("http://wap.shop.example/deal/appdetails/101", params.getString("targetUrl"));
        assertEquals(2, params.getInt("cflag"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), params.getString("appName"));
        assertEquals("双人涮肉套餐", params.getString("title"));
    }

    @Test
    public void expiredTokenSignsInAgainAndRejectedTokenReauthorizes() {
        // Made with the application context, without any activity, so the helper can be called
        // directly.
        QQLoginHelper helper = new QQLoginHelper(RuntimeEnvironment.getApplication());
        Map<String, Object> got = new HashMap<String, Object>();
        UMAuthListener listener = recorder(got);

        // A token that expires at once: the profile load signs in again and keeps the renewed token.
        Tencent.setAccount("qq-open-1", "Q友", "token-1", 0);
        helper.authorize(listener);
        TestSupport.waitUntil("the sign-in", () -> got.containsKey("name"));
        // The lifetime of 0 has already run out, so the session is invalid even after the sign-in.
        assertFalse(helper.authAgent.token.isSessionValid());
        // The account is set again with 7200 before the profile load, so the renewed token is a
        // valid one.
        Tencent.setAccount("qq-open-1", "Q友", "token-1", 7200);
        got.clear();
        helper.getPlatformInfo(listener);
        TestSupport.waitUntil("the profile", () -> got.containsKey("name"));
        assertTrue(helper.authAgent.token.isSessionValid());

        // A token that QQ no longer takes (ret 100030): the stored auth is cleared and QQ signs in again.
        Tencent.setAccount("qq-open-1", "新昵称", "token-2", 7200);
        got.clear();
        helper.getPlatformInfo(listener);
        TestSupport.waitUntil("the profile", () -> got.containsKey("name"));
        assertEquals("新昵称", got.get("name"));
        assertEquals("qq-open-1", got.get("uid"));
        // The helper now holds the new account's token, token-2.
        assertEquals("token-2", helper.authAgent.token.getAccessToken());

        // Any other code is an authorization error with the server's message.
        got.clear();
        Map<String, String> result = new HashMap<String, String>();
        result.put("msg", "denied");
        // Set by hand because AuthResultTask reports through the helper's listener, and no
        // authorize call set it here.
        helper.authListener = listener;
        new AuthResultTask(helper, "100031", result).run();
        // The error text is the fixed prefix followed by the server's "msg" value.
        assertEquals("授权失败：denied", got.get("error"));
    }

    private Login openLoginFromPersonalTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rl_personal).performClick();
        // The login button appears only after the Personal tab has been built, so the test waits
        // until it is shown before clicking.
        TestSupport.waitUntil("the Personal tab", () -> main.findViewById(R.id.personal_btn_login) != null
                && main.findViewById(R.id.personal_btn_login).isShown());
        main.findViewById(R.id.personal_btn_login).performClick();
        return TestSupport.startNext(main, Login.class);
    }

    private Detail openDetail(int teamId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Detail.class);
        intent.putExtra("teamId", teamId);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.detail_title);
        // The deal loads after creation; a title that is shown and not empty means the deal has
        // arrived.
        TestSupport.waitUntil("the deal", () -> title.isShown() && title.length() > 0);
        return detail;
    }

    private void shareToQZone(Detail detail) {
        // Clears earlier toasts, so the wait that follows sees only this share's toast.
        ShadowToast.reset();
        detail.findViewById(R.id.detail_share).performClick();
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the item at index 0 of the share board.
        shadowOf(board).clickOnItem(0);
    }

    /**
     * onComplete merges the returned data into the map, onError stores the message under "error"
     * and onCancel stores the platform under "cancel", so one map records any outcome.
     */
    private static UMAuthListener recorder(final Map<String, Object> got) {
        return new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                got.putAll(data);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                got.put("error", t.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                got.put("cancel", platform);
            }
        };
    }
}
