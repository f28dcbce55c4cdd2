// Stand-in for Xiaomi's app-store update SDK: no update is ever offered.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void update(Context context, boolean onlyWifi) {
    }
}
