/*
 * Runs the control screen for one air purifier. It shows the device's readings and state, and it
 * sends power, mode, speed, timer and ion commands over a TCP server link, or over LAN UDP
 * broadcast once a DeviceOutLine message sets DeviceObj.is_OutLine. A Timer posts message 4660 to
 * the handler every 500 ms, and that tick drives all periodic work: TCP reconnects and heartbeats,
 * UDP login retries, heartbeats and resends, and the delayed sending of button presses. Button
 * handlers change the shared DeviceObj fields at once, redraw through updataUi, and leave the
 * actual command to checkSendCmd on a later tick. Network events arrive as handler messages from
 * the Tcp and Udp singletons, whose tHandler points at this screen.
 */
package com.spark.deviceairpurifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mediatek.elian.WiFi;
import com.spark.aqi.Aqi;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.device.DeviceValue;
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

public class AirpurifierControlMainActivity extends Activity {
    public static final String TAG = "AirpurifierControlMain";

    /**
     * Click targets; viewInit attaches controllistener to each, and its switch tells them apart by
     * view id.
     */
    private static int[] rl_Button_ID = { R.id.power, R.id.mode,
            R.id.speed, R.id.more, R.id.ion };
    /**
     * viewInit and updataUi address tv by position in this array: tv[6] holds the device name,
     * tv[7] is the status line (loading, offline or off text), and tv[8] and tv[9] hold
     * temperature and humidity. Reordering the ids changes which view each index updates.
     */
    private static int[] tv_ID = { R.id.newwindpm25, R.id.newwindaqi,
            R.id.modedis, R.id.speeddis, R.id.iondis, R.id.timerdis,
            R.id.airname, R.id.poweron,R.id.tempdis,R.id.humidis };

    /**
     * rl_tv[0] is the PM2.5 panel whose background updataUiPM25 sets by concentration band.
     */
    private static int[] rl_TV_ID = { R.id.pm25inside};


    private RelativeLayout[] rl_Button = new RelativeLayout[rl_Button_ID.length];
    private TextView[] tv = new TextView[tv_ID.length];

    private RelativeLayout[] rl_tv = new RelativeLayout[rl_TV_ID.length];
    private Button airclean_bt1, airclean_share;
    private TextView neiwang;

    Timer timer;

    DIYProgressDialog diyDialog;

    /**
     * While false, the tick tears down and restarts the TCP connection every 10 ticks (5 s). While
     * true, it sends TCP heartbeats instead.
     */
    boolean is_LoginServer = false;
    /**
     * Ticks counted toward the 10-tick TCP reconnect; reset on every login attempt and whenever
     * login is treated as done.
     */
    int is_LoginServerTimer = 0;

    int is_HeartTimeNum = 0;

    /**
     * Taken from the "share" extra. "YES" hides the share button in onCreate and blocks the share
     * action in listener.
     */
    String is_shareDevice = "NO";

    /**
     * Whether the LAN link is also down. It matters only while DeviceObj.is_OutLine is set. It
     * starts true, so in LAN mode presses only give an offline toast until some UDP reply clears
     * it.
     */
    boolean is_UdpOutLine = true;
    /**
     * Ticks since the last UDP login, heartbeat, resend or button press. Depending on state it is
     * compared against 6, 3 or 10.
     */
    int is_UdpHeartNumTick = 0;

    /**
     * Copy of the last LAN command kept for resends. A nonzero cmdBufLegth marks it as
     * unacknowledged. A command must fit in these 100 bytes.
     */
    byte cmdBuf[] = new byte[100];
    int cmdBufLegth;
    /**
     * Unanswered UDP heartbeats or resends in a row. Any UDP reply message resets it, and a count
     * above 2 marks the LAN link offline.
     */
    int cmdsendNum = 0;

    SharedPreferences pres;
    SharedPreferences.Editor editor;

    /**
     * Once true, the tick stops broadcasting UDP login packets and switches to UDP heartbeats and
     * command resends.
     */
    boolean is_UdpLoginSuccess = false;
    VoicePlay voicePlay;

    /**
     * A Handler built with no looper binds to the creating thread, here the main thread. The timer
     * thread and the network threads therefore touch the views and these fields only by posting
     * messages here.
     */
    @SuppressLint("HandlerLeak")
    Handler han = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Timer tick, every 500 ms. The tick counts below convert at two per second, so 6
                // ticks are 3 s and 30 ticks are 15 s.
                case 4660:

