/*
 * Screen for renaming a device. onCreate takes the device id and current name from the Intent,
 * then viewInit pre-fills the input with that name. On submit the text must be non-empty and pass
 * deviceNameIsQualified. A DIYProgressDialog is then shown, and HttpThread.doUpdateOneDevice sends
 * the id and the new name. The result comes back to han, which finishes the activity on 38144,
 * shows a toast on 38145, and stops the dialog for any message.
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

import com.spark.http.HttpThread;
import com.spark.java.DIYProgressDialog;
import com.spark.smarthome.R;

/**
 * 修改设备名称类
 * <p>
 * DeviceSetPnameActivity
 * 
 * 
 */
public class DeviceSetPnameActivity extends Activity {
    // TAG
    public static final String TAG = "DeviceSetPnameActivity";

    // 控件
    private Button pickname_bt1 = null;// 返回
    private Button pickname_bt2 = null;// 提交修改
    private EditText pickname_Et1;// 修改名称输入框
    private TextView txtResult;// 反馈信息
    DIYProgressDialog diyDialog;

    // SharePreferences
    SharedPreferences pres;

    // 数据
    private String click_id;// 点击的设备（sn）
    private String click_name;// 点击的设备名称

    // 线程
    HttpThread httpThread;

    // 运行其他数据
    String usrList;

    /** 用于接收消息，处理UI */
    @SuppressLint("HandlerLeak")
    Handler han = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 38145:// 修改设备名称失败
                Toast.makeText(getApplicationContext(), "更改失败", Toast.LENGTH_SHORT).show();
                break;
            case 38144:// 修改设备名称成功
                finish();
                break;
            }
            // Runs for every message, so diyDialog is expected to have been created by a submit
            // before a result arrives.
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

                if (pickname_Et1.getText().toString().equals("")) {
                    txtResult.setText("请输入昵称");

                } else {
                    final String pick = pickname_Et1.getText().toString();
                    // Same rule as the load-name screen: only ASCII letters, digits and
                    // U+4E00–U+9FA5 are allowed, so "卧室 2" is rejected because of the space.
                    if (!deviceNameIsQualified(pick)) {
                        txtResult.setText("昵称中不能含有特殊符号");
                    } else {
                        Log.i(TAG, "更新内容：id-" + click_id + ";昵称-" + pick + ";类型-面板开关");

                        diyDialog = new DIYProgressDialog(DeviceSetPnameActivity.this,
                                han);
                        diyDialog.startDIYProgressDialog();
                        diyDialog.setMessage("正在修改昵称");

                        // The request is sent after the dialog is shown, so the dialog is already
                        // up when han receives the result and stops it.
                        httpThread.doUpdateOneDevice(click_id, pick);
                    }
                }

                break;
            }
        }
    };

    /** OnCreate */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesetpname);
        Log.i(TAG, "onCreate");

        pres = getSharedPreferences("spark", MODE_PRIVATE);// SharedPreferences

        // 获取需要访问的设备
        Intent intent = getIntent();
        click_id = intent.getStringExtra("id");
        click_name = intent.getStringExtra("name");

        // click_name must be read from the Intent before viewInit runs, because viewInit copies it
        // into the input field.
        viewInit();
        // HttpThread gets han so it can post the 38144/38145 results back to this screen.
        httpThread = new HttpThread(this, han);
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
        pickname_Et1.setText(click_name);
    }

    /**
     * 验证设备名只含字母、汉字和数字
     */
    public boolean deviceNameIsQualified(String deviceName) {
        // null gives false; an empty string gives true because the stripping is skipped, which is
        // why onClick checks for empty text first.
        boolean isQualified = deviceName != null;
        if (deviceName != null && deviceName.length() > 0) {
            deviceName = deviceName.replaceAll("[a-zA-Z]", "");
            deviceName = deviceName.replaceAll("[\u4e00-\u9fa5]", "");
            deviceName = deviceName.replaceAll("[0-9]", "");
            // Anything left after removing letters, CJK ideographs and digits is a forbidden
            // character; e.g. "tv-1" leaves "-" and returns false.
            if (deviceName.length() > 0) {
                isQualified = false;
            }
        }
        return isQualified;
    }
}
