/*
 * Demo screen that launches CaptureActivity with an empty amount, then shows the scanned text and
 * thumbnail it returns. creatCode renders a QR bitmap for the fixed text "12345" into the same
 * image view.
 */
package com.melvitix.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.zxing.encoding.QrEncoder;

public class QrMainActivity extends Activity implements View.OnClickListener {

    private TextView resultText;
    private ImageView resultImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrmain);
        resultText = (TextView) findViewById(R.id.tv_result);
        resultImage = (ImageView) findViewById(R.id.iv_result);

    }

    @Override
    public void onClick(View v) {
        // onClick does not check the view id, so any view that uses this listener starts a scan.
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("peyamout", "");
        startActivityForResult(intent, 0);
    }

    public void creatCode(View view) {
        Bitmap bitmap = QrEncoder.createQrBitmap(QrMainActivity.this, "12345");
        resultImage.setImageBitmap(bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches onClick; a cancel, such as the back key in CaptureActivity,
        // clears both the text and the image.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            resultText.setText(data.getStringExtra("result"));
            resultImage.setImageBitmap((Bitmap) data.getParcelableExtra("bitmap"));
        } else {
            resultText.setText("");
            resultImage.setImageDrawable(null);
        }
    }
}
