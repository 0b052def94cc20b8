/*
 * Tests four of the admin's manage screens against a local PayServer: merchant information,
 * customer service, the merchant QR code and password change. open() logs in, clicks an item on
 * the manage tab and waits until the started screen's loading dialog closes, so its server data is
 * shown. texts() joins several TextViews of that screen into one string so a whole screen is
 * checked in one assertion. The password tests fill the three fields with type(), which reports
 * whether submit is enabled, and use submitAndSee to wait for the server's answer in a prompt.
 */
package com.melvitix.payment.ui.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.fragment.ManageFragmentTest;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.BaseLoadingActivity;
import com.melvitix.payment.ui.LoginActivity;
import com.melvitix.payment.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageScreensTest {
	private PayServer server;
	/**
	 * Kept so the password test can check that the main screen also finishes.
	 */
	private MainActivity main;
	/**
	 * The screen the last open() started; texts, type and submitAndSee all read it.
	 */
	private BaseLoadingActivity screen;

	@Before
	public void start() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Logs in, clicks the tab's item, opens the screen it starts, waits for its answer. */
	private void open(int item, Class<? extends BaseLoadingActivity> type) {
		main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		ManageFragmentTest.manageTab(main).findViewById(item).performClick();
		// Waits up to 1000 ms for a started activity of the given type.
		screen = AppHost.next(type, 1000);
		AppHost.runUntil(10000, () -> !screen.getLoadingDialog().isShowing());
	}

	private String texts(int... ids) {
		StringBuilder shown = new StringBuilder();
		// Every text is followed by '|', the last one included, so expected strings end in '|'.
		for (int id : ids) shown.append(((TextView) screen.findViewById(id)).getText()).append('|');
		return shown.toString();
	}

	@Test
	public void merchantInformationShowsEveryFieldWithLabels() {
		open(R.id.manage_Infor1, ManageInformation.class);
		assertEquals("8860001|示范便利店|个体工商户|线下零售|杭州市西湖区文三路88号|中国工商银行杭州文三路支行|王小明|6222020200112233445|王小明|13800000001|浙江省|杭州市|西湖区|",
				texts(R.id.merId, R.id.merName, R.id.manageType, R.id.manageId, R.id.merAddr, R.id.merSettAcctBankName,
						R.id.merSettAcctOpenName, R.id.merSettAcctNo, R.id.merLinkName, R.id.merPhoneNo, R.id.province, R.id.city, R.id.district));
	}

	@Test
	public void customerServiceSplitsStepsIntoLines() {
		open(R.id.manage_service1, ManageServiceActivity.class);
		// The WeChat steps come back as separate lines joined by "\n".
		assertEquals("周一至周日 9:00-21:00|800012345|周一至周五 9:00-18:00|miaoshou-kefu|打开微信，点击“通讯录”\n点击“公众号”，搜索miaoshou-kefu\n关注后在对话框留言|",
				texts(R.id.time_qq, R.id.number_qq, R.id.time_weixin, R.id.number_weixin, R.id.step_weixin));
	}

	@Test
	public void merchantQrCodeDecodesToItsUrlAndSavesAsJpeg() throws Exception {
		open(R.id.manage_qrcode1, ManageQrscanImageActivity.class);
		assertTrue(texts(R.id.tips_tv).startsWith("顾客用微信、支付宝或QQ钱包扫描"));
		Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrscanImage)).getDrawable()).getBitmap();
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		// Copies the ARGB pixels row by row with a stride of width, the layout RGBLuminanceSource
		// takes.
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		// The code holds the store URL built from the merchant number 8860001 shown on the
		// information screen.
		assertEquals("http://localhost:8080/store/8860001", new MultiFormatReader().decode(binary).getText());
		// mkdirs returns true only when it created the folder, so DCIM was absent before; without
		// it saving fails, as the next test shows.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()); // as on a device
		screen.findViewById(R.id.qrscan_save).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// Every JPEG file starts with the bytes FF D8, and the screen closes itself after saving.
		assertTrue(saved[0].getName().endsWith(".jpg") && jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8 && screen.isFinishing());
		// The saved picture is also registered with MediaStore's external images.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void merchantQrCodeNotWrittenIsNotReportedSaved() {
		open(R.id.manage_qrcode1, ManageQrscanImageActivity.class);
		screen.findViewById(R.id.qrscan_save).performClick(); // no DCIM folder to write into
		assertEquals("文件未发现！", ShadowToast.getTextOfLatestToast());
		// A failed save inserts nothing into MediaStore.
		assertTrue(shadowOf(screen.getContentResolver()).getInsertStatements().isEmpty());
	}

	/** Types the three passwords; returns whether submit is enabled. */
	private boolean type(String... texts) {
		// Order of the fields: old password, new password, confirmation.
		int[] ids = {R.id.orgPassword, R.id.password, R.id.confirmPassword};
		for (int i = 0; i < 3; i++) ((EditText) screen.findViewById(ids[i])).setText(texts[i]);
		return screen.findViewById(R.id.password_submit).isClickable();
	}

	private void submitAndSee(String prompt) {
		screen.findViewById(R.id.password_submit).performClick();
		// String.valueOf turns a not-yet-shown prompt's null text into "null", so the poll keeps
		// waiting instead of throwing.
		assertTrue(AppHost.runUntil(10000, () -> String.valueOf(AppHost.promptText()).contains(prompt)));
	}

	@Test
	public void changedPasswordForgetsLoginAndReturnsToLogin() {
		open(R.id.manage_password1, ManagePasswordOneActivity.class);
		SharedPreferences login = screen.getSharedPreferences("login", Context.MODE_PRIVATE);
		// Seeds a remembered login so the test can see that a password change clears it.
		login.edit().putString("loginName", "x").putBoolean("isChecked", true).commit();
		type(AppHost.ADMIN_PASSWORD, "newpass12", "newpass12");
		submitAndSee("修改成功");
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		AppHost.run(100);
		// The default of true makes a removed isChecked key fail as well; both the password screen
		// and the main screen must be finishing.
		assertTrue(screen.isFinishing() && main.isFinishing() && !login.getBoolean("isChecked", true));
		// loginName is emptied to "" rather than removed, since a removed key would return the
		// null default.
		assertEquals("", login.getString("loginName", null));
		AppHost.next(LoginActivity.class, 1000);
		// The old login is gone and the new password is accepted.
		AppHost.login(AppHost.ADMIN, "newpass12");
	}

	@Test
	public void passwordSubmitRulesMismatchAndWrongOldPassword() {
		open(R.id.manage_password1, ManagePasswordOneActivity.class);
		assertFalse(type("", "newpass12", "newpass12"));
		// A 7-character confirmation disables submit.
		assertFalse(type("old", "newpass1", "1234567"));
		assertFalse(type("old", "1234567890123456789", "newpass1"));
		// An 18-character new password is allowed while 19 is not; submit is enabled even though
		// the confirmation differs.
		assertTrue(type("old", "123456789012345678", "newpass1"));
		screen.findViewById(R.id.password_submit).performClick();
		// The mismatch is caught on the device with a toast before any request is sent.
		assertEquals("两次密码输入不一致！", ShadowToast.getTextOfLatestToast());
		type("wrongpass", "newpass12", "newpass12");
		// A wrong old password is refused by the server, and the screen stays open.
		submitAndSee("原密码错误");
		assertFalse(screen.isFinishing());
	}
}
