/*
 * Tests the barcode scanner CaptureActivity and the QrMainActivity demo with scans driven by hand.
 * surfaceCreated and surfaceDestroyed call the preview SurfaceHolder's callbacks as the system
 * would; surfaceCreated then reads the camera the scanner's CameraManager opened, and feed
 * delivers to it one NV21 frame that frame() builds from a ZXing BitMatrix. The payment tests log
 * in against a local PayServer, type 12 on the keypad, scan, then hand the scanner's result back
 * to MainActivity and follow it into PaymentDetailsActivity. The shadow classes FlashModes and
 * BusyCamera replace the camera's flash modes or open() only in the tests whose Config names them.
 */
package com.melvitix.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.MainActivity;
import com.melvitix.payment.ui.PaymentDetailsActivity;
import com.melvitix.zxing.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * Only the payment tests start a server, so it stays null elsewhere.
	 */
	private PayServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void keypadScanOfAFrameWithACodePays() throws Exception {
		server = AppHost.startServer();
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		CaptureActivity capture = openScanner(main);
		assertEquals("¥ 12", text(capture, R.id.tv_pay_amount));
		// A 120x120 QR code placed in the middle of a preview frame.
		feed(surfaceCreated(capture), frame(code("134567890123456789", BarcodeFormat.QR_CODE, 120, 120)));
		PaymentDetailsActivity details = returnTo(main, capture);
		assertEquals("微信|刷卡支付", text(details, R.id.tv_paytype));
		assertEquals("12.0", text(details, R.id.tv_tradeam));
	}

	@Test
	public void albumPictureWithoutACodeWarnsAndOneWithACodePays() throws Exception {
		server = AppHost.startServer();
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		CaptureActivity capture = openScanner(main);
		surfaceCreated(capture);
		// An all-white 200x100 picture holds no code, so the scanner warns and stays open.
		pick(capture, png(new BitMatrix(200, 100), "blank.png"));
		String failed = capture.getString(R.string.capture_decode_failed);
		assertTrue(AppHost.runUntil(5000, () -> failed.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(capture.isFinishing());
		// The second picture holds a 400x100 CODE_128 barcode.
		pick(capture, png(code("283456789012345678", BarcodeFormat.CODE_128, 400, 100), "code.png"));
		assertEquals("支付宝|刷卡支付", text(returnTo(main, capture), R.id.tv_paytype));
	}

	@Test
	public void qrDemoShowsItsCodeAndTheScanUntilAScanIsCancelled() throws Exception {
		QrMainActivity demo = Robolectric.buildActivity(QrMainActivity.class).setup().get();
		ImageView image = demo.findViewById(R.id.iv_result);
		ViewGroup screen = (ViewGroup) image.getParent();
		// The scan and create buttons are taken by position in the result image's parent.
		View scan = screen.getChildAt(0), create = screen.getChildAt(1);
		assertEquals("生成二维码", ((TextView) create).getText());
		create.performClick();
		// Pressing create puts a generated QR code in the image, which must decode to "12345".
		Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("12345", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

		scan.performClick();
		CaptureActivity capture = AppHost.next(CaptureActivity.class, 1000);
		feed(surfaceCreated(capture), frame(code("hello demo", BarcodeFormat.QR_CODE, 120, 120)));
		assertTrue(AppHost.runUntil(5000, capture::isFinishing));
		Intent result = shadowOf(capture).getResultIntent();
		// The scanner's result is handed to the demo by hand, as the system would deliver it.
		shadowOf(demo).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), result);
		assertEquals("hello demo", text(demo, R.id.tv_result));
		// assertSame checks that the bitmap in the result's "bitmap" extra is the very object
		// shown.
		assertSame(result.getParcelableExtra("bitmap"), ((BitmapDrawable) image.getDrawable()).getBitmap());

		scan.performClick();
		capture = AppHost.next(CaptureActivity.class, 1000);
		capture.findViewById(R.id.btn_back).performClick();
		// Back cancels the scan, so the result carries no data.
		shadowOf(demo).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), null);
		assertEquals("", text(demo, R.id.tv_result));
		assertNull(image.getDrawable());
	}

	@Test
	public void frameWithoutACodeAsksForTheNextEvenAcrossASurfaceLoss() throws Exception {
		CaptureActivity capture = scanner();
		Camera camera = surfaceCreated(capture);
		// A 1x1 empty matrix gives an all-white frame with no code.
		feed(camera, frame(new BitMatrix(1)));
		// After a failed decode the scanner must set a new preview callback, asking for the next
		// frame.
		assertTrue(AppHost.runUntil(3000, () -> asked(camera)));
		assertFalse(capture.isFinishing());
		// The surface goes while that frame is decoding; the camera opened on the new surface is asked.
		feed(camera, frame(new BitMatrix(1)));
		// The surface goes while the second frame is still decoding; the camera must be released
		// and the manager closed.
		surfaceDestroyed(capture);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(((CameraManager) ReflectionHelpers.getField(capture, "cameraManager")).isOpen());
		// The camera opened on the new surface must already have been asked for a frame.
		assertTrue(asked(surfaceCreated(capture)));
	}

	/** Parameters whose camera offers the flash modes the test names. */
	@Implements(Camera.Parameters.class)
	public static class FlashModes extends ShadowCamera.ShadowParameters {
		/**
		 * Static and set before scanner(), since the shadow serves every Camera.Parameters built
		 * in the test.
		 */
		static String[] offered = {};

		@Implementation
		protected List<String> getSupportedFlashModes() {
			return Arrays.asList(offered);
		}
	}

	@Test
	@Config(shadows = FlashModes.class)
	public void flashBoxNeedsTorchAndOffAndSwitchesThem() {
		// With torch alone on offer, the flash box stays disabled; it needs both torch and off.
		FlashModes.offered = new String[] {Camera.Parameters.FLASH_MODE_TORCH};
		CaptureActivity capture = scanner();
		surfaceCreated(capture);
		assertFalse(capture.findViewById(R.id.cb_capture_flash).isEnabled());
		FlashModes.offered = new String[] {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};
		capture = scanner();
		Camera camera = surfaceCreated(capture);
		CheckBox flash = capture.findViewById(R.id.cb_capture_flash);
		assertTrue(flash.isEnabled());
		flash.performClick();
		// Checking the box turns the torch on, and unchecking turns the flash off again.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Makes Camera.open() fail; the scanner must then show capture_camera_failed and
			// finish.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraHeldElsewhereWarnsAndCloses() {
		CaptureActivity capture = scanner();
		surfaceCreated(capture);
		assertEquals(capture.getString(R.string.capture_camera_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(capture.isFinishing());
	}

	private static CaptureActivity scanner() {
		// Builds the scanner directly with the "peyamout" extra set to "1", with no login or
		// server.
		return Robolectric.buildActivity(CaptureActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CaptureActivity.class).putExtra("peyamout", "1")).setup().get();
	}

	/** Types 12 on the receipt keypad and presses the scan button. */
	private static CaptureActivity openScanner(MainActivity main) {
		main.findViewById(R.id.key_1).performClick();
		main.findViewById(R.id.key_2).performClick();
		main.findViewById(R.id.main_barcode).performClick();
		return AppHost.next(CaptureActivity.class, 1000);
	}

	/** Hands the scanner's result back to the receipt screen and follows the screen it opens. */
	private static PaymentDetailsActivity returnTo(MainActivity main, CaptureActivity capture) {
		// Waits for the scanner to finish, then delivers its result to the main screen by hand.
		assertTrue(AppHost.runUntil(5000, capture::isFinishing));
		shadowOf(main).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		return AppHost.next(PaymentDetailsActivity.class, 5000);
	}

	/** 相册: the picker covers the scanner, so its surface goes, and hands back the picture; the surface returns. */
	private static void pick(CaptureActivity capture, Uri picture) {
		capture.findViewById(R.id.btn_album).performClick();
		Intent pick = shadowOf(capture).getNextStartedActivity();
		// The album button opens the system document picker.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// Destroys the surface before the result arrives, as when the picker covers the scanner on
		// a device.
		surfaceDestroyed(capture);
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		surfaceCreated(capture);
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder(CaptureActivity capture) {
		// The preview's fake holder keeps the callbacks the scanner registered on it.
		return ((ShadowSurfaceView) Shadow.extract(capture.findViewById(R.id.sv_preview))).getFakeSurfaceHolder();
	}

	/** The surface appears, as the system reports it; returns the camera the scanner opened on it. */
	private static Camera surfaceCreated(CaptureActivity capture) {
		for (SurfaceHolder.Callback callback : holder(capture).getCallbacks()) callback.surfaceCreated(holder(capture));
		// Reads the scanner's private cameraManager field, then that manager's camera, by
		// reflection.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraManager"), "camera");
	}

	private static void surfaceDestroyed(CaptureActivity capture) {
		for (SurfaceHolder.Callback callback : holder(capture).getCallbacks()) callback.surfaceDestroyed(holder(capture));
	}

	/** Whether the scanner has asked the camera for a frame. */
	private static boolean asked(Camera camera) {
		// A non-null previewCallback on the shadow means a frame request is pending.
		return ReflectionHelpers.getField(Shadow.extract(camera), "previewCallback") != null;
	}

	/** Delivers one preview frame; the request is one-shot, as on a real camera. */
	private static void feed(Camera camera, byte[] frame) {
		shadowOf(camera).invokePreviewCallback(frame);
		// Clearing the callback makes asked() false until the scanner asks again.
		camera.setOneShotPreviewCallback(null);
	}

	private static BitMatrix code(String text, BarcodeFormat format, int width, int height) throws Exception {
		return new MultiFormatWriter().encode(text, format, width, height);
	}

	/**
	 * An NV21 frame of the 320x240 preview (the size the scanner picks for the 320x470 screen) in
	 * sensor orientation, holding the code upright and centred in the 240x320 portrait picture.
	 */
	private static byte[] frame(BitMatrix code) {
		// NV21 holds a full 320x240 luma plane and a half-size chroma plane: 320*240*3/2 = 115200
		// bytes, all white at first.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 0xff);
		// For a 120x120 code, left = (240-120)/2 = 60 and top = (320-120)/2 = 100.
		int left = (240 - code.getWidth()) / 2, top = (320 - code.getHeight()) / 2;
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				// Turned clockwise, sensor pixel (x, y) becomes portrait pixel (239 - y, x).
				int column = 239 - y - left, row = x - top;
				if (column >= 0 && row >= 0 && column < code.getWidth() && row < code.getHeight() && code.get(column, row)) {
					// Dark modules set the luma byte at x + y*320 to 0, which is black.
					frame[x + y * 320] = 0;
				}
			}
		}
		return frame;
	}

	private static Uri png(BitMatrix code, String name) throws Exception {
		BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < code.getHeight(); y++) {
			// Set modules become black pixels and the others white.
			for (int x = 0; x < code.getWidth(); x++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
		}
		// Written into the app's cache folder, and its file URI is handed over as the picked
		// picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(image, "png", file);
		return Uri.fromFile(file);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
