package com.melvitix.zxing.decode;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

/**
 * 解码回调接口，都在主线程调用。
 *
 */
public interface DecodeListener {

    /**
     * 解码成功。
     *
     * @param result 解码结果
     * @param source 解码源
     * @param bitmap 解码所用的图像
     */
    public void onDecodeSuccess(Result result, DecodeSource source, Bitmap bitmap);

    /**
     * 解码失败。
     *
     * @param source 解码源
     */
    public void onDecodeFailure(DecodeSource source);

    /**
     * 解码过程中找到可能的定位点。
     *
     * @param resultPoint 定位点，坐标为在解码图像中所占宽高的比例（0~1）
     */
    public void onResultPointFound(ResultPoint resultPoint);

}
