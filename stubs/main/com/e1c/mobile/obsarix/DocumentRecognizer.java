package com.e1c.mobile.obsarix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Stand-in for the platform's document recognizer, which can't be had here. It finds the bounding
 * rectangle of the pixels brighter than the frame's mean and answers with its four corners.
 */
public class DocumentRecognizer {
    public interface Callback {
        /**
         * box holds x,y pairs in the oriented frame, or is null when nothing was found.
         */
        void onRecognized(float[] box);
    }

    public final Callback callback;

    public DocumentRecognizer(Callback callback) {
        this.callback = callback;
    }

    /**
     * width and height are the oriented frame size; when they are swapped against the JPEG, the
     * box is turned a quarter turn clockwise.
     */
    public void recognize(byte[] jpeg, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            callback.onRecognized(null);
            return;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114;
            sum += pixels[i];
        }
        long mean = sum / pixels.length;

        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] > mean) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }

        if (right < 0) {
            callback.onRecognized(null);
            return;
        }

        float[] box = {left, top, right, top, right, bottom, left, bottom};
        if (w != h && width == h && height == w) {
            for (int i = 0; i < box.length; i += 2) {
                float x = box[i];
                box[i] = h - box[i + 1];
                box[i + 1] = x;
            }
        }
        callback.onRecognized(box);
    }
}
