/*
 * Renders text as a square QR code bitmap. QRCodeWriter builds a BitMatrix at a size taken from
 * the screen, and the matrix is then copied into ARGB pixels. Empty text or a WriterException
 * gives null.
 */
package com.melvitix.zxing.encoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成
 *
 */
public class QrEncoder {

    /**
     * 生成白底黑码的二维码图片，边长为屏幕短边的2/3。
     *
     * @param context Context
     * @param text    要编码的内容
     * @return 二维码图片，内容为空或过长时为{@code null}
     */
    public static Bitmap createQrBitmap(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 by 1920 screen gives min 1080, so the size is 1080 * 2 / 3 = 720.
        int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 2 / 3;

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text, such as Chinese, be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            return null;
        }

        // The size is read back from the matrix, not taken from the request, so the pixel array
        // always matches the encoded result.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: pixel (x, y) sits at y * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride of width matches the row layout built above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

}
