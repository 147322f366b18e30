/*
 * Reads the share string from the intent and shows it as text and as a 400 by 400 QR bitmap drawn
 * with zxing; the back button closes the screen.
 */
package com.spark.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.spark.smarthome.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * 分享设备：把分享码（EnCoded.enCodedData的结果，extra "share"）显示成二维码和文字
 */
public class DeviceShareActivity extends Activity {
	public static final String TAG = "DeviceShareActivity";
	//二维码边长（像素）
	private static final int QR_SIZE = 400;
	private Button deviceshare_bt1;
	private ImageView iv_qr_image;
	private TextView sharetext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceshare);
		String share = getIntent().getStringExtra("share");
		deviceshare_bt1 = (Button) findViewById(R.id.deviceshare_bt1);
		deviceshare_bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceShareActivity.this.finish();
			}
		});
		iv_qr_image = (ImageView) findViewById(R.id.iv_qr_image);
		sharetext = (TextView) findViewById(R.id.sharetext);
		sharetext.setText(share);
		iv_qr_image.setImageBitmap(createQRImage(share));
	}

	/**
	 * 用zxing把字符串画成黑白二维码
	 */
	private Bitmap createQRImage(String str) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 lets non-ASCII characters in the share string encode correctly.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A margin of one module is used in place of zxing's default, so the code fills more of
		// the image.
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			// The writer scales the code to the requested 400 px, so each matrix cell here maps to
			// one output pixel.
			BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				for (int x = 0; x < QR_SIZE; x++) {
					// Row-major order: pixel (3, 2) goes to index 2 * 400 + 3 = 803.
					pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			Log.i(TAG, "生成二维码失败:" + e);
			// A null bitmap leaves the ImageView empty while the text still shows.
			return null;
		}
	}
}
