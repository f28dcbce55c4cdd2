/*
 * Builds a centered, half-transparent loading dialog with no dimmed backdrop and keeps the newest
 * one in a static field. It starts the dialog's frame animation on window focus changes and lets
 * callers set a message text. Call build first, because the instance methods act on that static
 * dialog rather than on this.
 */
package com.belmerex.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarel.belmerex.R;

public class LoadingDialog extends Dialog {
    private Context context = null;
    /**
     * Each build call overwrites this field, so the focus and message methods always reach the
     * most recently built dialog.
     */
    private static LoadingDialog current = null;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingDialog(Context context, int theme) {
        // This constructor does not set the context field; build uses it, so context stays
        // null.
        super(context, theme);
    }

    public static LoadingDialog build(Context context) {
        current = new LoadingDialog(context, R.style.CustomProgressDialog);
        current.setContentView(R.layout.customprogressdialog);
        WindowManager.LayoutParams lp = current.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.alpha = 0.5f; // 设置透明度.
        lp.dimAmount = 0f; // 去除黑色遮罩层.
        return current;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (current == null) {
            return;
        }

        ImageView imageView = (ImageView) current
                .findViewById(R.id.loadingImageView);
        // The cast needs the layout's loadingImageView to have an AnimationDrawable background;
        // any other background throws ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView
                .getBackground();
        animationDrawable.start();
    }

    public LoadingDialog withTitle(String title) {
        return current;
    }

    public LoadingDialog setLoadingMessage(String message) {
        // The view is looked up in current's layout. If the layout lacks it, the text is skipped
        // and current is still returned for chaining.
        TextView msg = (TextView) current.findViewById(R.id.id_tv_loadingmsg);

        if (msg != null) {
            msg.setText(message);
        }
        return current;
    }
}
