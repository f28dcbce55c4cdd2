/*
 * Runs the app's start in Robolectric against StubServer. It covers the launcher intent, Splash
 * handing off to MainActivity with the located city, Splash going on when the city lookup fails,
 * and the confirm dialog that back shows in MainActivity. Each test calls TestSupport.prepare
 * first, so no app state from an earlier test remains.
 */
package com.belmerex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.belmerex.TestSupport;
import com.valtarel.belmerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: the manifest's launcher intent opens Splash, which goes on to MainActivity with the Buy
 * tab and the city that the server located. README's start command runs this test alone; it prints
 * the screen's text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherRunsSplashThroughToMainActivity() throws Exception {
        TestSupport.prepare();
        // The launcher activity is taken from the merged manifest rather than named, so the test
        // fails if another activity becomes the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(Splash.class, launcher);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // waitUntil runs the main looper until Splash is finishing or 15 seconds pass, because
        // replies to its requests come from worker threads.
        TestSupport.waitUntil("Splash to finish", splash::isFinishing);
        MainActivity main = TestSupport.startNext(splash, MainActivity.class);
        View bar = main.getActionBar().getCustomView();
        TextView city = (TextView) bar.findViewById(R.id.actionbar_tv_location);
        assertEquals("北京", city.getText().toString());
        assertTrue(main.findViewById(R.id.main_rl_buy).isSelected());

        View decor = main.getWindow().getDecorView();
        System.out.println("=== screen ===\n" + TestSupport.screenText(decor));
        // Native graphics mode lets draw put real pixels into the bitmap, which is sized to the
        // laid-out window.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/start.png");
        // mkdirs creates the target directory first when it does not exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void splashGoesOnWhenTheServerCannotLocateTheCity() throws Exception {
        TestSupport.prepare();
        // Only the next currentcity request gets this state 2 error reply, and Splash must still
        // start MainActivity.
        StubServer.replyOnce("belmerex.city.currentcity", 200, "{\"state\":2,\"err\":{\"code\":1,\"msg\":\"x\"}}");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TestSupport.waitUntil("Splash to finish", splash::isFinishing);
        TestSupport.startNext(splash, MainActivity.class);
    }

    @Test
    public void backAsksBeforeTheAppEnds() throws Exception {
        TestSupport.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back opens the confirm dialog instead of finishing the activity.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定退出品质团？",
                ((TextView) dialog.findViewById(R.id.dialog_logout_text1)).getText().toString());
        assertFalse(main.isFinishing());

        // text3 is the button that confirms, and clicking it finishes MainActivity.
        dialog.findViewById(R.id.dialog_logout_text3).performClick();
        assertTrue(main.isFinishing());
    }
}
