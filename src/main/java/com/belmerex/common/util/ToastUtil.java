/*
 * Static helpers for screens: short toasts, sizing a ListView to its rows so it can sit inside a
 * ScrollView, countdown text for a deal's end time, and a ready-made share action for a deal.
 */
package com.belmerex.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;

import java.util.Locale;

/**
 * 提示、列表高度、倒计时文字和分享
 */
public class ToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 按所有行的高度设置ListView的高度，使它放在ScrollView里时整个展开
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        setListHeight(listView, Integer.MAX_VALUE);
    }

    /**
     * 按前maxRows行的高度设置ListView的高度
     */
    public static void setListHeight(ListView listView, int maxRows) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int rows = Math.min(adapter.getCount(), maxRows);
        int totalHeight = 0;
        for (int i = 0; i < rows; i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
            // regardless of the list's width.
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so three 40-pixel rows with 2-pixel dividers give 124;
        // max keeps an empty list at 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(rows - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * 团购剩余时间，如"剩余2天03小时05分09秒"，结束后为"已结束"
     *
     * @param endTime 结束时间，秒级时间戳的文本
     * @param now     当前时间（毫秒），0表示取系统时间
     */
    public static String formatCountdown(String endTime, long now) {
        if (now == 0) {
            now = System.currentTimeMillis();
        }
        // endTime is in seconds and now is in milliseconds, hence the division; a non-numeric
        // endTime throws NumberFormatException.
        long left = Long.parseLong(endTime) - now / 1000;
        if (left <= 0) {
            return "已结束";
        }
        // With 90061 seconds left, this splits into 1 day, 1 hour, 1 minute and 1 second.
        return String.format(Locale.CHINA, "剩余%d天%02d小时%02d分%02d秒",
                left / 86400, left % 86400 / 3600, left % 3600 / 60, left % 60);
    }

    /**
     * 团购的分享：标题、团购页面和图片
     */
    public static ShareAction createShareAction(Activity activity, String title, int teamId, String imageUrl) {
        // The target link ends with the deal id, and the title and image come straight from the
        // arguments.
        return new ShareAction(activity).withTitle(title)
                .withTargetUrl("http://wap.shop.example/deal/appdetails/" + teamId)
                .withImageUrl(imageUrl);
    }
}
