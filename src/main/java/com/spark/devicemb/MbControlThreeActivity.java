/*
 * Drives the control screen for a device with three switch channels and a Wi‑Fi LED. It talks to
 * the device through a TCP server link, or by UDP broadcast on the local network once the server
 * reports the device offline. A 500 ms Timer posts message 1 to the handler, and that tick drives
 * login retries, heartbeats, UDP resends, TCP reconnects and the batching of button presses in
 * checkSendCmd. Clicks only flip the shared DeviceObj state and redraw; a tick or two later
 * checkSendCmd packs the net changes into one ControlMore frame, and sendCmdToMt7681 picks TCP or
 * UDP. Replies from Tcp and Udp come back as handler messages that set the online and login flags
 * and redraw through updataUi.
 */
package com.spark.devicemb;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mediatek.elian.WiFi;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.java.DIYProgressDialog;
import com.spark.java.EnCoded;
import com.spark.java.SysValue;
import com.spark.java.VibratorUtil;
import com.spark.java.VoicePlay;
import com.spark.main.DeviceMoreActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.DataCache;
import com.spark.udp.MT7681Data;
import com.spark.udp.Udp;

import java.util.Timer;
import java.util.TimerTask;

public class MbControlThreeActivity extends Activity {

    //设备控制界面
    public static final String TAG = "MbControlThreeActivity";

    /**
     * Created in onCreate and cancelled in onDestroy; it runs on its own thread, so it only posts
     * message 1 and leaves all the work to the handler.
     */
    Timer timer;

    //显示UI
    private Button mb_bt1;//返回
    private Button mb_share;//分享
    private TextView mb;//设备name
    private TextView dian1, dian2, dian3;//指示灯
    private TextView state1, state2, state3;//1~3路状态
    private RelativeLayout lled1, lled2, lled3, wifiled;//1~3路 和wifi控制图标
    private TextView wifipic;//wifi灯图标
    private TextView neiwang;//内网控制标记

    //发送命令
    byte[] byt;
    /**
     * Filled from the "share" intent extra in onCreate.
     */
    String is_shareDevice = "NO";
    /**
     * Counts 500 ms ticks while the server login has not succeeded; at 10 ticks (5 s) the handler
     * drops and restarts the TCP connection. Sending a UDP login or any login also zeroes it.
     */
    int is_LoginServerTimer = 0;
    int is_HeartTimeNum = 0;

    /**
     * Set true by the server-connected, device-offline and login-success messages, and cleared in
     * onStart; while it is false, the tick keeps retrying the TCP connection.
     */
    boolean is_LoginServer = false;//连接服务器标记
    /**
     * Starts true and is cleared only by a UDP login or data reply. When it and
     * DeviceObj.is_OutLine are both true, the screen shows offline and channel clicks are refused.
     */
    boolean is_UdpOutLine = true;//udp设备不在线标记
    /**
     * Tick counter for the UDP login, resend and heartbeat intervals; every channel click zeroes
     * it, so those waits restart after user activity.
     */
    int is_UdpHeartNumTick = 0;//定位UDP心跳

    /**
     * Holds the last UDP control frame so the timer can resend it until the device acknowledges
     * or three resends go unanswered. cmdBufLegth of 0 means nothing is waiting to be resent. The
     * buffer is 100 bytes; a longer frame would overflow it when copied in.
     */
    byte[] cmdBuf = new byte[100];//保持发送的缓存 一次新的控制
    /**
     * Number of valid bytes at the start of cmdBuf, copied from the frame length in
     * sendCmdToMt7681.
     */
    int cmdBufLegth;//发送的缓存长度
    /**
     * Counts UDP heartbeats and resent frames sent without a reply. It is reset to 0 when the
     * device answers; after three misses in a row the device is marked offline on the LAN.
     */
    int cmdsendNum = 0;//发送命令的次数
    /**
     * While false, the UDP branch of the tick broadcasts a login every 3 s instead of heartbeats
     * or resends.
     */
    boolean is_UdpLoginSuccess = false;//udp登录成功
    String controlStr;