                    if( DeviceObj.is_OutLine ){
                        is_UdpHeartNumTick++;

                        if( is_UdpLoginSuccess == false ){
                            // Until UDP login is confirmed, the login packet is broadcast every 6
                            // ticks (3 s). The TCP reconnect countdown is also reset so it does
                            // not fire at the same moment.
                            if( is_UdpHeartNumTick >= 6){
                                is_UdpHeartNumTick = 0;
                                is_LoginServerTimer = 0;
                                byte[] byt = MT7681Data.Login(Device.DeviceSn);
                                Log.i(TAG, "---------发送udp登录命令--------");
                                Udp.getUdp().sendUdpData("",byt, "Byte",WiFi.broadCastIP,DataCache.LanPort);
                            }
                        }else{
                            // A nonzero cmdBufLegth means the last LAN control command has had no
                            // reply yet, so it is resent every 1.5 s until a reply clears it; after
                            // three resends with no reply the device is shown as offline and the
                            // command is dropped.
                            if( cmdBufLegth != 0){
                                if( is_UdpHeartNumTick >= 3){
                                    is_UdpHeartNumTick = 0;
                                    Udp.udpHeartRecFlag = 0;
                                    UdpSendBufData();
                                    cmdsendNum++;
                                    if( cmdsendNum > 2){
                                        cmdsendNum = 0;
                                        cmdBufLegth = 0;
                                        is_UdpOutLine = true;
                                        updataUi();
                                    }
                                }
                            }else{
                                // With nothing pending, a UDP heartbeat goes out every 10 ticks (5
                                // s). The first heartbeat raises cmdsendNum to 1, the second to 2
                                // and the third to 3. If no UDPUsedBackData has reset it in
                                // between, the third heartbeat (after about 15 s) marks the device
                                // offline.
                                if( is_UdpHeartNumTick >= 10){
                                    is_UdpHeartNumTick = 0;
                                    Udp.udpHeartRecFlag = 0;
                                    sendHeartCmd(1);
                                    cmdsendNum++;
                                    if( cmdsendNum > 2){
                                        cmdsendNum = 0;
                                        cmdBufLegth = 0;
                                        is_UdpOutLine = true;
                                        updataUi();
                                    }
                                }
                            }
                        }
                    }

                    // Not logged in: after 10 ticks (5 s) with no login reply, the TCP connection
                    // is stopped and opened again.
                    if( is_LoginServer == false ){
                        is_LoginServerTimer++;
                        if( is_LoginServerTimer >= 10){
                            Log.i(TAG, "重新链接-------------");
                            is_LoginServerTimer = 0;
                            Tcp.getTcp().stopTcp();
                            Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
                        }

                    }else{
                        is_LoginServerTimer = 0;
                        Tcp.heartTimeTick++;
                        // Logged in: a TCP heartbeat is sent every 30 ticks (15 s). Every control
                        // press zeroes Tcp.heartTimeTick, which pushes the next heartbeat back by
                        // the full 15 s.
                        if( Tcp.heartTimeTick >= 30 ){
                            Tcp.heartTimeTick = 0;
                            sendHeartCmd(0);
                        }
                    }

