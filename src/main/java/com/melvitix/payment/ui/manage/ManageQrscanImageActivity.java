/*
 * Shows the merchant's QR code, generated from merQrUrl in PayConfig.jsonBody, above a tips text
 * rendered from HTML. Pressing save renders the image_ll layout into a bitmap, writes it as a JPEG
 * through saveImageToGallery, registers it with the media store and the media scanner, and closes
 * the screen.
 */
package com.melvitix.payment.ui.manage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.zxing.encoding.QrEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManageQrscanImageActivity extends BaseActivity implements View.OnClickListener {

	private String titleText = "二维码管理";
	private Bitmap qrbitmap;
	private Button save;
	private ImageView qrscan;
	private Bitmap bitmap;
	private Context context;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_qrscan_image);
		initTitleBar(titleText);
		this.context = this;
		initViews();
	}

	private TextView tv;
	private LinearLayout ll;
	private void initViews() {
		tv = (TextView)findViewById(R.id.tips_tv);
		String tips = getResources().getString(R.string.exchange_txt_hint);
		tv.setText(Html.fromHtml(tips));

		save = (Button)findViewById(R.id.qrscan_save);
		save.setOnClickListener(this);
		qrscan = (ImageView)findViewById(R.id.qrscanImage);
		// The QR bitmap is generated once when the views are built; onClick sets the same bitmap
		// again before capturing the layout.
		qrbitmap = QrEncoder.createQrBitmap(this, PayConfig.jsonBody.optString("merQrUrl"));
		qrscan.setImageBitmap(qrbitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qrscan_save:
			qrscan.setImageBitmap(qrbitmap);
			ll = (LinearLayout) findViewById(R.id.image_ll);
			ll.setDrawingCacheEnabled(true);
			// Measuring with UNSPECIFIED lets the layout take its natural size, and layout then
			// places it at the origin with that size, so the drawing cache is built at those
			// dimensions.
			ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());
			
			bitmap = ll.getDrawingCache();
			// Copies the cached bitmap, because turning the drawing cache off on the next line
			// releases the cache and the copy has to outlive it.
			bitmap = Bitmap.createBitmap(bitmap);
			ll.setDrawingCacheEnabled(false);
			
			saveImageToGallery(context, bitmap);
			// The screen closes whether or not saving succeeded; the outcome is reported only by
			// the toast.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Writes bmp as a quality-100 JPEG into DCIM/Camera on external storage. The file name is the
	 * current millisecond count plus ".jpg". A file that could not be written is not handed to the
	 * gallery.
	 */
	public static void saveImageToGallery(Context context, Bitmap bmp) {
		if(bmp ==null){
			Toast.makeText(context, "保存出错了...", Toast.LENGTH_SHORT).show();
		}else{

			// 首先保存图片
			File appDir = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Camera");
			if (!appDir.exists()) {
				// mkdir creates only the Camera directory itself; if that fails, the
				// FileOutputStream below throws FileNotFoundException, which is reported and ends
				// the method.
				appDir.mkdir();
			}
			String fileName = System.currentTimeMillis() + ".jpg";
			File file = new File(appDir, fileName);
			try {

				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

			} catch (FileNotFoundException e) {
				Toast.makeText(context, "文件未发现！", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			} catch (IOException e) {
				Toast.makeText(context, "保存出错了...", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			} catch (Exception e) {
				Toast.makeText(context, "保存出错了...", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			}

			// 其次把文件插入到系统图库
			try {
				// insertImage adds a copy to the system image collection using the file name as
				// its title; a failure here is only logged, and the scan broadcast and success
				// toast still follow.
				MediaStore.Images.Media.insertImage(context.getContentResolver(),
						file.getAbsolutePath(),
						fileName, null);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// 最后通知图库更新
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			// The scanner intent carries the file's Uri so the media scanner indexes the new file
			// and the gallery can list it.
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			context.sendBroadcast(intent);
			Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
		}
	}

}
