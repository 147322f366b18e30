/*
 * Screen where the user sets a password after phone verification, either for registration or for
 * resetting a forgotten password. onCreate takes the phone number and verification code from the
 * Intent. The submit button checks the two entries, stores them in the "spark" preferences, builds
 * a User, and chooses a reset or a registration request by HttpHelper.whichTurnToSetSec. Results
 * arrive in han, which saves the credentials and may chain a login or a password reset. On success
 * han opens DeviceMainActivity after finishing each activity in ActivityList.list.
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

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.http.HttpHelper;
import com.spark.http.HttpThread;
import com.spark.java.ActivityList;
import com.spark.java.DIYProgressDialog;
import com.spark.java.User;
import com.spark.smarthome.R;

/**
 * 设置密码类
 * <p>
 * DeviceSetSecActivity
 * 
 * 
 */
public class DeviceSetSecActivity extends Activity {
    // TAG
    public static final String TAG = "DeviceSetSecActivity";

    // 控件
    private Button setsec_bt1 = null;// 返回
    private Button setsec_bt2 = null;// 提交更改
    private EditText editsec1;// 输入框1
    private EditText editsec2;// 输入框2
    private TextView txtResult;// 反馈信息
    DIYProgressDialog diyDialog;

    // SharePreferences
    SharedPreferences.Editor editor;
    SharedPreferences pres;

    // 数据
    String phonenum;// 手机号
    String phonecode;// 验证码
    /**
     * Set on a valid submit and read by han for phone and pass, so han's credential-saving cases
     * rely on a submit having happened first.
     */
    User user;// 用户

    // 线程
    HttpThread httpThread;

    /** 用于接收消息，处理UI */
    @SuppressLint("HandlerLeak")
    Handler han = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case Define.SetsecFail:// 修改密码失败
                Toast.makeText(getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT)
                        .show();
                // The null check is needed because in this class diyDialog is only created in the
                // SetsecSeccess branch.
                if (diyDialog != null)
                    diyDialog.stopDIYProgressDialog();
                break;

            case Define.SetsecSeccess:// 修改密码成功。登陆用户

                Toast.makeText(getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT)
                        .show();
                // Credentials go under both key pairs loginPhone/loginPass and
                // login.phone/login.pass, plus loginFlag, and are mirrored into Device.savephone
                // and Device.savepwd.
                editor.putString("loginPhone", user.phone);
                editor.putString("loginPass", user.pass);
                editor.putString("loginFlag", "YES");
                editor.putString("login.phone", user.phone);
                editor.putString("login.pass", user.pass);
                editor.commit();
                Device.savephone = user.phone;
                Device.savepwd = user.pass;
                // After a successful reset the app logs in with the new password; the dialog
                // opened below is stopped by the HttpLoginFail or HttpLoginSuccess case.
                httpThread.doLogin(user.phone, user.pass);
                diyDialog = new DIYProgressDialog(DeviceSetSecActivity.this,
                        han);
                diyDialog.startDIYProgressDialog();
                diyDialog.setMessage("正在登录");
                break;