                    // Runs every tick, so a queued button press is sent at most one tick after its
                    // delay runs out.
                    checkSendCmd();
                    // This counter is raised on every tick whether or not login succeeded. When it
                    // passes 100 (on the 101st tick, about 50 s), the TCP link is restarted.
                    Tcp.recSocketTimeTick++;
                    if( Tcp.recSocketTimeTick > 100 ){
                        Tcp.recSocketTimeTick = 0;
                        Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
                        is_LoginServerTimer = 0;
                        Tcp.getTcp().stopTcp();
                        Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
                    }
                    break;
                case Define.UDPUsedBackData:
                    // Any UDP data back shows the LAN link is alive. The offline flag and the
                    // failure count are both cleared.
                    is_UdpOutLine = false;
                    updataUi();
                    cmdsendNum = 0;
                    break;
                case Define.UDPControlOk:	//收到设备UDP回复
                    // The device acknowledged the LAN command. Clearing the length stops the tick
                    // from resending cmdBuf.
                    cmdBufLegth = 0;
                    if( SysValue.is_ControlBack.equals("true")){
                        Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
                    }
                    cmdsendNum = 0;
                    break;
                case Define.TCPControlOk:
                    if( SysValue.is_ControlBack.equals("true")){
                        Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Define.ConnectServerOKReturn: //发送登录命令-tcp、UDP
                    // TCP connected: log in over both TCP and UDP.
                    sendLoginCmd();
                    break;
                case Define.UsedBackData : //tcp登录服务器成功
                    updataUi();
                    // Received device data also counts as a TCP login, so the reconnect loop
                    // stops.
                    is_LoginServer = true;
                    break;
                case Define.LoginServerOKReturn :
                    is_LoginServer = true;
                    Tcp.heartTimeTick = 0;
                    updataUi();
                    // The progress dialog opened in onCreate closes at the first TCP or UDP login
                    // success, or on DeviceOutLine.
                    diyDialog.stopDIYProgressDialog();
                    break;
                // Posted by controllistener when a press arrives while both the server and the LAN
                // links are down.
                case 801:
                    Toast.makeText(getApplicationContext(), "设备离线", Toast.LENGTH_SHORT).show();
                    break;
                case Define.DeviceOutLine: // tcp登录服务器断开后-需要处理的事情
                    tv[7].setText("离线");
                    Log.i(TAG, "离线啦");
                    // Switches to LAN mode: from now on sendCmdToMt7681 buffers commands and
                    // broadcasts them over UDP. Setting is_LoginServer stops the 5 s reconnect
                    // loop, while the 15 s TCP heartbeat and the 100-tick restart keep running.
                    DeviceObj.is_OutLine = true;
                    is_LoginServer = true;
                    updataUi();
                    diyDialog.stopDIYProgressDialog();
                    break;
                case Define.UDPLoginServerOKReturn:
                    Tcp.heartTimeTick = 0;
                    is_UdpOutLine = false;
                    updataUi();
                    cmdsendNum = 0;
                    // UDP login confirmed: the tick moves from login retries to heartbeats and
                    // resends.
                    is_UdpLoginSuccess = true;
                    diyDialog.stopDIYProgressDialog();
                    break;

                default:
                    break;
            }
        }

    };



    /**
     * dat 0 sends the heartbeat over TCP; any other value broadcasts it over UDP. The packet is
     * stored in the shared byt field.
     */
    private void sendHeartCmd(int dat) {
        byt = MT7681Data.HeardBeat(Device.DeviceSn);
        if( dat == 0 ){
            Log.i(TAG, "---------TCP发送心跳命令--------");
            Tcp.getTcp().sendDataToMTK7681(byt);
        }else{
            Log.i(TAG, "---------UDP发送心跳命令--------");
            Udp.getUdp().sendUdpData("",byt, "Byte",WiFi.broadCastIP,DataCache.LanPort);
        }
    }

    /**
     * Copies only the first cmdBufLegth bytes, so the datagram has the command's own length rather
     * than all 100 bytes of cmdBuf.
     */
    private void UdpSendBufData() {
        Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
        byte[] cmdb = new byte[cmdBufLegth];
        for (int i = 0; i < cmdBufLegth; i++) {
            cmdb[i] = cmdBuf[i];
        }
        Udp.getUdp().sendUdpData("",cmdb, "Byte",WiFi.broadCastIP,DataCache.LanPort);
    }

    /**
     * One login packet goes out over TCP and as a UDP broadcast. Zeroing the reconnect counter
     * puts the next forced reconnect a full 10 ticks away.
     */
    private void sendLoginCmd() {
        Log.i(TAG, "---------发送tcp登录命令--------");
        is_LoginServerTimer = 0;
        byte[] byt = MT7681Data.Login(Device.DeviceSn);
        Tcp.getTcp().sendDataToMTK7681(byt);

        Log.i(TAG, "---------发送udp登录命令--------");
        Udp.getUdp().sendUdpData("",byt, "Byte",WiFi.broadCastIP,DataCache.LanPort);
    }

    /**
     * In LAN mode the packet is copied into cmdBuf so the tick can resend it until UDPControlOk
     * arrives. Zeroing is_UdpHeartNumTick places the first resend 3 ticks (1.5 s) later. dat must
     * not be longer than 100 bytes. Over TCP the packet is sent once, with no buffering or resend.
     */
    private void sendCmdToMt7681(byte[] dat) {
        if( DeviceObj.is_OutLine ){
            cmdBufLegth = dat.length;
            for( int i = 0;i < cmdBufLegth;i++){
                cmdBuf[i] = dat[i];
            }
            is_UdpHeartNumTick = 0;
            Log.i(TAG, "---------UDP发送控制命令--------");
            Udp.getUdp().sendUdpData("",dat, "Byte",WiFi.broadCastIP,DataCache.LanPort);
        }else{
            Log.i(TAG, "---------TCP发送控制命令--------");
            Tcp.getTcp().sendDataToMTK7681(dat);
        }
    }
    /**
     * Last packet built, shared by sendHeartCmd and checkSendCmd.
     */
    byte[] byt;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airpurifiercontrolmain);

        // Serial and name go into static Device fields, which MT7681Data packet builders are
        // called with throughout this screen.
        Intent obj = this.getIntent();
        is_shareDevice = obj.getStringExtra("share"); //判断是否是分享设备
        Device.DeviceSn = obj.getStringExtra("id");
        Device.DevicePname = obj.getStringExtra("name");
        Log.i(TAG,"Device.DeviceSn:"+Device.DeviceSn+"----------Device.DevicePname:"+Device.DevicePname);

        // Starts in server (TCP) mode until a DeviceOutLine message says otherwise.
        DeviceObj.is_OutLine = false;

        viewInit();

        tv[6].setText(Device.DevicePname);//设置空气净化器名字

        //启动TCP 监听
        Tcp.getTcp().tHandler = han;
        Tcp.getTcp().fristRecDate = 1;

        // UDP replies reach the handler only after onStart also points Udp's tHandler here.
        Udp.getUdp().StartUdpRec();

        // The TimerTask runs on the Timer's own thread, so it only posts 4660 and does no work
        // itself. The first tick comes after 500 ms, then one every 500 ms until onDestroy cancels
        // the timer.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    han.sendEmptyMessage(4660);
                }
            }, 500, 500);
        }

        // Stays up until a login success or DeviceOutLine message stops it.
        diyDialog = new DIYProgressDialog(this, han);
        diyDialog.startDIYProgressDialog();
        diyDialog.setMessage("正在获取数据");

        // A device opened as shared cannot be shared on from here.
        if( is_shareDevice.equals("YES") ){
            airclean_share.setVisibility(View.GONE);
        }

        //语音初始化加载
        voicePlay = new VoicePlay(this);
        getSysSet();
    }

    //读取设置的参数
    private void getSysSet() {
        // Keys carry a trailing colon. A missing key returns the default "NO", which has 2
        // characters and is under 3, so it always gives way to the matching SysValue.is_Back
        // value. A stored "true" or "false" (4 or 5 characters) is kept. The rest of the screen
        // tests these values only with equals("true").
        pres = this.getSharedPreferences( "spark", this.MODE_PRIVATE );
        editor = pres.edit();
        SysValue.is_HaveVoice = pres.getString("SysValue.is_HaveVoice:", "NO");
        SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:", "NO");
        SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:", "NO");
        SysValue.is_ControlBack = pres.getString("SysValue.is_ControlBack:", "NO");

        if( SysValue.is_HaveVoice.length() < 3 ){
            SysValue.is_HaveVoice = SysValue.is_BackHaveVoice;
        }
        if( SysValue.is_HaveVibrate.length() < 3 ){
            SysValue.is_HaveVibrate = SysValue.is_BackHaveVibrate;
        }

        if( SysValue.is_LangChinese.length() < 3 ){
            SysValue.is_LangChinese = SysValue.is_BackLangChinese;
        }
        if( SysValue.is_ControlBack.length() < 3 ){
            SysValue.is_ControlBack = SysValue.is_BackControlBack;
        }

        Log.i(TAG, "SysValue.is_HaveVoice:"+SysValue.is_HaveVoice);
        Log.i(TAG, "SysValue.is_HaveVibrate:"+SysValue.is_HaveVibrate);
        Log.i(TAG, "SysValue.is_LangChinese:"+SysValue.is_LangChinese);
        Log.i(TAG, "SysValue.is_ControlBack:"+SysValue.is_ControlBack);
    }

    // 初始化
    private void viewInit() {
        // Attaches one shared listener to all five controls; controllistener's switch on the view
        // id tells them apart.
        for (int i = 0; i < rl_Button_ID.length; i++) {
            rl_Button[i] = (RelativeLayout) findViewById(rl_Button_ID[i]);

            rl_Button[i].setOnClickListener(controllistener);
        }

        for (int i = 0; i < tv_ID.length; i++) {
            tv[i] = (TextView) findViewById(tv_ID[i]);
        }

        for(int i=0; i<rl_TV_ID.length; i++){
            rl_tv[i] = (RelativeLayout)findViewById(rl_TV_ID[i]);
        }

        neiwang = (TextView)findViewById(R.id.neiwang);

        airclean_bt1 = (Button) findViewById(R.id.airclean_bt1);
        airclean_bt1.setOnClickListener(listener);
        airclean_share = (Button) findViewById(R.id.airclean_share);
        airclean_share.setOnClickListener(listener);

        // Until the first updataUi, only the status line shows, with loading text; the detail
        // lines and the LAN label stay hidden.
        tv[7].setVisibility(View.VISIBLE);
        tv[7].setText("正在获取数据...");
        tv[2].setVisibility(View.GONE);
        tv[3].setVisibility(View.GONE);
        tv[4].setVisibility(View.GONE);
        tv[5].setVisibility(View.GONE);

        tv[8].setVisibility(View.GONE);
        tv[9].setVisibility(View.GONE);
        neiwang.setVisibility(View.GONE);
    }

    /**
     * Press counters for delayed sending: each control press raises its own counter and SZallNum,
     * sets SZpressFlag and zeroes SZtimetick.
     */
    private int SZpowernum = 0;
    private int SZmodenum = 0;
    private int SZspeednum = 0;
    private int SZtimerNum = 0;
    private int SZallNum = 0;
    private int SZionnum = 0;
    private int SZtimetick = 0;
    private int SZpressFlag = 0;

    //按键按下被检测-分量发送命令
    private void checkSendCmd() {
        // Sends only once two ticks pass with no new press, which is 0.5 to 1 s after the last
        // press, so a burst of taps becomes one command. It chooses between a single setting,
        // power-off alone, or a full frame. Every path that sends also clears all counters.
        if (SZpressFlag == 1) {
            SZtimetick++;
            if (SZtimetick >= 2) {
                SZpressFlag = 0;
                byte[] cmds;
                // Exactly one press in the burst: only that control's three-byte entry is sent.
                // Example: one mode tap gives SZallNum 1 and SZmodenum 1, so the entry is [3,
                // OBJ_auto_mode, mode].
                if (SZallNum == 1) {
                    cmds = new byte[3];
                    if (SZpowernum == 1) {
                        cmds[0] = 3;
                        cmds[1] = DeviceObj.OBJ_state;
                        cmds[2] = (byte) (DeviceObj.state);
                        SZpowernum = 0;
                        SZmodenum = 0;
                        SZspeednum = 0;
                        SZtimerNum = 0;
                        SZionnum = 0;
                        SZallNum = 0;
                        SZtimetick = 0;
                        byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                        sendCmdToMt7681(byt);
                        return;
                    } else if (SZmodenum == 1) {
                        cmds[0] = 3;
                        cmds[1] = DeviceObj.OBJ_auto_mode;
                        cmds[2] = (byte) (DeviceObj.mode);
                        SZpowernum = 0;
                        SZmodenum = 0;
                        SZspeednum = 0;
                        SZtimerNum = 0;
                        SZionnum = 0;
                        SZallNum = 0;
                        SZtimetick = 0;
                        byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                        sendCmdToMt7681(byt);
                        return;
                    } else if (SZspeednum == 1) {
                        cmds[0] = 3;
                        cmds[1] = DeviceObj.OBJ_speed;
                        cmds[2] = (byte) (DeviceObj.speed);
                        SZpowernum = 0;
                        SZmodenum = 0;
                        SZspeednum = 0;
                        SZtimerNum = 0;
                        SZionnum = 0;
                        SZallNum = 0;
                        SZtimetick = 0;
                        byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                        sendCmdToMt7681(byt);
                        return;
                    } else if (SZtimerNum == 1) {
                        cmds[0] = 3;
                        cmds[1] = DeviceObj.OBJ_timer;
                        cmds[2] = (byte) (DeviceObj.timer);
                        SZpowernum = 0;
                        SZmodenum = 0;
                        SZspeednum = 0;
                        SZtimerNum = 0;
                        SZionnum = 0;
                        SZallNum = 0;
                        SZtimetick = 0;
                        byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                        sendCmdToMt7681(byt);
                        return;
                    } else if (SZionnum == 1) {
                        cmds[0] = 3;
                        cmds[1] = 5;
                        cmds[2] = (byte) (DeviceObj.ionUv);
                        SZpowernum = 0;
                        SZmodenum = 0;
                        SZspeednum = 0;
                        SZtimerNum = 0;
                        SZionnum = 0;
                        SZallNum = 0;
                        SZtimetick = 0;
                        byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                        sendCmdToMt7681(byt);
                        return;
                    }
                }

                // Several presses that include power and end with the device off: only the state
                // entry is sent, not the other settings.
                if (SZpowernum >= 1 && DeviceObj.state == DeviceObj.STATE_CLOSE) {
                    cmds = new byte[3];
                    cmds[0] = 3;
                    cmds[1] = DeviceObj.OBJ_state;
                    cmds[2] = (byte) (DeviceObj.state);
                    SZpowernum = 0;
                    SZmodenum = 0;
                    SZspeednum = 0;
                    SZtimerNum = 0;
                    SZionnum = 0;
                    SZallNum = 0;
                    SZtimetick = 0;
                    byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                    sendCmdToMt7681(byt);
                } else {
                    // Otherwise all five settings go in one 15-byte frame of five triples: a
                    // leading 3, an object id and a value, with id 5 for ion. Example: two speed
                    // taps give SZallNum 2, so the full frame is sent. Values come from DeviceObj
                    // as updataUi left them, so in sleep mode a speed of 0 is sent.
                    cmds = new byte[15];
                    cmds[0] = 3;
                    cmds[1] = DeviceObj.OBJ_state;
                    cmds[2] = (byte) (DeviceObj.state);
                    cmds[3] = 3;
                    cmds[4] = DeviceObj.OBJ_auto_mode;
                    cmds[5] = (byte) (DeviceObj.mode);
                    cmds[6] = 3;
                    cmds[7] = DeviceObj.OBJ_speed;
                    cmds[8] = (byte) (DeviceObj.speed);
                    cmds[9] = 3;
                    cmds[10] = DeviceObj.OBJ_timer;
                    cmds[11] = (byte) (DeviceObj.timer);
                    cmds[12] = 3;
                    cmds[13] = 5;
                    cmds[14] = (byte) (DeviceObj.ionUv);
                    SZpowernum = 0;
                    SZmodenum = 0;
                    SZspeednum = 0;
                    SZtimerNum = 0;
                    SZionnum = 0;
                    SZallNum = 0;
                    SZtimetick = 0;
                    byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
                    sendCmdToMt7681(byt);
                }
            }
        } else {
            // With no press pending, the counters are kept at zero so a later burst starts fresh.
            SZpowernum = 0;
            SZmodenum = 0;
            SZspeednum = 0;
            SZtimerNum = 0;
            SZionnum = 0;
            SZallNum = 0;
            SZtimetick = 0;
        }
    }


    private View.OnClickListener controllistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Any press restarts the UDP tick count, which delays the next UDP heartbeat or
            // resend.
            is_UdpHeartNumTick = 0;
            Udp.udpHeartRecFlag = 1;

            // In LAN mode with the LAN link also down, the press only produces the offline toast;
            // nothing is changed or queued.
            if( DeviceObj.is_OutLine ){
                if( is_UdpOutLine){
                    han.sendEmptyMessage(801);
                    return;
                }
            }
            switch (id) {

                // DeviceObj is changed at once and the screen redrawn, so the new state shows
                // before the device replies. The command itself waits for checkSendCmd.
                case R.id.power:        //电源开/关
                    SZpressFlag = 1;
                    SZtimetick = 0;
                    SZpowernum++;
                    SZallNum++;
                    Tcp.heartTimeTick = 0;
                    if( SysValue.is_HaveVibrate.equals("true")){
                        VibratorUtil.Vibrate(AirpurifierControlMainActivity.this, 100);
                    }
                    // Turning on resets the device to manual mode, timer 0, ion and UV off, and
                    // speed two.
                    if ( DeviceObj.state == DeviceObj.STATE_CLOSE ) {//关机-开机
                        DeviceObj.state = DeviceObj.STATE_OPEN;
                        DeviceObj.mode = DeviceObj.MODE_HANDLE;
                        DeviceObj.timer = DeviceObj.TIMER_0;
                        DeviceObj.ionUv = DeviceObj.ionOffUvOff;
                        DeviceObj.speed = DeviceObj.SPEED_TWO;
                        DeviceValue.objValue = 2;
                    }else{//开机-关机
                        DeviceObj.state = DeviceObj.STATE_CLOSE;
                        DeviceValue.objValue = 1;
                    }
                    updataUi();
                    if( SysValue.is_HaveVoice.equals("true")){
                        voicePlay.play();
                    }
                    break;
                case R.id.mode:        //睡眠/手动/自动
                    if( DeviceObj.state == DeviceObj.STATE_CLOSE ){
                        return;
                    }else{
                        SZpressFlag = 1;
                        SZtimetick = 0;
                        SZmodenum++;
                        SZallNum++;
                        Tcp.heartTimeTick = 0;
                        if( SysValue.is_HaveVibrate.equals("true")){
                            VibratorUtil.Vibrate(AirpurifierControlMainActivity.this, 100);
                        }
                        // Mode steps up by one; values above 2 wrap to MODE_SLEEP.
                        DeviceObj.mode++;
                        if(DeviceObj.mode > 2){
                            DeviceObj.mode = DeviceObj.MODE_SLEEP;
                        }

                        switch (DeviceObj.mode) {
                            case DeviceObj.MODE_SLEEP:
                                DeviceObj.speed = DeviceObj.SPEED_ONE;
                                break;
                            // Auto speed uses three bands here, but updataUi runs right after with
                            // four bands and has the final say. Example: pm25 170 gives THREE here
                            // and FOUR after updataUi. A negative pm25 matches no band here, but
                            // updataUi then sets SPEED_ONE.
                            case DeviceObj.MODE_AUTO:
                                if( DeviceObj.pm25 >= 0 && DeviceObj.pm25 < 50 ){
                                    DeviceObj.speed = DeviceObj.SPEED_ONE;
                                }
                                if( DeviceObj.pm25 >= 50 && DeviceObj.pm25 < 100 ){
                                    DeviceObj.speed = DeviceObj.SPEED_TWO;
                                }
                                if( DeviceObj.pm25 >= 100){
                                    DeviceObj.speed = DeviceObj.SPEED_THREE;
                                }
                                break;
                        }
                        updataUi();
                        if( SysValue.is_HaveVoice.equals("true")){
                            voicePlay.play();
                        }
                    }
                    break;
                case R.id.speed:        //加速
                    if( DeviceObj.state == DeviceObj.STATE_CLOSE ){
                        return;
                    }else{
                        Tcp.heartTimeTick = 0;
                        SZpressFlag = 1;
                        SZtimetick = 0;
                        SZspeednum++;
                        SZallNum++;
                        if( SysValue.is_HaveVibrate.equals("true")){
                            VibratorUtil.Vibrate(AirpurifierControlMainActivity.this, 100);
                        }
                        // A speed press always forces manual mode; speeds above 4 wrap to
                        // SPEED_ONE.
                        DeviceObj.mode = DeviceObj.MODE_HANDLE;
                        DeviceObj.speed++;
                        if (DeviceObj.speed > 4) {
                            DeviceObj.speed = DeviceObj.SPEED_ONE;
                        }
                        updataUi();
                        if( SysValue.is_HaveVoice.equals("true")){
                            voicePlay.play();
                        }
                    }
                    break;
                case R.id.more:         //定时
                    if( DeviceObj.state == DeviceObj.STATE_CLOSE ){
                        return;
                    }else{
                        Tcp.heartTimeTick = 0;
                        SZpressFlag = 1;
                        SZtimetick = 0;
                        SZtimerNum++;
                        SZallNum++;
                        // In sleep mode the press is already counted above, so checkSendCmd still
                        // sends the timer entry, but the timer value is unchanged and the screen
                        // is not redrawn.
                        if( DeviceObj.state == DeviceObj.STATE_CLOSE || DeviceObj.mode == DeviceObj.MODE_SLEEP){
                            return;
                        }
                        if( SysValue.is_HaveVibrate.equals("true")){
                            VibratorUtil.Vibrate(AirpurifierControlMainActivity.this, 100);
                        }
                        timerUpdata();
                        updataUi();
                        if( SysValue.is_HaveVoice.equals("true")){
                            voicePlay.play();
                        }
                    }
                    break;
                case R.id.ion:
                    if( DeviceObj.state == DeviceObj.STATE_CLOSE ){
                        return;
                    }else{
                        Tcp.heartTimeTick = 0;
                        SZpressFlag = 1;
                        SZtimetick = 0;
                        SZionnum++;
                        SZallNum++;

                        if( DeviceObj.state == DeviceObj.STATE_CLOSE ){
                            return;
                        }
                        // Toggles only the ion part. Any value other than ionOffUvOff, including
                        // ionOffUvOn, becomes ionOffUvOff.
                        if( DeviceObj.ionUv == DeviceObj.ionOffUvOff ){
                            DeviceObj.ionUv = DeviceObj.ionOnUvOff;
                        }else{
                            DeviceObj.ionUv = DeviceObj.ionOffUvOff;
                        }
                        if( SysValue.is_HaveVibrate.equals("true")){
                            VibratorUtil.Vibrate(AirpurifierControlMainActivity.this, 100);
                        }
                        updataUi();
                        if( SysValue.is_HaveVoice.equals("true")){
                            voicePlay.play();
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    //循环切换定时时长
    private void timerUpdata() {
        // Cycles TIMER_0 → 2 → 4 → 6 → 8 → TIMER_0; any other value is left as it is.
        switch (DeviceObj.timer) {
            case DeviceObj.TIMER_0:
                DeviceObj.timer = DeviceObj.TIMER_2;
                break;
            case DeviceObj.TIMER_2:
                DeviceObj.timer = DeviceObj.TIMER_4;
                break;
            case DeviceObj.TIMER_4:
                DeviceObj.timer = DeviceObj.TIMER_6;
                break;
            case DeviceObj.TIMER_6:
                DeviceObj.timer = DeviceObj.TIMER_8;
                break;
            case DeviceObj.TIMER_8:
                DeviceObj.timer = DeviceObj.TIMER_0;
                break;

            default:
                break;
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            String st = "";
            Intent obj;
            switch (btn.getId()) {

                case R.id.airclean_bt1:
                    // Leaving the screen also clears Device.changeToDeviceControl, as the back key
                    // does in onKeyDown.
                    finish();
                    Device.changeToDeviceControl = 0;
                    break;
                case R.id.airclean_share:
                    // The handler has no case for 18, so this does nothing. The button is already
                    // hidden for shared devices.
                    if( is_shareDevice.equals("YES") ){
                        han.sendEmptyMessage(18);
                    }else{
                        // The share string is encoded from the saved phone, password and device
                        // serial and handed to the next screen as the "share" extra.
                        st = EnCoded.enCodedData(Device.savephone,Device.savepwd,Device.DeviceSn);
                        obj = new Intent(AirpurifierControlMainActivity.this, DeviceMoreActivity.class);
                        obj.putExtra("share", st); //分享
                        startActivity(obj);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    //更新每个界面
    public void updataUi() {
        // With both the server and the LAN links down, every reading is blanked and only "offline"
        // shows.
        if( DeviceObj.is_OutLine ){
            if( is_UdpOutLine ){
                tv[7].setVisibility(View.VISIBLE);
                tv[7].setText("离线");
                tv[2].setVisibility(View.GONE);
                tv[3].setVisibility(View.GONE);
                tv[4].setVisibility(View.GONE);
                tv[5].setVisibility(View.GONE);

                tv[0].setText("0");
                tv[1].setText("AQI:0");
                tv[8].setVisibility(View.GONE);
                tv[9].setVisibility(View.GONE);
                neiwang.setVisibility(View.GONE);
                // pm25 is zeroed so the PM2.5 panel turns green.
                DeviceObj.pm25 = 0;
                updataUiPM25();
                return;
            }
        }

        // The neiwang label marks that the device is being reached over the LAN.
        if( DeviceObj.is_OutLine ){
            neiwang.setVisibility(View.VISIBLE);
        }else{
            neiwang.setVisibility(View.GONE);
        }
        tv[8].setVisibility(View.VISIBLE);
        tv[9].setVisibility(View.VISIBLE);

        tv[8].setText("温度:"+DeviceObj.temperature+""+"°C");
        tv[9].setText("湿度:"+DeviceObj.humi+""+"%");

        tv[0].setText(String.valueOf(DeviceObj.pm25));
        // The AQI is derived from the PM2.5 value through Aqi, not read from the device.
        int aq = Aqi.getAqiFromPM25(DeviceObj.pm25);
        tv[1].setText("AQI:"+aq);

        // When powered off, the mode, speed, timer and ion lines are hidden and the status line
        // shows "off".
        if( DeviceObj.state == DeviceObj.STATE_CLOSE ){
            tv[2].setVisibility(View.GONE);
            tv[3].setVisibility(View.GONE);
            tv[4].setVisibility(View.GONE);
            tv[5].setVisibility(View.GONE);
            tv[7].setVisibility(View.VISIBLE);
            tv[7].setText("关机");
            updataUiPM25();
            return;
        }else{
            tv[2].setVisibility(View.VISIBLE);
            tv[3].setVisibility(View.VISIBLE);
            tv[4].setVisibility(View.VISIBLE);
            tv[5].setVisibility(View.VISIBLE);
            tv[7].setVisibility(View.GONE);
        }

        // Ion shows as off whenever its ion part is off, whatever the UV part is.
        if( DeviceObj.ionUv == DeviceObj.ionOffUvOff || DeviceObj.ionUv == DeviceObj.ionOffUvOn ){
            tv[5].setText("负离子:关");
        }else{
            tv[5].setText("负离子:开");
        }

        tv[4].setText("定时:" + DeviceObj.timer + "H");

        switch (DeviceObj.mode) {
            case DeviceObj.MODE_SLEEP:
                tv[2].setText("模式:睡眠");
                // Sleep mode writes speed 0 back into DeviceObj, which shows as the sleep speed
                // and is the value checkSendCmd later sends.
                DeviceObj.speed = 0;
                break;
            case DeviceObj.MODE_HANDLE:
                tv[2].setText("模式:手动");
                break;
            case DeviceObj.MODE_AUTO:
                tv[2].setText("模式:自动");
                // Auto mode derives speed from four PM2.5 bands: under 50, 50–99, 100–149, and 150
                // and up. Example: pm25 120 gives SPEED_THREE.
                if( DeviceObj.pm25 < 50 ){
                    DeviceObj.speed = DeviceObj.SPEED_ONE;
                }
                if( DeviceObj.pm25 >= 50 && DeviceObj.pm25 < 100 ){
                    DeviceObj.speed = DeviceObj.SPEED_TWO;
                }
                if( DeviceObj.pm25 >= 100 && DeviceObj.pm25 < 150 ){
                    DeviceObj.speed = DeviceObj.SPEED_THREE;
                }
                if( DeviceObj.pm25 >= 150 ){
                    DeviceObj.speed = DeviceObj.SPEED_FOUR;
                }
                break;
            default:
                break;
        }
        switch (DeviceObj.speed) {
            case 0:
                tv[3].setText("风速:睡眠");
                break;
            case DeviceObj.SPEED_ONE:
                tv[3].setText("风速:1档");
                break;
            case DeviceObj.SPEED_TWO:
                tv[3].setText("风速:2档");
                break;
            case DeviceObj.SPEED_THREE:
                tv[3].setText("风速:3档");
                break;
            case DeviceObj.SPEED_FOUR:
                tv[3].setText("风速:4档");
                break;
            default:
                break;
        }
        updataUiPM25();
    }

    //根据PM2.5显示对应背景色
    public void updataUiPM25(){
        // Bands: under 50 green (negative values too), 50–99 yellow, 100 and up red. Example: pm25
        // 75 gives yellow.
        if( DeviceObj.pm25 < 50 ){
            rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_green);
        }
        if( DeviceObj.pm25 >= 50 && DeviceObj.pm25 < 100 ){
            rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_yellow);
        }
        if( DeviceObj.pm25 >= 100 ){
            rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_red);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Cancelling the timer stops the 4660 ticks, and with them all reconnects, heartbeats and
        // resends from this screen.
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

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Each time the screen becomes visible, both singletons are pointed at this handler and
        // login restarts on both links. Clearing is_LoginServer re-arms the 5 s reconnect loop
        // until a login reply arrives.
        Udp.getUdp().tHandler = han;
        is_LoginServer = false;
        Tcp.getTcp().tHandler = han;
        sendLoginCmd();
        is_LoginServerTimer = 0;
    }

    @Override     //返回键按下
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key clears Device.changeToDeviceControl, then default handling closes the
        // screen.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            Device.changeToDeviceControl = 0;
            Log.i(TAG, "点击了返回->");
        }
        return super.onKeyDown(keyCode, event);
    }
}
