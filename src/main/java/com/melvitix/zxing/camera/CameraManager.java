/*
 * Owns a single android.hardware.Camera and moves it from CLOSED to OPEN in openDriver, to PREVIEW
 * in startPreview, back to OPEN in stopPreview, and back to CLOSED in closeDriver. openDriver sets
 * portrait display and picks the preview size closest to the screen. previewResolution is kept in
 * portrait terms, with width set to the sensor height. requestPreviewFrame arms a one-shot
 * callback, and onPreviewFrame rotates that frame to portrait before passing it to the
 * FrameCallback. While the camera is in PREVIEW, autofocus repeats through a Handler.
 */
package com.melvitix.zxing.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理器
 *
 * <p>相机状态依次为：关闭，开启，预览</p>
 *
 */
public class CameraManager implements Camera.AutoFocusCallback, Camera.PreviewCallback {

    // 连续自动聚焦的时间间隔
    private static final long AUTO_FOCUS_INTERVAL = 1500L;

    /**
     * 相机状态
     */
    private enum CameraState {
        /**
         * 关闭
         */
        CLOSED,

        /**
         * 开启
         */
        OPEN,

        /**
         * 预览
         */
        PREVIEW
    }

    // 屏幕分辨率
    private Resolution screenResolution;

    // 预览分辨率
    private Resolution previewResolution;

    // 相机实例
    private Camera camera;

    // 相机状态
    private CameraState state;

    // 预览回调
    private FrameCallback previewCallback;

    /**
     * 构造函数。
     *
     * @param context Context
     */
    public CameraManager(Context context) {
        // The screen size is taken once, in the orientation the display has when the manager is
        // constructed.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenResolution = new Resolution(display.getWidth(), display.getHeight());
        state = CameraState.CLOSED;
    }

