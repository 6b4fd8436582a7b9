/*
 * Turns a text string into a black-and-white QR code bitmap. createQrBitmap guards against null or
 * empty input and calls encodeQrCode. encodeQrCode asks ZXing's MultiFormatWriter for a QR
 * BitMatrix, using UTF-8 text and a one-module margin. toBitmap then paints that matrix pixel by
 * pixel into an RGB_565 Bitmap. A failure at any step comes back to the caller as null rather than
 * as an exception.
 */
package com.elrerel.socket.qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.elrerel.base.Logger;

import java.util.HashMap;

public class QrBitmapEncoder {
    private static final String TAG = QrBitmapEncoder.class.getName();

    /**
     * Builds a square QR bitmap of size by size pixels. Null or empty data skips encoding and
     * returns null. A WriterException is printed and also yields null, which is then logged.
     */
    public static Bitmap createQrBitmap(Activity context, int size, String qrData) {
        Bitmap qrBitmap = null;
        if (qrData != null && !qrData.equals("")) {
            try {
                qrBitmap = encodeQrCode(qrData, size, size, null);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            if (qrBitmap == null) {
                Logger.e(TAG, "bgimg == null");
            }
        }
        return qrBitmap;
    }

    /**
     * Uses the matrix's own width and height rather than the requested size. The pixel array is
     * filled row-major at y * width + x, so a 200 by 200 matrix needs 40,000 ints. Set modules
     * become black and all others white.
     */
    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        int pixel = Color.BLACK;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixel = Color.BLACK;
                } else {
                    pixel = Color.WHITE;
                }
                pixels[y * width + x] = pixel;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static Bitmap encodeQrCode(String content, int width,
                                      int height, Bitmap bitmap) throws WriterException {
        HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // MARGIN sets the quiet zone to one module instead of ZXing's wider default. This leaves
        // more of the requested size for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content,
                BarcodeFormat.QR_CODE, width, height,
                hints);
        return toBitmap(matrix);
    }
}
