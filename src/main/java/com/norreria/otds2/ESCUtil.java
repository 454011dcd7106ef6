/*
 * Turns a Bitmap into packed 1-bit rows for printing. Each row is padded to whole bytes, the
 * leftmost pixel is the most significant bit, and a set bit marks a dark pixel. The output length
 * is ((w+7)/8)*h, so width 10 and height 2 give 4 bytes.
 */
package com.norreria.otds2;

import android.graphics.Bitmap;

public class ESCUtil {

    public static byte[] bitmapToMono(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int bytesPerLine = (w + 7) / 8;
        byte[] image = new byte[bytesPerLine * h];

        int idx = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x += 8) {
                byte b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int xx = x + bit;
                    if (xx < w) {
                        int c = bmp.getPixel(xx, y);
                        // Alpha is ignored. RGB (100,150,200) averages to 150, which is 128 or
                        // more, so its bit stays clear.
                        int gray = ((c >> 16) & 0xFF)
                                 + ((c >> 8) & 0xFF)
                                 + (c & 0xFF);
                        gray /= 3;
                        if (gray < 128) {
                            b |= (1 << (7 - bit));
                        }
                    }
                }
                image[idx++] = b;
            }
        }
        return image;
    }
}
