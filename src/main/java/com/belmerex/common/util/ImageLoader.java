package com.belmerex.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.b.a.a.a.b;
import com.b.a.a.a.d;
import com.b.a.a.c_2;
import com.b.a.a_2;
import com.valtarel.belmerex.R;

public class ImageLoader{
    private Context context;
    private a_2 imageLoader;
    private static final ColorDrawable transparentDrawable=new ColorDrawable(Color.TRANSPARENT);

    public ImageLoader(Context context) {
        this.context = context;

        this.imageLoader = new a_2(this.context);
        this.imageLoader.c(true);
        this.imageLoader.e(10);
        this.imageLoader.a(R.drawable.logo_bg);
        this.imageLoader.b(R.drawable.logo_bg);
        this.imageLoader.a(Bitmap.Config.RGB_565);
    }

    public void loadImage(ImageView imageView,String url) {
        this.imageLoader.a(imageView,url,new ImageLoadListener());
    }

    public void cancelLoading() {
        this.imageLoader.a();
    }

    private void showBitmapWithFade(ImageView imageView, Bitmap bitmap) {
        TransitionDrawable td=new TransitionDrawable(
                new Drawable[] {transparentDrawable,
                        new BitmapDrawable(imageView.getResources(),
                                bitmap)});

        imageView.setImageDrawable(td);
        td.startTransition(500);
    }

    public class ImageLoadListener extends d<ImageView>{
        public void a(ImageView view, String url, c_2 config, long current, long total) {

        }

        public void a(ImageView view, String url, Drawable drawable) {

        }

        public void a(ImageView view, String url, Bitmap bitmap, c_2 config, b imageFrom) {
            showBitmapWithFade(view,bitmap);
        }
    }
}
