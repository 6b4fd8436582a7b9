package com.elrerel.socket.qrcode;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.elrerel.base.Logger;

import java.util.HashMap;

public class QrBitmapEncoder {
    private static final String TAG = QrBitmapEncoder.class.getName();

    public static Bitmap createQrBitmap(Activity context, int size, String qrData) {
        Bitmap bgimg = null;
        if (qrData != null && !qrData.equals("")) {
            try {
                final int imgSizeH = size;
                final int imgSizeW = size;
                bgimg = encodeQrCode(qrData, imgSizeW, imgSizeH, null);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            if (bgimg == null) {
                Logger.e(TAG, "bgimg == null");
            }
        }
        return bgimg;
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        int pixel = 0xff000000;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixel = 0xff000000;
                } else {
                    pixel = 0xffffffff;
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
        hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
        BitMatrix matrix = new MultiFormatWriter().encode(content,
                BarcodeFormat.QR_CODE, width, height,
                hints);
        return toBitmap(matrix);
    }
}
