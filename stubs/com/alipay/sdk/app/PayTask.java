// Stand-in for Alipay's payment SDK: answers at once that the order is unpaid, unless a test has called setResultStatus("9000").
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status of the next answers ("9000" = paid). */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /** The status sits at characters 14 to 17 of the answer. */
    public String pay(String orderInfo, boolean showLoading) {
        // orderInfo and showLoading are ignored and no payment screen appears, unlike Alipay's
        // SDK.
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