            case Define.SubmitFail:// 注册失败
                Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT)
                        .show();
                break;

            case Define.SubmitHavePerson:// 该用户已经注册过了。登陆用户

                Toast.makeText(getApplicationContext(), "该用户已经注册", Toast.LENGTH_SHORT)
                        .show();
                editor.putString("loginPhone", user.phone);
                editor.putString("loginPass", user.pass);
                editor.putString("loginFlag", "YES");
                editor.putString("login.phone", user.phone);
                editor.putString("login.pass", user.pass);
                editor.commit();
                Device.savephone = user.phone;
                Device.savepwd = user.pass;
                // An already registered number is turned into a password reset with the same
                // phone, password and code, so the SetsecSeccess or SetsecFail case follows.
                httpThread.doForgetSetSec(user.phone, user.pass, phonecode);
                break;

            case Define.SubmitSeccess:// 注册成功。登陆用户
                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT)
                        .show();
                Log.i(TAG, "注册成功");
                // Device.listItemUser is emptied before the main screen opens for the newly
                // registered user.
                Device.listItemUser.clear();
                editor.putString("loginPhone", user.phone);
                editor.putString("loginPass", user.pass);
                editor.putString("loginFlag", "YES");
                editor.putString("login.phone", user.phone);
                editor.putString("login.pass", user.pass);
                editor.commit();
                Device.savephone = user.phone;
                Device.savepwd = user.pass;
                Intent intent = new Intent(DeviceSetSecActivity.this,
                        DeviceMainActivity.class);
                // The main screen is started first, then exit() finishes every activity in
                // ActivityList.list, and finally this one is finished.
                startActivity(intent);
                exit();
                finish();
                break;

            case Define.HttpLoginFail:// 登录失败
                Toast.makeText(getApplicationContext(), "登录失败",
                        Toast.LENGTH_SHORT).show();
                // diyDialog exists here because login is requested only from the SetsecSeccess
                // branch, which creates the dialog.
                diyDialog.stopDIYProgressDialog();
                break;

            case Define.HttpLoginSuccess:// 登录成功
                Intent in = new Intent(DeviceSetSecActivity.this,
                        DeviceMainActivity.class);
                startActivity(in);
                exit();
                finish();
                diyDialog.stopDIYProgressDialog();
                break;
            }
        }
    };

    /** 退出整个应用程序 */
    public void exit() {
        for (Activity activity : ActivityList.list) {
            activity.finish();
        }
    }

    /** onCreate */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesetsec);

        Intent intent = getIntent();// 手机号
        phonenum = intent.getStringExtra("phonenum");
        // The phone is written to the static Device.savephone as soon as the screen opens, before
        // any password is set.
        Device.savephone = phonenum;
        phonecode = intent.getStringExtra("phonecode");

        Log.i(TAG, "onCreate");
        viewInit();
        pres = getSharedPreferences("spark", MODE_PRIVATE);// SharedPreferences
        // The editor must be created here because han writes through it when results arrive.
        editor = pres.edit();
        httpThread = new HttpThread(this, han);
    }

    /**
     * 初始化界面
     */
    private void viewInit() {
        setsec_bt1 = (Button) findViewById(R.id.setsec_bt1);
        setsec_bt2 = (Button) findViewById(R.id.setsec_bt2);
        setsec_bt1.setOnClickListener(listener);
        setsec_bt2.setOnClickListener(listener);
        editsec1 = (EditText) findViewById(R.id.setsec_Et1);
        editsec2 = (EditText) findViewById(R.id.setsec_Et2);
        txtResult = (TextView) findViewById(R.id.txtResult);
    }

    /**
     * 监听事件
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            switch (btn.getId()) {
            case R.id.setsec_bt1:// 返回

                finish();
                Log.i(TAG, "返回");
                break;

            case R.id.setsec_bt2:// 提交修改

                // Only the second entry's length is checked; the equality check that follows
                // extends the rule to the first entry. E.g. "abc12" (5 characters) is rejected.
                if (editsec2.getText().toString().length() < 6) {
                    txtResult.setText("密码至少6位");
                    break;
                }
                if (editsec1.getText().toString()
                        .equals(editsec2.getText().toString())) {

                    // 验证
                    if (editsec1.getText().toString().replaceAll("[a-zA-Z]", "").replaceAll(
                            "[0-9]", "").length() != 0) {
                        txtResult.setText("密码只能含有数字和字母");
                        break;
                    }

                    // 登录
                    SharedPreferences pres = getSharedPreferences(
                            "spark", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putString("login_flag", "YES");
                    editor.putString("phonenum", phonenum);
                    editor.putString("phonesec", editsec1.getText().toString());
                    editor.commit();
                    user = new User();
                    user.phone = phonenum;
                    user.pass = editsec1.getText().toString();

                    // 执行请求
                    if (HttpHelper.whichTurnToSetSec.equals("ForgetSec")) {
                        httpThread
                                .doForgetSetSec(user.phone, user.pass,
                                        phonecode);
                    } else {
                        httpThread.doSubmitSetSec(user.phone, user.pass,
                                phonecode);
                    }

                } else {

                    txtResult.setText("请输入相同的密码");
                    Log.i(TAG, "DeviceSetSecActivity->两次密码输入不相同");
                }
                break;
            }
        }
    };
}
