/*
 * Turns text into a QR code bitmap without blocking the caller. load starts a new thread for each
 * call, encodes with QRCodeWriter and copies the module matrix into an ARGB pixel array. It then
 * posts the result, or null if encoding fails, to the main looper through mainHandler.
 */
package com.belmerex.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码图片生成：在子线程编码，在主线程交给回调
 */
public class BitmapLoader {
    private int size;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread calls load.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param size 二维码边长（像素）
     */
    public BitmapLoader(int size) {
        this.size = size;
    }

    public void load(final String content, final BitmapCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    int[] pixels = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Row-major layout: in a matrix 200 pixels wide, x 3 and y 2 land at
                            // index 403; set modules are black and all others white.
                            pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapLoaded(result);
                    }
                });
            }
        }).start();
    }
}
