package com.melvitix.zxing.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * 解码源：相机帧{@link FrameSource}或相册图片{@link PixelSource}。
 *
 */
public interface DecodeSource {

    /**
     * @return 要解码的亮度数据
     */
    public LuminanceSource getLuminanceSource();

    /**
     * @return 解码所用的图像，解码成功后交给回调
     */
    public Bitmap getBitmap();

}
