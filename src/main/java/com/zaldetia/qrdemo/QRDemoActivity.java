package com.zaldetia.qrdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.spark.java.VibratorUtil;
import com.spark.main.DeviceAddDevice;
import com.spark.main.DeviceAddNewDevice;
import com.spark.main.DeviceAddShareDevice;
import com.spark.smarthome.R;
import com.zaldetia.qrdemo.view.Constant;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描：打开摄像头，逐帧识别预览画面，识别到后响一声、振动，把结果放到添加设备界面的getQRDemo并关闭
 */
public class QRDemoActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final String TAG = "QRDemoActivity";
	private static QRDemoActivity qrDemoActivity;
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private boolean decoding = false;
	private SoundPool pool;
	private int beepId;

	/**
	 * 正在运行的扫描界面
	 */
	public static QRDemoActivity getQRDemoActivity() {
		return qrDemoActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrdemo);
		qrDemoActivity = this;
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		beepId = pool.load(this, R.raw.beep, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.i(TAG, "打开摄像头失败:" + e);
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(getApplicationContext(), "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (hasSurface)
			startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pool.release();
		if (qrDemoActivity == this)
			qrDemoActivity = null;
	}

	private void startPreview() {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			Log.i(TAG, "预览失败:" + e);
			return;
		}
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		camera.startPreview();
		decoding = false;
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 一帧预览画面（NV21，前width*height字节是亮度），在线程里识别
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || data == null)
			return;
		decoding = true;
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		new Thread() {
			public void run() {
				Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
				hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
				hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
				try {
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
							0, 0, width, height, false);
					Result result = new MultiFormatReader().decode(
							new BinaryBitmap(new HybridBinarizer(source)), hints);
					han.obtainMessage(Constant.decode_succeeded, result.getText()).sendToTarget();
				} catch (ReaderException e) {
					han.sendEmptyMessage(Constant.decode_failed);
				} catch (IllegalArgumentException e) {
					han.sendEmptyMessage(Constant.decode_failed);
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.decode_succeeded:
				String text = (String) msg.obj;
				Log.i(TAG, "扫描成功");
				pool.play(beepId, 1, 1, 0, 0, 1);
				VibratorUtil.Vibrate(QRDemoActivity.this, 200);
				DeviceAddNewDevice.getQRDemo = text;
				DeviceAddShareDevice.getQRDemo = text;
				DeviceAddDevice.getQRDemo = text;
				finish();
				break;
			case Constant.decode_failed://继续识别下一帧
				decoding = false;
				if (camera != null)
					camera.setOneShotPreviewCallback(QRDemoActivity.this);
				break;
			default:
				break;
			}
		}
	};
}
