/*
 * Runs one ZXing decode of a DecodeSource on a new background thread and reports to a
 * DecodeListener through a Handler on the main looper. Possible result points are scaled to
 * fractions of the image and posted while decoding runs. The final success or failure is posted
 * after decoding ends. The volatile stopped flag is checked before posting and again inside each
 * posted Runnable, so stop() on the main thread suppresses every callback that has not run yet.
 */
package com.melvitix.zxing.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 解码任务：在后台线程解码，结果回到主线程。停止后不再回调。
 *
 */
public class DecodeTask {

    // 二维码和付款码常用的条码
    private static final EnumSet<BarcodeFormat> FORMATS = EnumSet.of(BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A);

    /**
     * Shared by all tasks; every listener call goes through it, so the listener runs on the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DecodeSource source;
    private DecodeListener listener;
    /**
     * Written by stop() on the main thread and read on the decode thread, so it is volatile.
     */
    private volatile boolean stopped = false;

    public DecodeTask(DecodeSource source, DecodeListener listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * 开始解码。
     */
    public void execute() {
        // Each call starts a new thread, so calling execute twice decodes the same source twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }).start();
    }

    /**
     * 停止任务，之后不再有任何回调。
     */
    public void stop() {
        stopped = true;
    }

    private void decode() {
        // Fetched on the decode thread. For PixelSource this builds a new RGBLuminanceSource, so
        // the ARGB-to-luminance conversion also runs off the main thread.
        final LuminanceSource luminanceSource = source.getLuminanceSource();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        // 找不到时再按黑白反色找一遍
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        // Only gallery images get the slower, more thorough search. Camera frames are decoded
        // without it.
        if (source instanceof PixelSource) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        // ZXing calls this on the decode thread while it searches. For example, x 120 in a source
        // 480 wide becomes 0.25. The Runnables are queued on the main looper ahead of the final
        // result post, so points arrive before success or failure.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                // 换算成在图像中的比例，界面按取景框大小画出
                final ResultPoint scaled = new ResultPoint(point.getX() / luminanceSource.getWidth(),
                        point.getY() / luminanceSource.getHeight());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            listener.onResultPointFound(scaled);
                        }
                    }
                });
            }
        });

        Result result = null;
        try {
            // A ReaderException (not found, checksum or format) leaves result null, which is
            // reported as a failure.
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminanceSource)), hints);
        } catch (ReaderException e) {
        }
        // If the task was stopped during decoding, neither the bitmap is built nor anything
        // posted.
        if (stopped) {
            return;
        }

        final Result decoded = result;
        // The bitmap is built on the decode thread, and only after a successful decode.
        final Bitmap bitmap = (decoded != null) ? source.getBitmap() : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // stop() may run after the post but before this Runnable executes, so the flag is
                // checked again here.
                if (stopped) {
                    return;
                }
                if (decoded != null) {
                    listener.onDecodeSuccess(decoded, source, bitmap);
                } else {
                    listener.onDecodeFailure(source);
                }
            }
        });
    }

}
