/*
 * Scans a QR code either from the live camera preview or from an image picked from the device,
 * then returns the decoded text and a small thumbnail to the caller as the activity result. When
 * the preview surface is created, the camera opens and asks for one preview frame. onFrame wraps
 * each frame in a DecodeTask, and that task's success callback finishes the activity, while its
 * failure callback asks for the next frame, so camera decoding runs one frame at a time. The
 * decoding flag and the single decodeTask field are shared by the camera path and the album path,
 * so at most one task runs.
 */
package com.melvitix.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.melvitix.payment.R;
import com.melvitix.zxing.camera.CameraManager;
import com.melvitix.zxing.camera.FrameCallback;
import com.melvitix.zxing.camera.Resolution;
import com.melvitix.zxing.decode.DecodeListener;
import com.melvitix.zxing.decode.DecodeSource;
import com.melvitix.zxing.decode.DecodeTask;
import com.melvitix.zxing.decode.FrameSource;
import com.melvitix.zxing.decode.PixelSource;
import com.melvitix.zxing.util.BitmapUtils;
import com.melvitix.zxing.view.CaptureView;

/**
 * 调用摄像头扫描二维码
 *
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, CheckBox.OnCheckedChangeListener,
        FrameCallback, DecodeListener {

    private SurfaceView surfaceView;
    private CaptureView captureView;
    private ImageView backButton;
    private Button albumButton;
    private CheckBox flashCheckBox;

    private TextView tv_amount;

    private CameraManager cameraManager;
    private DecodeTask decodeTask;

    /**
     * Computed on the first frame and reused for later frames; it must wait until the camera is
     * open, because toCameraRect throws while the camera is closed.
     */
    private Rect framingRect = null;
    /**
     * True from the start of a decode until its success or failure callback, or until the surface
     * is destroyed; surfaceCreated reads it so that it does not ask for a frame while a running
     * task will ask for its own.
     */
    private boolean decoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        surfaceView = (SurfaceView) findViewById(R.id.sv_preview);
        captureView = (CaptureView) findViewById(R.id.cv_capture);
        flashCheckBox = (CheckBox) findViewById(R.id.cb_capture_flash);
        flashCheckBox.setOnCheckedChangeListener(this);
        // Stays disabled until surfaceCreated finds that the camera supports both torch and off
        // flash modes, so the torch calls never run against a camera without a flash.
        flashCheckBox.setEnabled(false);
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        albumButton = (Button) findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        // Below KitKat the album button is hidden, and onActivityResult loads a bitmap only on
        // KitKat or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            albumButton.setVisibility(View.GONE);
        }
        surfaceView.getHolder().addCallback(this);

        cameraManager = new CameraManager(this);
        cameraManager.setPreviewCallback(this);

        // The caller must put a string extra under this exact key; QrMainActivity passes an empty
        // string, so the label shows only "¥ ".
        String strPayamout = getIntent().getExtras().getString("peyamout");
        // items 金额
        tv_amount = (TextView) findViewById(R.id.tv_pay_amount);
        tv_amount.setText("¥ " + strPayamout);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The boolean returned by openDriver is not used; isOpen reports failure instead, because
        // a failed open leaves the camera field null.
        cameraManager.openDriver(holder);
        if (!cameraManager.isOpen()) {
            Toast.makeText(this, R.string.capture_camera_failed, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (cameraManager.supportsFlash()) {
                flashCheckBox.setEnabled(true);
            }
            cameraManager.startPreview();
            // If an album decode is still running, its failure callback asks for the frame, so
            // asking here as well would arm two requests.
            if (!decoding) {
                cameraManager.requestPreviewFrame();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Preview stops first, then the running task, then the camera is released, so no frame or
        // task callback arrives against a released camera.
        cameraManager.stopPreview();
        if (decodeTask != null) {
            decodeTask.stop();
        }
        // A stopped task never reports back, so surfaceCreated must ask for the next frame itself.
        decoding = false;
        cameraManager.closeDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFrame(byte[] frame, Resolution resolution) {
        // The frame has already been rotated to portrait by CameraManager, and the resolution is
        // the portrait preview size, which matches the camera-space framingRect.
        if (decodeTask != null) {
            decodeTask.stop();
        }
        if (framingRect == null) {
            framingRect = cameraManager.toCameraRect(captureView.getFrameRect());
        }
        DecodeSource source = new FrameSource(frame, resolution, framingRect);
        decodeTask = new DecodeTask(source, this);
        decoding = true;
        decodeTask.execute();
    }

    @Override
    public void onDecodeSuccess(Result result, DecodeSource source, Bitmap bitmap) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
        decoding = false;
        // When either side exceeds 100, both sides are scaled independently to exactly 100, so a
        // 400x200 bitmap becomes 100x100 and the aspect ratio is not kept; the source bitmap is
        // recycled once it has been copied, and the result Intent carries only the small copy.
        if (bitmap.getWidth() > 100 || bitmap.getHeight() > 100) {
            Matrix matrix = new Matrix();
            matrix.postScale(100f / bitmap.getWidth(), 100f / bitmap.getHeight());
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = scaledBitmap;
        }
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        intent.putExtra("bitmap", bitmap);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDecodeFailure(DecodeSource source) {
        // Only album decodes report failure to the user; a camera frame that fails to decode is
        // silent and is simply followed by the next frame.
        if (source instanceof PixelSource) {
            Toast.makeText(this, R.string.capture_decode_failed, Toast.LENGTH_SHORT).show();
        }
        decoding = false;
        // This restarts the one-shot frame loop; with the camera closed (an album decode that ends
        // before the surface returns) surfaceCreated restarts it instead.
        cameraManager.requestPreviewFrame();
    }

    @Override
    public void onResultPointFound(ResultPoint resultPoint) {
        // Candidate points found during decoding are drawn on the overlay while the scan goes on.
        captureView.addResultPoint(resultPoint);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox is enabled only after supportsFlash succeeds, which guarantees an open
        // camera for these calls.
        if (isChecked) {
            cameraManager.enableTorch();
        } else {
            cameraManager.disableTorch();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Finishing without setResult returns RESULT_CANCELED, which QrMainActivity treats as
            // clearing its views.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_album:
                Intent albumIntent;
                // Request code 0 is the value onActivityResult checks for.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    albumIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                }
                albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
                albumIntent.setType("image/*");
                albumIntent.putExtra("return-data", true);
                startActivityForResult(albumIntent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a null Intent leaves the camera loop as it is.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            String path = null;
            Bitmap bitmap = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = BitmapUtils.getPathFromUri(this, data.getData());
                bitmap = BitmapUtils.loadBitmap(path);
            }
            if (bitmap != null) {
                // Any camera task still running is stopped, so its callbacks do not compete with
                // the album decode.
                if (decodeTask != null) {
                    decodeTask.stop();
                }
                // One ARGB int per pixel, read row by row with stride equal to the width; for
                // example, a 640x480 image gives 307200 ints.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                DecodeSource source = new PixelSource(pixels, new Resolution(bitmap.getWidth(), bitmap.getHeight()));
                decodeTask = new DecodeTask(source, this);
                decoding = true;
                decodeTask.execute();
            }
        }
    }

}
