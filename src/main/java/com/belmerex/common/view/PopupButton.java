/*
 * Button that opens a screen-sized popup below itself, holding a caller's view at 60% of screen
 * height over a translucent black backdrop. It swaps its background and right-hand icon between
 * normal and pressed resources. setPopupView installs the click handler; the popup is built on the
 * first click and reused, and onDismiss restores the normal style and notifies the listener. Style
 * resources and screen size are read only by the two-argument constructor, which layout inflation
 * uses.
 */
package com.belmerex.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valtarel.belmerex.R;

/**
 * 弹出泡泡按钮
 */
public class PopupButton extends Button implements PopupWindow.OnDismissListener {
    /**
     * Screen size in pixels, set only by readLayoutMetrics; with the other constructors both stay
     * 0.
     */
    private int screenWidth;
    private int screenHeight;
    private Context context;
    private PopupWindow popupWindow;
    /**
     * Resource ids read from the popupbtn styleable. A value of -1 marks an attribute that was not
     * set and skips that part of the style swap.
     */
    private int normalBackgroundRes;
    private int pressedBackgroundRes;
    private int normalIconRes;
    private int pressedIconRes;
    private PopupListener listener;
    /**
     * Padding is captured from the layout and re-applied after each setBackgroundResource, because
     * a new background drawable can replace the view's padding.
     */
    private int paddingTop, paddingLeft, paddingRight, paddingBottom;

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no popup has been built yet or it is already hidden.
     */
    public void dismissPopup() {
        if (popupWindow != null
                && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    public void setPopupView(final View popupView) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once; later clicks reuse the same window and the same popupView.
                if (popupWindow == null) {
                    LinearLayout mainView = new LinearLayout(context);
                    // For example, a 1920 px screen gives a 1152 px content height; the rest of
                    // the window shows the backdrop.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (0.6 * screenHeight));
                    popupView.setLayoutParams(params);
                    mainView.addView(popupView);
                    mainView.setBackgroundColor(Color.argb(160, 0, 0, 0));
                    popupWindow = new PopupWindow(mainView, screenWidth, screenHeight);
                    popupWindow.setFocusable(true);
                    // Outside touches can dismiss the window only because a background drawable is
                    // set alongside outside-touchable. Focusable lets it receive key events such
                    // as back.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setOnDismissListener(PopupButton.this);
                    // Taps that popupView does not consume fall through to mainView and close the
                    // popup.
                    mainView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                }
                // The listener is told before the pressed style is applied and the window is
                // shown.
                if (listener != null) {
                    listener.onPopupShown();
                }
                applyPressedStyle();
                popupWindow.showAsDropDown(PopupButton.this);
            }
        });
    }

    public PopupButton(Context context) {
        super(context);
        this.context = context;
    }

    public PopupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        // Order matters: attributes are read first, because readLayoutMetrics applies the normal
        // style using them.
        readLayoutMetrics(context);
    }

    public PopupButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Runs on every dismissal path, whether a backdrop tap, outside touch, back key or
     * dismissPopup, because the button is the window's dismiss listener.
     */
    @Override
    public void onDismiss() {
        applyNormalStyle();
        if (listener != null)
            listener.onPopupDismissed();
    }

    private void readLayoutMetrics(Context context) {
        // Captured before applyNormalStyle swaps the background.
        paddingTop = getPaddingTop();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        applyNormalStyle();

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.popupbtn);
        normalBackgroundRes = a.getResourceId(R.styleable.popupbtn_normalBg, -1);
        pressedBackgroundRes = a.getResourceId(R.styleable.popupbtn_pressBg, -1);
        normalIconRes = a.getResourceId(R.styleable.popupbtn_normalIcon, -1);
        pressedIconRes = a.getResourceId(R.styleable.popupbtn_pressIcon, -1);
        a.recycle();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void applyNormalStyle() {
        if (normalBackgroundRes != -1) {
            setBackgroundResource(normalBackgroundRes);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        if (normalIconRes != -1) {
            Drawable normalIcon;
            // On Lollipop and later the overload taking a theme is used with none; older versions
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                normalIcon = getResources().getDrawable(normalIconRes, null);
            } else {
                normalIcon = getResources().getDrawable(normalIconRes);
            }
            // setCompoundDrawables needs explicit bounds, so the minimum size is used. The icon
            // goes on the right, and the other three sides are set to null.
            normalIcon.setBounds(0, 0, normalIcon.getMinimumWidth(), normalIcon.getMinimumHeight());
            setCompoundDrawables(null, null, normalIcon, null);
        }
    }

    /**
     * Same steps as applyNormalStyle but with the pressed resources; it runs on each click before
     * the popup is shown.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void applyPressedStyle() {
        if (pressedBackgroundRes != -1) {
            setBackgroundResource(pressedBackgroundRes);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        if (pressedIconRes != -1) {
            Drawable pressedIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pressedIcon = getResources().getDrawable(pressedIconRes, null);
            } else {
                pressedIcon = getResources().getDrawable(pressedIconRes);
            }
            pressedIcon.setBounds(0, 0, pressedIcon.getMinimumWidth(), pressedIcon.getMinimumHeight());
            setCompoundDrawables(null, null, pressedIcon, null);
        }
    }
}
