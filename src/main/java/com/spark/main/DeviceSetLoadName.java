/*
 * Screen for renaming one output channel (road) of a device. onCreate reads the device SN and a
 * road index from the Intent, picks the current channel name from the static HttpDevice.road1name,
 * road2name or road3name by that index, and pre-fills the input with it. The submit button checks
 * the text with deviceNameIsQualified and, when it passes, opens a DIYProgressDialog bound to the
 * Handler han. han is also given to HttpThread and reacts to the result codes posted to it: it
 * closes the screen on success, shows httpThread.deviceMsg on failure, and stops the dialog after
 * either.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.http.HttpDevice;
import com.spark.http.HttpThread;
import com.spark.java.DIYProgressDialog;
import com.spark.smarthome.R;

/**
 * 修改负载名称类
 * <p>
 * DeviceSetLoadName
 *
 */
public class DeviceSetLoadName extends Activity {
    // TAG
    public static final String TAG = "DeviceSetLoadName";

    // 控件
    private Button pickname_bt1 = null;// 返回
    private Button pickname_bt2 = null;// 提交修改
    private EditText pickname_Et1;// 修改名称输入框
    private TextView txtResult;// 反馈信息
    DIYProgressDialog diyDialog;

    // SharePreferences
    SharedPreferences pres;

    // 数据
    private String click_id;// 点击的设备（SN）
    private String click_name;// 点击的设备名称
    /**
     * Road index as a string from the Intent; "0", "1" and "2" select the first, second and third
     * channel name.
     */
    private String click_road;// 路数

    // 线程
    HttpThread httpThread;

    // 运行其他数据
    String usrList;

    // 用于接收消息，处理UI
    @SuppressLint("HandlerLeak")
    Handler han = new Handler() {
        // Every what value except 35106 ends by stopping the progress dialog, including values not
        // listed here; 35106 returns early so the dialog stays up.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 35106:// 直接返回，不关闭进度框
                    return;
                case 35107:// 修改负载名称失败
                    // The failure text is read from HttpThread's deviceMsg field rather than being
                    // a fixed string.
                    Toast.makeText(getApplicationContext(), httpThread.deviceMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 39065:// 修改负载名称成功
                    finish();
                    break;
            }
            diyDialog.stopDIYProgressDialog();
        }

    };

    /**
     * 监听事件
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            switch (btn.getId()) {
                case R.id.pickname_bt1:// 返回

                    Log.i(TAG, "返回");
                    finish();
                    break;
                case R.id.pickname_bt2:// 提交修改

                    // Empty text is rejected here because deviceNameIsQualified would accept an
                    // empty string.
                    if (pickname_Et1.getText().toString().equals("")) {
                        txtResult.setText("请输入昵称");

                    } else {
                        String pick = pickname_Et1.getText().toString();
                        // Only names made entirely of ASCII letters, digits and CJK ideographs
                        // pass; e.g. "灯1" passes, while "灯 1" fails because of the space.
                        if (!deviceNameIsQualified(pick)) {
                            txtResult.setText("昵称中不能含有特殊符号");
                        } else {
                            Log.i(TAG, "更新内容：id-" + click_id + ";昵称-" + pick
                                    + ";类型-面板开关");

                            // A new dialog is built on each submit and stored in diyDialog, which
                            // han later stops.
                            diyDialog = new DIYProgressDialog(
                                    DeviceSetLoadName.this, han);
                            diyDialog.startDIYProgressDialog();
                            diyDialog.setMessage("正在修改名称");
                        }
                    }

                    break;
            }
        }
    };

    /**
     * onCreate
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesetroadname);
        Log.i(TAG, "onCreate");

        pres = getSharedPreferences("spark", MODE_PRIVATE);// SharedPreferences

        Intent intent = getIntent();
        click_id = intent.getStringExtra("deviceSn");
        click_road = intent.getStringExtra("road");

        viewInit();
        // The same Handler is passed to HttpThread so it can post its results back to han.
        httpThread = new HttpThread(this, han);

        // parseInt throws NumberFormatException if the "road" extra is missing or not a number; an
        // index outside 0–2 leaves click_name null.
        switch (Integer.parseInt(click_road)) {// 获取当前负载名称
            case 0:
                click_name = HttpDevice.road1name;
                break;
            case 1:
                click_name = HttpDevice.road2name;
                break;
            case 2:
                click_name = HttpDevice.road3name;
                break;
        }
        pickname_Et1.setText(click_name);// 显示点击的设备的名称
    }

    /**
     * 初始化界面
     */
    private void viewInit() {
        pickname_bt1 = (Button) findViewById(R.id.pickname_bt1);
        pickname_bt1.setOnClickListener(listener);
        pickname_bt2 = (Button) findViewById(R.id.pickname_bt2);
        pickname_bt2.setOnClickListener(listener);
        txtResult = (TextView) findViewById(R.id.txtResult);
        txtResult.setText(" ");
        pickname_Et1 = (EditText) findViewById(R.id.pickname_Et1);
    }

    /**
     * 验证设备名只含字母、汉字和数字
     *
     */
    public boolean deviceNameIsQualified(String deviceName) {
        // Starts false only for null; an empty string stays true because the stripping block below
        // is skipped.
        boolean isQualified = deviceName != null;
        if (deviceName != null && deviceName.length() > 0) {
            // Letters, then ideographs U+4E00–U+9FA5, then digits are removed, and anything left
            // is a disallowed character. Example: "Kitchen灯2" becomes "" and passes, while "a_b"
            // leaves "_" and fails.
            deviceName = deviceName.replaceAll("[a-zA-Z]", "");
            deviceName = deviceName.replaceAll("[\u4e00-\u9fa5]", "");
            deviceName = deviceName.replaceAll("[0-9]", "");
            if (deviceName.length() > 0) {
                isQualified = false;
            }
        }
        return isQualified;
    }

    private void doSendChange(String st) {
        switch (Integer.parseInt(click_road)) {
            default:
                break;
        }
    }
}
