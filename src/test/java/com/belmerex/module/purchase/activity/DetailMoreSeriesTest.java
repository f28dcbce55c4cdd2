/*
 * Drives the series-detail screen in one test. An explicit intent supplies the prices, two section
 * lists and the titles. The test then checks the price texts, the headings and the table rows
 * built from those lists. It next walks the buy button through the logged-out dialog to Register
 * and Login and, once BelmeRexApplication.username is set, to Deal. TestSupport.prepare runs
 * before each test.
 */
package com.belmerex.module.purchase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belmerex.BelmeRexApplication;
import com.belmerex.TestSupport;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.personal.activity.Register;
import com.valtarel.belmerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DetailMoreSeries (job 7): nothing in the app starts it, so it is started by an explicit intent with
 * the extras it reads, for seed deal 101.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailMoreSeriesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    @Test
    public void showsPricesAndBothTablesAndBuys() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailMoreSeries.class);
        intent.putExtra("teamId", 101);
        intent.putExtra("teamPriceIntent", "128");
        intent.putExtra("marketPriceIntent", "218");
        // Each list's first element becomes the section heading and the rest are read as
        // name/value pairs, one table row per pair: here 手切羊肉/2份 and 毛肚/1份 give the two rows
        // checked below.
        intent.putStringArrayListExtra("detailInfoList0",
                new ArrayList<>(Arrays.asList("套餐内容", "手切羊肉", "2份", "毛肚", "1份")));
        intent.putStringArrayListExtra("detailInfoList1",
                new ArrayList<>(Arrays.asList("购买须知", "有效期", "购买后90天内有效", "使用规则", "每张团购券限一桌使用<br/>节假日通用")));
        intent.putExtra("teamImage", "http://app.example/img/team/101.jpg");
        intent.putExtra("title", "老北京涮肉馆");
        intent.putExtra("title2", "双人涮肉套餐");
        DetailMoreSeries series = Robolectric.buildActivity(DetailMoreSeries.class, intent).setup().get();

        // The price extras come back with 元 appended, so 128 shows as 128元 and 218 as 218元.
        assertEquals("128元", text(series.findViewById(R.id.moreseries_teamprice)));
        assertEquals("218元", text(series.findViewById(R.id.moreseries_marketprice)));
        assertEquals("套餐内容", text(series.findViewById(R.id.moreseries_text1)));
        assertEquals("购买须知", text(series.findViewById(R.id.moreseries_text2)));
        TableLayout first = (TableLayout) series.findViewById(R.id.moreseries_table1);
        assertEquals(2, first.getChildCount());
        // Row index 1 is the second pair, 毛肚 with 1份, in the first and second cells.
        assertEquals("毛肚", text(((TableRow) first.getChildAt(1)).getChildAt(0)));
        assertEquals("1份", text(((TableRow) first.getChildAt(1)).getChildAt(1)));
        TableLayout second = (TableLayout) series.findViewById(R.id.moreseries_table2);
        assertEquals(2, second.getChildCount());
        // The <br/> in the second pair's value becomes a line break in the value cell.
        assertEquals("每张团购券限一桌使用\n节假日通用", text(((TableRow) second.getChildAt(1)).getChildAt(1)));

        series.findViewById(R.id.moreseries_buy).performClick();
        // text3 of the login dialog leads to Register and text2 to Login, so buy is clicked again
        // to raise a new dialog before the second choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_text3).performClick();
        TestSupport.startNext(series, Register.class);
        series.findViewById(R.id.moreseries_buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_login_text2).performClick();
        // Login is handed the deal's title, subtitle and price, and shows the price as 128元.
        String login = TestSupport.screenText(TestSupport.startNext(series, Login.class).getWindow().getDecorView());
        assertTrue(login, login.contains("老北京涮肉馆") && login.contains("双人涮肉套餐") && login.contains("128元"));

        // With a username set, buy no longer shows the dialog and starts Deal directly.
        BelmeRexApplication.username = "demo";
        series.findViewById(R.id.moreseries_buy).performClick();
        Intent deal = shadowOf(series).getNextStartedActivity();
        assertEquals(Deal.class.getName(), deal.getComponent().getClassName());
        // Deal receives the id under teamid, not under the teamId key the series screen read, and
        // the price without 元.
        assertEquals(101, deal.getIntExtra("teamid", 0));
        assertEquals("老北京涮肉馆", deal.getStringExtra("title"));
        assertEquals("128", deal.getStringExtra("teamprice"));
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