    /**
     * 打开相机。
     *
     * @param holder SurfaceHolder
     * @return {@code true}表示成功，{@code false}表示失败
     * @see android.view.SurfaceHolder
     */
    public boolean openDriver(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            if (camera != null) {
                state = CameraState.OPEN;
                // This rotates only the on-screen preview; frame bytes still arrive in sensor
                // orientation, which is why onPreviewFrame calls rotateFrame.
                camera.setDisplayOrientation(90);
                Camera.Parameters params = camera.getParameters();
                previewResolution = findBestPreviewResolution(params, screenResolution);
                // The chosen size is stored in portrait order, so it is swapped back to the
                // sensor's landscape order here; for example, a portrait 1080x1920 is set as
                // preview size 1920x1080.
                params.setPreviewSize(previewResolution.height, previewResolution.width);
                // NV21 places the width*height luminance bytes first, which is the part
                // rotateFrame reorders.
                params.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(params);
                camera.setPreviewDisplay(holder);
                return true;
            }
        } catch (IOException | RuntimeException e) {
            // A camera held elsewhere, or one that takes no display, is released and reported as not open.
            closeDriver();
        }
        return false;
    }

    /**
     * 是否已经开启相机。
     *
     * @return {@code true}表示开启，{@code false}表示关闭
     */
    public boolean isOpen() {
        // This checks the camera reference, not state, so a camera that is open but not previewing
        // still counts as open.
        return (camera != null);
    }

    /**
     * 是否支持闪光灯。
     *
     * @return {@code true}表示支持，{@code false}表示不支持
     */
    public boolean supportsFlash() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null) {
                boolean torchSupports = false;
                boolean offSupports = false;
                for (String mode : flashModes) {
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                        torchSupports = true;
                    }
                    if (Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                        offSupports = true;
                    }
                }
                // Both modes are required, because disableTorch switches back to off.
                return (torchSupports && offSupports);
            }
        }
        return false;
    }

    /**
     * 打开闪光灯。
     */
    public void enableTorch() {
        // The camera must be open; unlike the other methods, there is no null check here.
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
    }

    /**
     * 关闭闪光灯。
     */
    public void disableTorch() {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    /**
     * 开启预览。
     */
    public void startPreview() {
        if (camera != null) {
            // The state is set before autoFocus, so the first onAutoFocus callback sees PREVIEW
            // and schedules the next focus.
            state = CameraState.PREVIEW;
            camera.startPreview();
            camera.autoFocus(this);
        }
    }

    /**
     * 停止预览。
     */
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            // Leaving PREVIEW stops the autofocus loop, because both onAutoFocus and the pending
            // handler message check the state.
            state = CameraState.OPEN;
        }
    }

    /**
     * 关闭相机。
     */
    public void closeDriver() {
        if (camera != null) {
            // The pending one-shot callback is cleared before release, so no frame is delivered
            // for a released camera.
            camera.setOneShotPreviewCallback(null);
            camera.release();
            camera = null;
            state = CameraState.CLOSED;
        }
    }

    /**
     * 请求预览帧。
     */
    public void requestPreviewFrame() {
        // One-shot delivery yields at most one frame, so every decode result must request the next
        // frame again. With the camera closed nothing is asked; surfaceCreated asks once it opens.
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // With no callback set, the frame is dropped and no new frame is requested.
        if (previewCallback != null) {
            byte[] rotatedFrame = rotateFrame(frame);
            previewCallback.onFrame(rotatedFrame, previewResolution);
        }
    }

    /**
     * 计算最佳预览分辨率。
     *
     * @param params     Camera.Parameters
     * @param screenSize 屏幕分辨率
     * @return 最佳预览分辨率
     */
    private Resolution findBestPreviewResolution(Camera.Parameters params, Resolution screenSize) {
        // If no size is supported, this falls back to a copy of the screen size.
        Resolution bestPreviewResolution = new Resolution(screenSize);
        int minDistance = Integer.MAX_VALUE;

        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Sensor sizes are landscape, so size.height is compared with the screen width; with a
            // 720x1280 screen, 1920x1080 gives 360²+640² = 539200, while 1280x720 gives 0 and
            // stops the search.
            int widthDiff = Math.abs(size.height - screenSize.width);
            int heightDiff = Math.abs(size.width - screenSize.height);
            int distance = widthDiff * widthDiff + heightDiff * heightDiff;
            if (distance == 0) {
                bestPreviewResolution.width = size.height;
                bestPreviewResolution.height = size.width;
                break;
            } else if (distance < minDistance) {
                bestPreviewResolution.width = size.height;
                bestPreviewResolution.height = size.width;
                minDistance = distance;
            }
        }

        return bestPreviewResolution;
    }

    /**
     * 坐标系转为相机坐标系。
     *
     * @param rect 要转换的矩形区域
     * @return 转换后的矩形区域
     */
    public Rect toCameraRect(Rect rect) {
        if (camera == null) {
            throw new IllegalStateException("Need call openDriver() before this.");
        }
        Rect cameraRect = new Rect();
        // This scales linearly by integer arithmetic, multiplying before dividing; with a preview
        // width of 720 and a screen width of 1080, left 270 maps to 180.
        cameraRect.left = rect.left * previewResolution.width / screenResolution.width;
        cameraRect.right = rect.right * previewResolution.width / screenResolution.width;
        cameraRect.top = rect.top * previewResolution.height / screenResolution.height;
        cameraRect.bottom = rect.bottom * previewResolution.height / screenResolution.height;
        return cameraRect;
    }

    /**
     * 将获取到的帧数据顺时针旋转90度。
     *
     * @param frame 要旋转的帧
     * @return 旋转后的帧
     * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
     */
    private byte[] rotateFrame(byte[] frame) {
        byte[] rotatedFrame = new byte[frame.length];
        // cols is the sensor row length and rows is the sensor row count; the loop rewrites only
        // the first cols*rows luminance bytes, and the remaining chroma bytes of the copy stay
        // zero.
        int cols = previewResolution.height;
        int rows = previewResolution.width;
        int k = 0;
        for (int x = 0; x < cols; x++) {
            for (int y = rows - 1; y >= 0; y--) {
                // Each source column, read from bottom to top, becomes one output row; with cols=4
                // and rows=2, the first output row is frame[4] followed by frame[0], which is a
                // clockwise turn.
                rotatedFrame[k++] = frame[x + y * cols];
            }
        }
        return rotatedFrame;
    }

    // 自动聚焦
    private Handler autoFocusHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (state == CameraState.PREVIEW && camera != null) {
                        camera.autoFocus(CameraManager.this);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (state == CameraState.PREVIEW) {
            // Each finished focus schedules the next one 1500 ms later, whether it succeeded or
            // not.
            autoFocusHandler.sendEmptyMessageDelayed(0, AUTO_FOCUS_INTERVAL);
        }
    }

    /**
     * 设置预览回调。
     *
     * @param callback FrameCallback
     */
    public void setPreviewCallback(FrameCallback callback) {
        this.previewCallback = callback;
    }

}
