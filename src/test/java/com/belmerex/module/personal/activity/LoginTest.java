/*
 * Drives Login, Register and FindPsw against the stub server through the taps a user makes,
 * starting from the Personal tab or from Detail's buy dialog. The first group follows whole jobs
 * to the screen they end on and checks who is signed in, through BelmeRexApplication.username or
 * the screen text. The second group checks the input rules these screens apply before anything is
 * sent. SMS codes are read back from the stub server with StubServer.lastCode, and
 * TestSupport.serverLogin asks the server directly whether an account and password now work.
 */
package com.belmerex.module.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.belmerex.module.purchase.activity.Deal;
import com.belmerex.module.purchase.activity.Detail;
import com.belmerex.module.purchase.activity.ExpDeal;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Signing in (password, SMS code, third party), registering and finding a password, from the
 * Personal tab and from Detail's buy dialog, with the rules these screens check before sending.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void passwordLoginFromPersonalTabShowsTheUserThere() {
        Login login = loginFromPersonalTab();
        // passwordLogin returns once Login is finishing, and the next started activity must then
        // be MainActivity.
        passwordLogin(login, "demo", "123456");

        MainActivity main = TestSupport.startNext(login, MainActivity.class);
        String screen = TestSupport.screenText(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("demo"));
        // The signed-out prompt must be gone from the Personal tab.
        assertFalse(screen, screen.contains("您还没有登录"));
    }

    @Test
    public void passwordLoginFromDetailsBuyDialogGoesOnToDealOrExpDeal() {
        // Team 101 leads on to Deal once the login succeeds.
        Login login = loginFromBuyDialog(101);
        passwordLogin(login, "demo", "123456");
        Deal deal = TestSupport.startNext(login, Deal.class);
        assertEquals("老北京涮肉馆", TestSupport.text(deal, R.id.deal_title));

        // Clearing the username signs the app out, so Detail's buy button goes through the login
        // dialog again; team 110 then leads to ExpDeal.
        BelmeRexApplication.username = "";
        login = loginFromBuyDialog(110);
        passwordLogin(login, "demo", "123456");
        ExpDeal expDeal = TestSupport.startNext(login, ExpDeal.class);
        assertEquals("优品商城", TestSupport.text(expDeal, R.id.expdeal_title));
    }

    @Test
    public void passwordLoginTellsEmptyFieldsAndTheServersRefusal() {
        Login login = loginFromPersonalTab();
        // An empty username is reported first, then an empty password, each as a toast before any
        // request.
        login.findViewById(R.id.login_login).performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

        TestSupport.edit(login, R.id.login_username, "demo");
        login.findViewById(R.id.login_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        TestSupport.edit(login, R.id.login_passowrd, "wrong1");
        login.findViewById(R.id.login_login).performClick();
        // The server's refusal of the wrong password is shown in a dialog.
        Dialog dialog = TestSupport.waitForDialogWith(R.id.dialog_loginmsg_error);
        assertEquals("密码错误", ((TextView) dialog.findViewById(R.id.dialog_loginmsg_error)).getText().toString());
        // Login stays open and nobody is signed in.
        assertFalse(login.isFinishing());
        assertEquals("", BelmeRexApplication.username);
    }

    @Test
    public void smsCodeLoginSignsInTheNumbersUser() {
        Login login = loginFromPersonalTab();
        // Switches Login to its SMS-code form.
        login.findViewById(R.id.login_tv_sel_msg).performClick();
        TestSupport.edit(login, R.id.login_phone_num, "13800138000");
        login.findViewById(R.id.login_b_auth).performClick();
        // String.valueOf lets the comparison run while no toast has been shown yet.
        TestSupport.waitUntil("the code to be sent", () -> "验证码短信已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The code is the one the stub server sent to that number.
        TestSupport.edit(login, R.id.login_et_auth, StubServer.lastCode("13800138000"));
        login.findViewById(R.id.login_login_msg).performClick();
        // Waits until Login has started its next activity.
        TestSupport.waitUntil("the login", () -> shadowOf(login).peekNextStartedActivity() != null);

        MainActivity main = TestSupport.startNext(login, MainActivity.class);
        MyAccount account = TestSupport.openAccount(main);
        assertEquals("demo", TestSupport.text(account, R.id.myaccount_showname));
        // The account shows the mobile number with its middle four digits starred.
        assertEquals("138****8000", TestSupport.text(account, R.id.myaccount_mobile));
    }

    @Test
    public void thirdPartyLoginSignsInThroughOauthlogin() {
        // One account is registered with UMShareAPI for each of three platforms, to be handed over
        // when that platform's icon is tapped.
        UMShareAPI.setAccount(SHARE_MEDIA.SINA, "sina-1", "微博小王", "token-s");
        UMShareAPI.setAccount(SHARE_MEDIA.RENREN, "renren-1", "人人小李", "token-r");
        UMShareAPI.setAccount(SHARE_MEDIA.DOUBAN, "douban-1", "豆瓣小张", "token-d");
        int[] icons = {R.id.login_sina, R.id.login_renren, R.id.login_db};
        String[] names = {"微博小王", "人人小李", "豆瓣小张"};
        // Each round clears the username so that the Personal tab offers the login button again.
        for (int i = 0; i < icons.length; i++) {
            BelmeRexApplication.username = "";
            Login login = loginFromPersonalTab();
            login.findViewById(icons[i]).performClick();
            // Waits until Login finishes after the platform's answer.
            TestSupport.waitUntil("the login", login::isFinishing);
            MainActivity main = TestSupport.startNext(login, MainActivity.class);
            String screen = TestSupport.screenText(main.getWindow().getDecorView());
            assertTrue(screen, screen.contains(names[i]));
        }
    }

    @Test
    public void thirdPartyLoginWithNoAccountStaysSignedOut() {
        Login login = loginFromPersonalTab();
        // This test registers no account for the platform, and the app shows the cancel toast.
        login.findViewById(R.id.login_sina).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消", ShadowToast.getTextOfLatestToast());

        // QQ goes through com.umeng.qq.a: with no QQ account it must not break Login.
        login.findViewById(R.id.login_qq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Login stays open and nobody is signed in.
        assertFalse(login.isFinishing());
        assertEquals("", BelmeRexApplication.username);
    }

    @Test
    public void registerThenSignedInOnThePersonalTab() {
        Register register = passwordStepOfRegister("13700137000");
        TestSupport.edit(register, R.id.fragment3_pass, "abc12345");
        TestSupport.edit(register, R.id.fragment3_repass, "abc12345");
        register.findViewById(R.id.fragment3_btn).performClick();
        // Waits until Register has started its next activity.
        TestSupport.waitUntil("the registration", () -> shadowOf(register).peekNextStartedActivity() != null);

        MainActivity main = TestSupport.startNext(register, MainActivity.class);
        String screen = TestSupport.screenText(main.getWindow().getDecorView());
        // The new user is shown on the Personal tab under the mobile number.
        assertTrue(screen, screen.contains("13700137000"));
        assertFalse(screen, screen.contains("您还没有登录"));
        // The server now accepts the new password for that number.
        assertTrue(TestSupport.serverLogin("13700137000", "abc12345").contains("\"state\":1"));
        // the password went in the form, not in the URL
        assertFalse(StubServer.lastQuery("belmerex.user.register").contains("abc12345"));
    }

    @Test
    public void registerLeftBeforeTheAnswerStillRegistersAndOpensNothing() {
        Register register = passwordStepOfRegister("13700137000");
        TestSupport.edit(register, R.id.fragment3_pass, "abc12345");
        TestSupport.edit(register, R.id.fragment3_repass, "abc12345");
        register.findViewById(R.id.fragment3_btn).performClick();
        // Back is tapped right after the submit, and the activity is then paused, stopped and
        // destroyed by hand before the answer comes.
        register.findViewById(R.id.register_back).performClick();
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(register);
        system.callActivityOnStop(register);
        system.callActivityOnDestroy(register);

        // The registration still completes and signs the number in.
        TestSupport.waitUntil("the registration", () -> "13700137000".equals(BelmeRexApplication.username));
        // The destroyed Register starts no activity.
        assertNull(shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void findPasswordThenLoginWithTheNewOne() {
        Login login = loginFromPersonalTab();
        login.findViewById(R.id.login_findpassword).performClick();
        FindPsw findPsw = TestSupport.startNext(login, FindPsw.class);
        TestSupport.edit(findPsw, R.id.findpsw_getcode_phone, "13800138000");
        findPsw.findViewById(R.id.findpsw_getcode_getcode).performClick();
        // Waits until the set-password step is shown, which happens after the code has been sent.
        TestSupport.waitUntil("the code step", () -> findPsw.findViewById(R.id.findpsw_setpsw).isShown());

        TestSupport.edit(findPsw, R.id.findpsw_setpsw_code, StubServer.lastCode("13800138000"));
        TestSupport.edit(findPsw, R.id.findpsw_setpsw_psw, "newpass1");
        TestSupport.edit(findPsw, R.id.findpsw_setpsw_repsw, "newpass1");
        findPsw.findViewById(R.id.findpsw_setpsw_btn).performClick();
        // FindPsw finishes once the server has accepted the new password.
        TestSupport.waitUntil("the reset", findPsw::isFinishing);
        assertEquals("新密码设置成功", ShadowToast.getTextOfLatestToast());

        // The Login still in hand is used again with the new password.
        passwordLogin(login, "demo", "newpass1");
        TestSupport.startNext(login, MainActivity.class);
        assertEquals("demo", BelmeRexApplication.username);
    }

    // ------------------------------------------------------------------ rules checked before sending

    @Test
    public void phoneNumbersMustMatchThePatternBeforeACodeIsSent() {
        String right = "请输入正确的手机号";
        Login login = loginFromPersonalTab();
        login.findViewById(R.id.login_tv_sel_msg).performClick();
        // The rejected numbers are: a second digit of 2, ten digits, twelve digits, and a second
        // digit of 6.
        for (String wrong : new String[]{"12800138000", "1380013800", "138001380001", "16800138000"}) {
            TestSupport.edit(login, R.id.login_phone_num, wrong);
            login.findViewById(R.id.login_b_auth).performClick();
            assertEquals(wrong, right, ShadowToast.getTextOfLatestToast());
        }
        // After every rejection the get-code button stays enabled.
        assertTrue(login.findViewById(R.id.login_b_auth).isEnabled());

        Register register = registerFromLogin();
        // A ten-digit number is rejected on the Register screen as well.
        TestSupport.edit(register, R.id.register_phone, "1370013700");
        register.findViewById(R.id.register_getcode).performClick();
        assertEquals(right, ShadowToast.getTextOfLatestToast());

        // FindPsw is built directly; an empty phone field gets its own toast before the pattern is
        // checked.
        FindPsw findPsw = Robolectric.buildActivity(FindPsw.class).setup().get();
        findPsw.findViewById(R.id.findpsw_getcode_getcode).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // FindPsw also rejects a second digit of 9.
        TestSupport.edit(findPsw, R.id.findpsw_getcode_phone, "19800138000");
        findPsw.findViewById(R.id.findpsw_getcode_getcode).performClick();
        assertEquals(right, ShadowToast.getTextOfLatestToast());
        // The set-password step never appears for a rejected number.
        assertFalse(findPsw.findViewById(R.id.findpsw_setpsw).isShown());
    }

    @Test
    public void registerChecksTheCodeLengthThenTheServerChecksTheCode() {
        Register register = registerFromLogin();
        TestSupport.edit(register, R.id.register_phone, "13700137000");
        // A five-digit code is rejected on the screen before anything is sent.
        TestSupport.edit(register, R.id.register_code, "12345");
        register.findViewById(R.id.register_next).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.register_getcode).performClick();
        TestSupport.waitUntil("the code to be sent", () -> "验证码已发送至您的手机".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        String code = StubServer.lastCode("13700137000");
        // Picks a six-digit code that is sure to differ from the one sent.
        TestSupport.edit(register, R.id.register_code, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.register_next).performClick();
        // This time the refusal comes from the server.
        TestSupport.waitUntil("the server's answer", () -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The password step is never created.
        assertEquals(null, register.findViewById(R.id.fragment3_btn));
    }

    @Test
    public void registerPasswordMustBeLongEnoughAndRepeated() {
        Register register = passwordStepOfRegister("13700137000");
        // The cases are: nothing typed, five characters, no repeat, and a different repeat, each
        // with the error text expected under the fields.
        String[][] cases = {{"", "", "请设置密码"}, {"12345", "12345", "密码至少为6位哦！"},
                {"123456", "", "请确认密码"}, {"123456", "123457", "两次输入的密码不同"}};
        for (String[] c : cases) {
            TestSupport.edit(register, R.id.fragment3_pass, c[0]);
            TestSupport.edit(register, R.id.fragment3_repass, c[1]);
            register.findViewById(R.id.fragment3_btn).performClick();
            assertEquals(c[2], TestSupport.text(register, R.id.fragmint3_err));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no activity has been started.
        assertEquals(null, shadowOf(register).peekNextStartedActivity());
        // The server still does not know the number.
        assertTrue(TestSupport.serverLogin("13700137000", "123456").contains("用户不存在"));
    }

    // ------------------------------------------------------------------ helpers

    private static Login loginFromPersonalTab() {
        MainActivity main = TestSupport.openTab(R.id.main_rl_personal);
        main.findViewById(R.id.personal_btn_login).performClick();
        return TestSupport.startNext(main, Login.class);
    }

    private static Login loginFromBuyDialog(int teamId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Detail.class).putExtra("teamId", teamId);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        View buy = detail.findViewById(R.id.detail_buy);
        // The buy button only gets its listener once the deal has loaded.
        TestSupport.waitUntil("the deal to load", buy::hasOnClickListeners);
        buy.performClick();
        // The latest dialog is the one the buy button opened, with its option to sign in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_login_text2).performClick();
        return TestSupport.startNext(detail, Login.class);
    }

    private static Register registerFromLogin() {
        Login login = loginFromPersonalTab();
        login.findViewById(R.id.login_register).performClick();
        return TestSupport.startNext(login, Register.class);
    }

    /** Register as Login opens it, through the phone and code step to RgsFragment3. */
    private static Register passwordStepOfRegister(String mobile) {
        Register register = registerFromLogin();
        TestSupport.edit(register, R.id.register_phone, mobile);
        register.findViewById(R.id.register_getcode).performClick();
        TestSupport.waitUntil("the code to be sent", () -> "验证码已发送至您的手机".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        TestSupport.edit(register, R.id.register_code, StubServer.lastCode(mobile));
        register.findViewById(R.id.register_next).performClick();
        // Waits until the password step's button exists.
        TestSupport.waitUntil("the password step", () -> register.findViewById(R.id.fragment3_btn) != null);
        return register;
    }

    private static void passwordLogin(Login login, String username, String password) {
        TestSupport.edit(login, R.id.login_username, username);
        TestSupport.edit(login, R.id.login_passowrd, password);
        login.findViewById(R.id.login_login).performClick();
        // Waits until Login is finishing, which only a successful login leads to in these tests.
        TestSupport.waitUntil("the login", login::isFinishing);
    }
}
