/*
 * Checks the screen text that PriceFormatter, ToastUtil and CacheManager produce.
 */
package com.belmerex.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The rules that decide what the screens show: price text, countdown text, cache size text. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void priceIsAPlainNumberText() {
        assertEquals("12.5", PriceFormatter.format("12.50"));
        assertEquals("12", PriceFormatter.format("12.00"));
        // As a double, 0.1 + 0.2 is 0.30000000000000004, and the formatter must still print 0.3.
        assertEquals("0.3", PriceFormatter.format(String.valueOf(0.1 + 0.2)));
        assertEquals("0", PriceFormatter.format(null));
        assertEquals("0", PriceFormatter.format(""));
        assertEquals(25.5, Double.parseDouble(PriceFormatter.format("25.500")), 0);
    }

    @Test
    public void countdownShowsTheTimeLeftUntilTheEnd() {
        long end = 1700000000L; // 秒
        // That is 183909 seconds. end is given in seconds as a string and "now" in milliseconds,
        // and hours, minutes and seconds are padded to two digits.
        long left = 2 * 86400 + 3 * 3600 + 5 * 60 + 9;
        assertEquals("剩余2天03小时05分09秒", ToastUtil.formatCountdown("" + end, (end - left) * 1000));
        // Zero time left, as here, counts as ended, and so does an end of zero at time zero.
        assertEquals("已结束", ToastUtil.formatCountdown("" + end, end * 1000));
        assertEquals("已结束", ToastUtil.formatCountdown("0", 0));
    }

    @Test
    public void cacheSizeIsWholeMegabytesThatSplashCanParse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "big"));
        // Three megabytes plus 100 bytes must still read as 3MB.
        out.write(new byte[3 * 1024 * 1024 + 100]);
        out.close();
        CacheManager cacheManager = new CacheManager(context);
        String size = cacheManager.getCacheSize(false);
        assertEquals("3MB", size);
        // Dropping the letters must leave a number that Integer.valueOf accepts.
        assertEquals(3, (int) Integer.valueOf(size.replaceAll("[a-zA-Z]", "")));
        cacheManager.clearCache();
        assertEquals("0MB", cacheManager.getCacheSize(true));
    }
}
