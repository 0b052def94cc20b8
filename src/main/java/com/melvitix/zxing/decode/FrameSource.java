/*
 * Decodes the framing-rect region of a camera frame by wrapping it in a cropped
 * PlanarYUVLuminanceSource. The same crop drives both the decode data and the thumbnail bitmap.
 */
package com.melvitix.zxing.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.melvitix.zxing.camera.Resolution;

/**
 * 相机帧解码源。
 *
 * <p>帧是CameraManager旋转成竖屏后的数据：开头resolution.width乘resolution.height字节为Y平面，
 * 每行resolution.width字节。只解码其中framingRect（预览坐标）的部分。</p>
 *
 */
public class FrameSource implements DecodeSource {

    private PlanarYUVLuminanceSource luminanceSource;

    public FrameSource(byte[] frame, Resolution resolution, Rect framingRect) {
        // The crop must lie inside the frame. PlanarYUVLuminanceSource rejects a rectangle that
        // goes past the data width or height. The final false means the image is not mirrored
        // horizontally.
        luminanceSource = new PlanarYUVLuminanceSource(frame, resolution.width, resolution.height,
                framingRect.left, framingRect.top, framingRect.width(), framingRect.height(), false);
    }

    @Override
    public LuminanceSource getLuminanceSource() {
        return luminanceSource;
    }

    @Override
    public Bitmap getBitmap() {
        // 取景框内的灰度缩略图，宽高各为一半
        int[] pixels = luminanceSource.renderThumbnail();
        // renderThumbnail gives opaque grey ARGB pixels, which match the thumbnail width and
        // height used for the bitmap here.
        return Bitmap.createBitmap(pixels, luminanceSource.getThumbnailWidth(),
                luminanceSource.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
    }

}
