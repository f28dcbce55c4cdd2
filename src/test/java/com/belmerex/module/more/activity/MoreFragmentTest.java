/*
 * Opens MainActivity, switches to the More tab and checks the tab's selected state, the action bar
 * title, the app's name and the version line taken from BuildConfig.versionName.
 */
package com.belmerex.module.more.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.belmerex.TestSupport;
import com.belmerex.module.MainActivity;
import com.valtarel.belmerex.BuildConfig;
import com.valtarel.belmerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The More tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    @Test
    public void moreTabShowsTheAppAndItsVersion() throws Exception {
        TestSupport.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rl_more).performClick();
        // Idling runs the tab switch's posted work before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.findViewById(R.id.main_rl_more).isSelected());
        TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_tv_title);
        assertEquals("更多", title.getText().toString());
        String screen = TestSupport.screenText(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("品质团"));
        // The expected version comes from BuildConfig, so the check follows whatever version the
        // build has.
        assertTrue(screen, screen.contains("当前版本 " + BuildConfig.versionName));
    }
}