    /**
     * Shown in onCreate and dismissed by the first login-success, UDP-login or device-offline
     * message.
     */
    DIYProgressDialog diyDialog;//进度显示
    SharedPreferences pres;
    SharedPreferences.Editor editor;
    VoicePlay voicePlay;

    //post消息
    @SuppressLint("HandlerLeak")
    Handler han = new Handler() {
        // Runs on the thread that built the Activity, so Timer ticks and network replies posted
        // here can touch views; what.1 is the tick, and the other codes are replies from Tcp and
        // Udp or the offline notice 801.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://定时器到（每500毫秒）
                    // The UDP path only runs while the server says the device is offline;
                    // otherwise TCP alone carries control.
                    if (DeviceObj.is_OutLine) {//服务器上设备离线时，用UDP控制
                        is_UdpHeartNumTick++;
                        if (!is_UdpLoginSuccess) {//如果处在登录设备状态
                            // Six ticks give a login broadcast every 3 s; the same frame is used
                            // as in sendLoginCmd.
                            if (is_UdpHeartNumTick >= 6) {
                                is_UdpHeartNumTick = 0;
                                is_LoginServerTimer = 0;
                                byte[] byt = MT7681Data.Login(Device.DeviceSn);//登录设备函数
                                Log.i(TAG, "---------发送udp登录命令--------");
                                Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
                            }
                        } else {
                            if (cmdBufLegth != 0) {//如果有待发的命令  发之
                                // A frame is still pending with no acknowledgement, so it is
                                // resent every 3 ticks (1.5 s) until message 34675 clears
                                // cmdBufLegth. Three resends with no reply mark the LAN link
                                // offline and drop the frame.
                                if (is_UdpHeartNumTick >= 3) {
                                    //发送命令后还没有收到回应，则再次用UDP发送
                                    is_UdpHeartNumTick = 0;
                                    // Cleared before each resend and heartbeat, while a channel
                                    // click sets it to 1.
                                    Udp.udpHeartRecFlag = 0;
                                    UdpSendBufData();
                                    cmdsendNum++;
                                    // With the server also marking the device offline in this
                                    // branch, the updataUi call switches every channel to the
                                    // offline display.
                                    if (cmdsendNum > 2) {
                                        cmdsendNum = 0;
                                        cmdBufLegth = 0;
                                        is_UdpOutLine = true;
                                        updataUi();
                                    }
                                }
                            } else {
                                // With nothing pending, a UDP heartbeat goes out every 10 ticks (5
                                // s). It shares cmdsendNum with resends, so three unanswered
                                // heartbeats also mark the LAN link offline, and a UDPUsedBackData
                                // reply zeroes the count.
                                if (is_UdpHeartNumTick >= 10) {
                                    is_UdpHeartNumTick = 0;
                                    Udp.udpHeartRecFlag = 0;
                                    //5秒发心跳
                                    sendHeartCmd(1);
                                    cmdsendNum++;
                                    if (cmdsendNum > 2) {
                                        cmdsendNum = 0;
                                        cmdBufLegth = 0;
                                        is_UdpOutLine = true;
                                        updataUi();
                                    }
                                }
                            }
                        }
                    }
                    //连接服务器处理
                    if (!is_LoginServer) {
                        // Example: with no login, ticks 1 to 9 only count, and tick 10 stops the
                        // TCP link and reconnects. A ConnectServerOKReturn message then sends the
                        // login.
                        is_LoginServerTimer++;
                        if (is_LoginServerTimer >= 10) {
                            Log.i(TAG, "重新链接-------------");
                            is_LoginServerTimer = 0;
                            Tcp.getTcp().stopTcp();
                            Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
                        }
                    } else {
                        is_LoginServerTimer = 0;
                        //已经登录成功，需要发送心跳
                        Tcp.heartTimeTick++;
                        if (Tcp.heartTimeTick >= 30) {
                            Tcp.heartTimeTick = 0;
                            sendHeartCmd(0);
                        }
                    }
                    // Runs every tick so a press batch goes out within about a second of the last
                    // click.
                    checkSendCmd();//看还有数据需要发送
                    Tcp.recSocketTimeTick++;//太长时间没有收到数据了，需要重新链接
                    // More than 100 ticks (just over 50 s) without this counter being zeroed
                    // forces a full TCP reconnect; checkSendCmd zeroes it when a press batch
                    // cancels out.
                    if (Tcp.recSocketTimeTick > 100) {
                        Tcp.recSocketTimeTick = 0;
                        Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
                        is_LoginServerTimer = 0;
                        Tcp.getTcp().stopTcp();
                        Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
                    }
                    // Two ticks make a second, so this logs once a second; for example, 40 ticks
                    // logs as 20 s.
                    if (Tcp.recSocketTimeTick % 2 == 0) {
                        Log.i(TAG, "当前时间:" + Tcp.recSocketTimeTick / 2 + "秒，心跳时间:" + Tcp.heartTimeTick / 2 + "秒");
                    }
                    // Clicks set heartRecFlag to 1 and zero this counter, so the flag stays set
                    // for about 10 ticks (5 s) after a click and is then cleared.
                    Tcp.heartRecTimeTick++;
                    if (Tcp.heartRecTimeTick >= 10) {
                        Tcp.heartRecFlag = 0;
                    }
                    break;
                // Posted by the click handlers when neither the server nor the LAN link can reach
                // the device.
                case 801:
                    Toast.makeText(getApplicationContext(), "设备离线", Toast.LENGTH_SHORT).show();
                    break;
                // updataUi does not read is_LoginServer, so redrawing before setting the flag
                // gives the same screen.
                case Define.UsedBackData://服务器已连接
                    updataUi();
                    is_LoginServer = true;
                    break;
                case Define.ConnectServerOKReturn://连接服务器成功，发登录命令，看设备是否在线
                    sendLoginCmd();
                    break;
                // The server reports the device offline, so control moves to UDP. is_LoginServer
                // is set so the TCP reconnect loop stops and server heartbeats go on, and the
                // screen stays offline until UDP answers.
                case Define.DeviceOutLine:
                    Log.i(TAG, "离线啦");
                    DeviceObj.is_OutLine = true;
                    is_LoginServer = true;
                    updataUi();
                    diyDialog.stopDIYProgressDialog();
                    break;
                case Define.LoginServerOKReturn://登录设备成功，取得设备的灯状态
                    is_LoginServer = true;
                    Tcp.heartTimeTick = 0;
                    updataUi();
                    diyDialog.stopDIYProgressDialog();
                    break;
                // Makes the UDP tick branch switch from login broadcasts to heartbeats and
                // resends, and clears the miss count.
                case Define.UDPLoginServerOKReturn:
                    Tcp.heartTimeTick = 0;
                    is_UdpOutLine = false;
                    updataUi();
                    cmdsendNum = 0;
                    is_UdpLoginSuccess = true;
                    diyDialog.stopDIYProgressDialog();
                    break;
                // Any UDP data from the device counts as proof it is reachable on the LAN and
                // clears the miss count.
                case Define.UDPUsedBackData:
                    is_UdpOutLine = false;
                    updataUi();
                    cmdsendNum = 0;
                    break;
                // The TCP path keeps no resend buffer, so a TCP acknowledgement only shows the
                // optional toast.
                case Define.TCPControlOk://控制成功了
                    if (SysValue.is_ControlBack.equals("true")) {
                        Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Clearing cmdBufLegth stops the tick from resending the acknowledged frame.
                case Define.UDPControlOk:
                    cmdBufLegth = 0;
                    if (SysValue.is_ControlBack.equals("true")) {
                        Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
                    }
                    cmdsendNum = 0;
                    break;
                default:
                    break;
            }
        }
    };

    //控制变量
    private int SZled1num = 0;
    private int SZled2num = 0;
    private int SZled3num = 0;
    private int SZwifilednum = 0;
    private int SZtimetick = 0;
    private int SZpressFlag = 0;
    private int sendDataOnce = 0;
    private int cmdNum = 0;

    //控制按钮监听事件
    private View.OnClickListener listener = new View.OnClickListener() {
        // Channel clicks change local state at once and leave sending to checkSendCmd; back and
        // share leave or open screens.
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.mb_bt1://返回
                    // Cleared on leaving this screen.
                    Device.changeToDeviceControl = 0;
                    MbControlThreeActivity.this.finish();
                    break;
                case R.id.mb_share://分享
                    // Encodes the stored phone, password and serial number into one string and
                    // passes it to DeviceMoreActivity as the "share" extra.
                    String st = EnCoded.enCodedData(Device.savephone, Device.savepwd, Device.DeviceSn);
                    intent = new Intent(MbControlThreeActivity.this, DeviceMoreActivity.class);
                    intent.putExtra("share", st);
                    startActivity(intent);
                    break;
                case R.id.lled1://路1
                    // The UDP tick and flag are reset before the offline check, so even a refused
                    // click restarts the UDP countdown.
                    is_UdpHeartNumTick = 0;
                    Udp.udpHeartRecFlag = 1;
                    if (DeviceObj.is_OutLine && is_UdpOutLine) {
                        han.sendEmptyMessage(801);
                        return;
                    }
                    Tcp.heartRecTimeTick = 0;
                    Tcp.heartRecFlag = 1;
                    Tcp.heartTimeTick = 0;
                    // Setting the press flag and zeroing SZtimetick starts or restarts the
                    // batching delay. SZled1num counts taps, and only an odd count sends a
                    // command; two quick taps bring the channel back to where it was and send
                    // nothing.
                    SZpressFlag = 1;
                    SZtimetick = 0;
                    SZled1num++;
                    //更新数据
                    if (DeviceObj.road1 == DeviceObj.STATE_OPEN) {
                        // The state flips on screen before the device confirms it; the value sent
                        // later is this flipped state.
                        DeviceObj.road1 = DeviceObj.STATE_CLOSE;
                    } else {
                        DeviceObj.road1 = DeviceObj.STATE_OPEN;
                    }
                    updataUi();
                    // Sound and vibration are driven by the settings strings loaded in getSysSet
                    // and need the exact value "true".
                    if (SysValue.is_HaveVoice.equals("true")) {
                        voicePlay.play();
                    }
                    if (SysValue.is_HaveVibrate.equals("true")) {
                        VibratorUtil.Vibrate(MbControlThreeActivity.this, 100);
                    }
                    break;
                case R.id.lled2://路2
                    // Same steps as channel 1, applied to channel 2.
                    is_UdpHeartNumTick = 0;
                    Udp.udpHeartRecFlag = 1;
                    if (DeviceObj.is_OutLine && is_UdpOutLine) {
                        han.sendEmptyMessage(801);
                        return;
                    }
                    Tcp.heartRecTimeTick = 0;
                    Tcp.heartRecFlag = 1;
                    Tcp.heartTimeTick = 0;
                    SZpressFlag = 1;
                    SZtimetick = 0;
                    SZled2num++;
                    //更新数据
                    if (DeviceObj.road2 == DeviceObj.STATE_OPEN) {
                        DeviceObj.road2 = DeviceObj.STATE_CLOSE;
                    } else {
                        DeviceObj.road2 = DeviceObj.STATE_OPEN;
                    }
                    updataUi();
                    if (SysValue.is_HaveVoice.equals("true")) {
                        voicePlay.play();
                    }
                    if (SysValue.is_HaveVibrate.equals("true")) {
                        VibratorUtil.Vibrate(MbControlThreeActivity.this, 100);
                    }
                    break;
                case R.id.lled3://路3
                    // Same steps as channel 1, applied to channel 3.
                    is_UdpHeartNumTick = 0;
                    Udp.udpHeartRecFlag = 1;
                    if (DeviceObj.is_OutLine && is_UdpOutLine) {
                        han.sendEmptyMessage(801);
                        return;
                    }
                    Tcp.heartRecTimeTick = 0;
                    Tcp.heartRecFlag = 1;
                    Tcp.heartTimeTick = 0;
                    SZpressFlag = 1;
                    SZtimetick = 0;
                    SZled3num++;
                    //更新数据
                    if (DeviceObj.road3 == DeviceObj.STATE_OPEN) {
                        DeviceObj.road3 = DeviceObj.STATE_CLOSE;
                    } else {
                        DeviceObj.road3 = DeviceObj.STATE_OPEN;
                    }
                    updataUi();
                    if (SysValue.is_HaveVoice.equals("true")) {
                        voicePlay.play();
                    }
                    if (SysValue.is_HaveVibrate.equals("true")) {
                        VibratorUtil.Vibrate(MbControlThreeActivity.this, 100);
                    }
                    break;
                case R.id.wifiled://WIFI LED 控制
                    // Same steps as channel 1, toggling the Wi‑Fi LED between WiFiLed_On and
                    // WiFiLed_Off.
                    is_UdpHeartNumTick = 0;
                    Udp.udpHeartRecFlag = 1;
                    if (DeviceObj.is_OutLine && is_UdpOutLine) {
                        han.sendEmptyMessage(801);
                        return;
                    }
                    Tcp.heartRecTimeTick = 0;
                    Tcp.heartRecFlag = 1;
                    Tcp.heartTimeTick = 0;
                    SZpressFlag = 1;
                    SZtimetick = 0;
                    SZwifilednum++;
                    //更新数据
                    if (DeviceObj.wifiLed == DeviceObj.WiFiLed_On) {
                        DeviceObj.wifiLed = DeviceObj.WiFiLed_Off;
                    } else {
                        DeviceObj.wifiLed = DeviceObj.WiFiLed_On;
                    }
                    updataUi();
                    if (SysValue.is_HaveVoice.equals("true")) {
                        voicePlay.play();
                    }
                    if (SysValue.is_HaveVibrate.equals("true")) {
                        VibratorUtil.Vibrate(MbControlThreeActivity.this, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //更新UI变化
    private void updataUi() {
        // Offline is shown only when both the server and the LAN link have lost the device. If
        // just the server reports offline, the channels stay usable and the neiwang marker shows
        // control is going over the LAN.
        if (DeviceObj.is_OutLine && is_UdpOutLine) {
            state1.setText("离线");
            state2.setText("离线");
            state3.setText("离线");
            dian1.setVisibility(View.GONE);
            dian2.setVisibility(View.GONE);
            dian3.setVisibility(View.GONE);
            wifiled.setVisibility(View.GONE);
            lled1.setBackgroundResource(R.drawable.icon_pm25in_green);
            lled2.setBackgroundResource(R.drawable.icon_pm25in_green);
            lled3.setBackgroundResource(R.drawable.icon_pm25in_green);
            neiwang.setVisibility(View.GONE);
        } else {
            if (DeviceObj.is_OutLine) {
                neiwang.setVisibility(View.VISIBLE);
            } else {
                neiwang.setVisibility(View.GONE);
            }

            wifiled.setVisibility(View.VISIBLE);

            // Any road value other than STATE_CLOSE is drawn as open, with a red button and a
            // visible dot.
            if (DeviceObj.road1 == DeviceObj.STATE_CLOSE) {//关闭了路1
                state1.setText("1路:关闭");
                dian1.setVisibility(View.GONE);
                lled1.setBackgroundResource(R.drawable.icon_pm25in_green);
            } else {
                state1.setText("1路:开启");
                dian1.setVisibility(View.VISIBLE);
                lled1.setBackgroundResource(R.drawable.icon_pm25in_red);
            }
            if (DeviceObj.road2 == DeviceObj.STATE_CLOSE) {//关闭了路2
                state2.setText("2路:关闭");
                dian2.setVisibility(View.GONE);
                lled2.setBackgroundResource(R.drawable.icon_pm25in_green);
            } else {
                state2.setText("2路:开启");
                dian2.setVisibility(View.VISIBLE);
                lled2.setBackgroundResource(R.drawable.icon_pm25in_red);
            }
            if (DeviceObj.road3 == DeviceObj.STATE_CLOSE) {//关闭了路3
                state3.setText("3路:关闭");
                dian3.setVisibility(View.GONE);
                lled3.setBackgroundResource(R.drawable.icon_pm25in_green);
            } else {
                state3.setText("3路:开启");
                dian3.setVisibility(View.VISIBLE);
                lled3.setBackgroundResource(R.drawable.icon_pm25in_red);
            }
            // Any value other than WiFiLed_On shows the off icon.
            if (DeviceObj.wifiLed == DeviceObj.WiFiLed_On) {
                wifipic.setBackgroundResource(R.drawable.icon_wifiled_on);
            } else {
                wifipic.setBackgroundResource(R.drawable.icon_wifiled_off);
            }
        }
    }

    //发送心跳,  0 是TCP发送  1 用 UDP发送
    private void sendHeartCmd(int dat) {
        // The same HeardBeat frame is built for both links; dat 0 sends it over TCP, and any other
        // value broadcasts it over UDP.
        byt = MT7681Data.HeardBeat(Device.DeviceSn);
        if (dat == 0) {
            Log.i(TAG, "---------TCP发送心跳命令--------");
            Tcp.getTcp().sendDataToMTK7681(byt);
        } else {
            Log.i(TAG, "---------UDP发送心跳命令--------");
            Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
        }
    }

    //UDP再次发送命令
    private void UdpSendBufData() {
        Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
        // Copies only the first cmdBufLegth bytes into a right-sized array, so the broadcast
        // carries just the pending frame and not the rest of the 100-byte buffer.
        byte[] cmdb = new byte[cmdBufLegth];
        for (int i = 0; i < cmdBufLegth; i++) {
            cmdb[i] = cmdBuf[i];
        }
        Udp.getUdp().sendUdpData("", cmdb, "Byte", WiFi.broadCastIP, DataCache.LanPort);
    }

    //发送登录命令同时发送tcp和upd
    private void sendLoginCmd() {
        // Sends one login frame over both links, so whichever path the device answers on sets its
        // flags first. It also restarts the TCP retry count.
        Log.i(TAG, "---------发送tcp登录命令--------");
        is_LoginServerTimer = 0;
        byte[] byt = MT7681Data.Login(Device.DeviceSn);
        Tcp.getTcp().sendDataToMTK7681(byt);
        Log.i(TAG, "---------发送udp登录命令--------");
        Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
    }

    //发送命令到MT7681
    private void sendCmdToMt7681(byte[] dat) {
        // Only the UDP path keeps a copy for resending. A new command overwrites any frame still
        // waiting, so only the latest one is retried.
        if (DeviceObj.is_OutLine) {
            cmdBufLegth = dat.length;
            for (int i = 0; i < cmdBufLegth; i++) {
                cmdBuf[i] = dat[i];
            }
            Log.i(TAG, "---------UDP发送控制命令--------");
            Udp.getUdp().sendUdpData("", dat, "Byte", WiFi.broadCastIP, DataCache.LanPort);
        } else {
            Log.i(TAG, "---------TCP发送控制命令--------");
            Tcp.getTcp().sendDataToMTK7681(dat);
        }
    }

    /**
     * Reads the "id" and "name" extras into the shared Device fields, hooks the handler to Tcp,
     * starts UDP receive and assumes the server can reach the device. initView runs before the
     * timer starts, so the first tick and any reply find the views in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbcontrolthreeactivity);

        Log.i(TAG, "onCreate");

        Intent intent = getIntent();
        is_shareDevice = intent.getStringExtra("share");

        Device.DeviceSn = intent.getStringExtra("id");
        Device.DevicePname = intent.getStringExtra("name");
        Log.i(TAG, "Device.DeviceSn:" + Device.DeviceSn + "----------" + "Device.DevicePname:" + Device.DevicePname);

        Tcp.getTcp().tHandler = han;
        Tcp.getTcp().fristRecDate = 1;
        Udp.getUdp().StartUdpRec();
        // Starting as online makes the screen try the TCP path first; only a DeviceOutLine reply
        // switches to UDP.
        DeviceObj.is_OutLine = false;
        initView();

        if (timer == null) {
            timer = new Timer();
            // First tick after 500 ms, then every 500 ms; all the interval counts in the handler
            // assume this period.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    han.sendEmptyMessage(1);
                }
            }, 500, 500);
        }

        // The dialog gets the handler and stays until a login or offline reply dismisses it.
        diyDialog = new DIYProgressDialog(this, han);
        diyDialog.startDIYProgressDialog();
        diyDialog.setMessage("正在获取数据");

        // The dots stay hidden until a reply brings the real channel states.
        dian1.setVisibility(View.GONE);
        dian2.setVisibility(View.GONE);
        dian3.setVisibility(View.GONE);
        voicePlay = new VoicePlay(this);
        is_shareDevice.equals("YES");
        getSysSet();
    }

    /**
     * Loads four settings from the "spark" preferences, with "NO" as the default. Any value
     * shorter than 3 characters is replaced by the matching SysValue fallback. For example, a
     * missing key gives "NO", length 2, so the fallback is used, while "true" (length 4) is kept.
     */
    private void getSysSet() {
        pres = getSharedPreferences("spark", MODE_PRIVATE);
        editor = pres.edit();
        //设置
        SysValue.is_HaveVoice = pres.getString("SysValue.is_HaveVoice:", "NO");
        SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:", "NO");
        SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:", "NO");
        SysValue.is_ControlBack = pres.getString("SysValue.is_ControlBack:", "NO");

        if (SysValue.is_HaveVoice.length() < 3) {
            SysValue.is_HaveVoice = SysValue.is_BackHaveVoice;
        }
        if (SysValue.is_HaveVibrate.length() < 3) {
            SysValue.is_HaveVibrate = SysValue.is_BackHaveVibrate;
        }
        if (SysValue.is_LangChinese.length() < 3) {
            SysValue.is_LangChinese = SysValue.is_BackLangChinese;
        }
        if (SysValue.is_ControlBack.length() < 3) {
            SysValue.is_ControlBack = SysValue.is_BackControlBack;
        }

        Log.i(TAG, "SysValue.is_HaveVoice:" + SysValue.is_HaveVoice);
        Log.i(TAG, "SysValue.is_HaveVibrate:" + SysValue.is_HaveVibrate);
        Log.i(TAG, "SysValue.is_LangChinese:" + SysValue.is_LangChinese);
        Log.i(TAG, "SysValue.is_ControlBack:" + SysValue.is_ControlBack);
    }

    //初始化界面各个控件
    private void initView() {
        // Binds every view and routes all clicks to one listener. The neiwang marker starts hidden
        // until updataUi finds the server offline but the LAN link up.
        mb_bt1 = (Button) findViewById(R.id.mb_bt1);
        mb_bt1.setOnClickListener(listener);
        mb_share = (Button) findViewById(R.id.mb_share);
        mb_share.setOnClickListener(listener);

        mb = (TextView) findViewById(R.id.mb);
        mb.setText(Device.DevicePname);

        dian1 = (TextView) findViewById(R.id.dian1);
        dian2 = (TextView) findViewById(R.id.dian2);
        dian3 = (TextView) findViewById(R.id.dian3);

        state1 = (TextView) findViewById(R.id.state1);
        state2 = (TextView) findViewById(R.id.state2);
        state3 = (TextView) findViewById(R.id.state3);

        lled1 = (RelativeLayout) findViewById(R.id.lled1);
        lled1.setOnClickListener(listener);
        lled2 = (RelativeLayout) findViewById(R.id.lled2);
        lled2.setOnClickListener(listener);
        lled3 = (RelativeLayout) findViewById(R.id.lled3);
        lled3.setOnClickListener(listener);
        wifiled = (RelativeLayout) findViewById(R.id.wifiled);
        wifiled.setOnClickListener(listener);

        wifipic = (TextView) findViewById(R.id.wifipic);

        neiwang = (TextView) findViewById(R.id.neiwang);
        neiwang.setVisibility(View.GONE);
    }

    //检查有灯被单击，需要发送数据到设备
    private void checkSendCmd() {
        // Called every tick. While a press is pending, it waits until SZtimetick reaches 2, which
        // is 500 to 1000 ms after the last click, since each click zeroes the count.
        if (SZpressFlag == 1) {
            // Zeroed each tick so the count of changed channels below is always fresh.
            sendDataOnce = 0;
            SZtimetick++;
            if (SZtimetick >= 2) {
                SZpressFlag = 0;

                // Counts the outputs tapped an odd number of times; only these differ from the
                // state at the start of the batch.
                if (SZled1num % 2 == 1) {
                    sendDataOnce++;
                }
                if (SZled2num % 2 == 1) {
                    sendDataOnce++;
                }
                if (SZled3num % 2 == 1) {
                    sendDataOnce++;
                }
                if (SZwifilednum % 2 == 1) {
                    sendDataOnce++;
                }
                if (sendDataOnce != 0) {
                    is_HeartTimeNum = 0;

                    int cmdlen = 0;
                    // Three bytes per changed output. For example, if channel 1 and the Wi‑Fi LED
                    // changed, cmds is 6 bytes: 3, OBJ_road1, road1, 3, OBJ_wifiLed, wifiLed.
                    byte[] cmds = new byte[sendDataOnce * 3];

                    if (SZled1num % 2 == 1) {//灯类型，分组号，开关标志
                        cmds[0] = 3;
                        cmds[1] = DeviceObj.OBJ_road1;
                        cmds[2] = (byte) DeviceObj.road1;
                        cmdlen++;
                    }
                    if (SZled2num % 2 == 1) {//灯类型，分组号，开关标志
                        // cmdlen is the next free entry, so entries pack in a fixed order (road1,
                        // road2, road3, wifiLed) with no gaps.
                        cmds[cmdlen * 3 + 0] = 3;
                        cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_road2;
                        cmds[cmdlen * 3 + 2] = (byte) DeviceObj.road2;
                        cmdlen++;
                    }
                    if (SZled3num % 2 == 1) {//灯类型，分组号，开关标志
                        cmds[cmdlen * 3 + 0] = 3;
                        cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_road3;
                        cmds[cmdlen * 3 + 2] = (byte) DeviceObj.road3;
                        cmdlen++;
                    }
                    if (SZwifilednum % 2 == 1) {//灯类型，分组号，开关标志
                        cmds[cmdlen * 3 + 0] = 3;
                        cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_wifiLed;
                        cmds[cmdlen * 3 + 2] = (byte) DeviceObj.wifiLed;
                        cmdlen++;
                    }

                    //清标记
                    SZwifilednum = 0;
                    SZled3num = 0;
                    SZled2num = 0;
                    SZled1num = 0;
                    SZtimetick = 0;

                    cmdNum++;
                    Log.i(TAG, "发送数据-------次数-->" + cmdNum);

                    //控制
                    byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                    // ControlMore wraps the entries with the device serial, and sendCmdToMt7681
                    // sends the frame over TCP, or over UDP with a resend copy.
                    sendCmdToMt7681(byt);

                } else {
                    // Every tap cancelled out, so nothing is sent. Zeroing this counter delays the
                    // 50 s reconnect, and the tap counters are cleared on the next tick by the
                    // else branch below, since the press flag is now 0.
                    Tcp.recSocketTimeTick = 0;
                }
            }
        } else {
            // With no press pending, the counters are kept at zero so stray counts cannot leak
            // into the next batch.
            SZwifilednum = 0;
            SZled3num = 0;
            SZled2num = 0;
            SZled1num = 0;
            SZtimetick = 0;
        }
    }

    //返回到前面的界面
    @Override
    protected void onStart() {
        // Runs each time the screen comes back. It puts the handler back on both links, assumes
        // the LAN link is down and the server login lost, and sends a fresh login at once so the
        // tick loop can rebuild the state.
        super.onStart();
        Log.i(TAG, "onStart");
        Tcp.getTcp().tHandler = han;
        Udp.getUdp().tHandler = han;
        is_UdpOutLine = true;
        is_LoginServer = false;
        sendLoginCmd();
        is_LoginServerTimer = 0;
        Tcp.heartRecTimeTick = 0;
        Tcp.heartRecFlag = 0;
    }


    /**
     * Cancelling the timer stops any further ticks from reaching this screen, and the UDP receiver
     * started in onCreate is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
            Log.i(TAG, "timer.cancel()");
        }
        Udp.getUdp().StopUdpRec();
        // A link that still holds this screen's handler gets an idle one instead (not null: it
        // calls the handler from its threads unchecked), so it no longer keeps this screen.
        if (Tcp.getTcp().tHandler == han) Tcp.getTcp().tHandler = new Handler();
        if (Udp.getUdp().tHandler == han) Udp.getUdp().tHandler = new Handler();
    }
}
