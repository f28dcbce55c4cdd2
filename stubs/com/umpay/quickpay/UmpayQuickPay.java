// Stand-in for Umpay's quick-pay SDK: opens no payment screen and answers the activity's onActivityResult as unpaid, unless a test has called setResultCode("0000").
package com.umpay.quickpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class UmpayQuickPay {
    private static volatile String resultCode = "1001";

    /** For tests only: the umpResultCode of the next answers ("0000" = paid). */
    public static void setResultCode(String code) {
        resultCode = code;
    }

    /** Posts onActivityResult(requestCode, RESULT_OK, {umpResultCode}) to the activity on the main looper. */
    public static void requestPayWithBind(final Activity activity, String tradeNo, String arg2, String arg3, String arg4,
                                          UmpPayInfoBean payInfo, final int requestCode) {
        final Intent data = new Intent().putExtra("umpResultCode", resultCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
