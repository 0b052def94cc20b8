/*
 * Decodes a gallery image held as an ARGB int array. The array length must equal resolution.width
 * times resolution.height.
 */
package com.melvitix.zxing.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.melvitix.zxing.camera.Resolution;

/**
 * 相册图片解码源，像素为逐行排列的ARGB。
 *
 */
public class PixelSource implements DecodeSource {

    private int[] pixels;
    private Resolution resolution;

    public PixelSource(int[] pixels, Resolution resolution) {
        this.pixels = pixels;
        this.resolution = resolution;
    }

    @Override
    public LuminanceSource getLuminanceSource() {
        // A new luminance source is built on each call, converting the whole ARGB array every
        // time.
        return new RGBLuminanceSource(resolution.width, resolution.height, pixels);
    }

    @Override
    public Bitmap getBitmap() {
        // The bitmap uses the same pixels at full size, so it matches what was decoded.
        return Bitmap.createBitmap(pixels, resolution.width, resolution.height, Bitmap.Config.ARGB_8888);
    }

}
