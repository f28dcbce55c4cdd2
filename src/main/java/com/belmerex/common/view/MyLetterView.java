/*
 * Side index bar that draws a fixed list of labels evenly down its height and maps a touch's y to
 * one label for a listener. The list holds three Chinese group labels, then A–Z without I, O, U
 * and V. onDraw sets letterHeight and onTouchEvent divides by it, so touches map correctly only
 * after a first draw. The listener gets isTouching true on down and move, and false on up.
 */
package com.belmerex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belmerex.common.util.DensityUtil;
import com.valtarel.belmerex.R;

public class MyLetterView extends View {
    public interface OnLetterChangeListener {
        void onLetterChanged(String s, boolean isTouching);
    }
    OnLetterChangeListener listener;
    Paint paint = new Paint();
    ListView listView;
    String[] letters = {"定位", "最近", "热门", "A",
            "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P",
            "Q", "R", "S", "T", "W", "X", "Y", "Z"};
    float letterHeight;

    public MyLetterView(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.translucent_gainsboro));
    }

    public MyLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.translucent_gainsboro));
    }

    public MyLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(getResources().getColor(R.color.translucent_gainsboro));
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float viewWidth = getWidth();
        // 10 px of height are left out of the slots; for example, a height of 510 with 25 labels
        // gives slots of 20 px.
        letterHeight = (getHeight() - 10.0f) / letters.length;
        Paint paint = this.paint;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtil.dipToPx(getContext(), 14f));
        for (int i = 0; i < letters.length; i++) {
            // The baseline sits at the bottom of slot i, at letterHeight*(i+1): with 20 px slots,
            // label 0 is at y=20 and label 24 at y=500.
            canvas.drawText(letters[i], viewWidth / 2, letterHeight * i + letterHeight, paint);
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parent views such as a scrolling container from taking over the gesture while the
        // finger drags along the bar.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        float y = event.getY();
        int action = event.getAction();
        // The cast truncates toward zero: y=45 with 20 px slots gives index 2, and y=-5 still
        // gives 0. Only y at -20 or below goes negative; overshoot past the last slot is clamped
        // below.
        int index = (int) (y / letterHeight);
        String letter;
        if (index < 0) {
            letter = letters[0];
        } else if (index < letters.length) {
            letter = letters[index];
        } else {
            letter = letters[letters.length - 1];
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onLetterChanged(letter, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onLetterChanged(letter, false);
                }
                break;
            default:
                break;
        }
        // Every event is consumed, including cancel, which triggers no listener call.
        return true;
    }

    public void setOnTouchLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

}
