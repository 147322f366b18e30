/*
 * Keeps one TCP link to a server and turns the bytes it receives into messages on tHandler.
 * startConnectWanServer stores the host and port and starts a thread that connects, reports
 * success, then reads chunks in a loop. Each chunk is copied and passed to tcpRecAnalysis, which
 * joins chunks into whole frames on worker threads. correctDataPro then checks each frame and
 * posts handler messages. sendDataToMTK7681 writes to the same socket, and stopTcp closes it,
 * after which tcpIsConnected returns false. tHandler must be assigned before connecting, because
 * the receive thread sends to it without checking for null.
 */
package com.spark.tcp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.java.HexToString;
import com.spark.udp.MT7681Data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class Tcp {
	public static final String TAG = "Tcp";

	/**
	 * Callers get the object only through getTcp.
	 */
	private Tcp() {
	}

	private static Tcp tTcp = null;
	public Handler tHandler;
	public static int recSocketTimeTick = 0;
	public static int heartTimeTick = 0;// 心跳计时
	public static int heartRecFlag = 0;// 心跳反馈标准，设备和客户端
	public static int heartRecTimeTick = 0; // 心跳反馈标准时间
	public static byte cmdId0 = 0;// 认证标识
	public static byte cmdId1 = 0;
	public static byte cmdId2 = 0;
	public static byte cmdId3 = 0;
	boolean is_RecData;
	public Socket mlSocket;
	public Socket mwSocket;
	public long pressKeyTime;

	private InputStream w_inputStream = null;
	private OutputStream w_outputStream = null;
	DataInputStream DataRx;
	public int fristRecDate;// 是否是蓝牙大数据第一帧
	Context mContext;

	/**
	 * Creates the one instance on the first call and returns that same object on every later call.
	 */
	public static Tcp getTcp() {

		if (tTcp == null) {
			tTcp = new Tcp();
			return tTcp;
		} else {

			return tTcp;
		}

	}

	public String recTcpDataString;
	public String recTcpDataByte;

	String connectIp;
	int connectPort;

	/**
	 * The thread reads connectIp and connectPort when it runs, so both are set before it starts.
	 */
	public void startConnectWanServer(String ip, int port) {
		this.connectPort = port;
		this.connectIp = ip;
		new ConnectWanServer().start();
	}

	/**
	 * 找到公网服务器线程
	 */

	public class ConnectWanServer extends Thread {
		Socket socket;

		public void run() {
			super.run();
			try {

				Log.i(TAG, "开始连接服务器:" + connectIp + ",port:" + connectPort);

				// The local socket lets this thread later tell whether mwSocket still refers to
				// its own connection, so an old thread that ends does not close a newer link.
				mwSocket = socket = new Socket(connectIp, connectPort);

				w_inputStream = mwSocket.getInputStream();
				w_outputStream = mwSocket.getOutputStream();
				int len = 0;
				is_RecData = true;
				// Each read returns at most 200 bytes, so a longer frame arrives in several chunks
				// that tcpRecAnalysis joins.
				byte[] rece = new byte[200];
				Log.i(TAG, "连接服务器成功:" + connectIp);
				tHandler.sendEmptyMessage(Define.ConnectServerOKReturn);
				while (true) {
					len = w_inputStream.read(rece);
					if (len > 0) {
						// The worker gets its own copy, as rece is overwritten by the next read.
						tcpRecAnalysis(Arrays.copyOf(rece, len), len);
						Tcp.recSocketTimeTick = 0;
					} else {
						// 连接已断开或读取失败，结束接收
						if (socket == mwSocket) {
							stopTcp();
						}
						return;
					}
				}

			} catch (IOException e) {
				// A failed connect or read ends this thread and closes this link, so tcpIsConnected
				// turns false; nothing here reconnects.
				e.printStackTrace();
				// When stopTcp itself closed the socket, mwSocket is already null here, so stopTcp
				// is not run a second time.
				if (socket == mwSocket) {
					stopTcp();
				}
			}
		}

	}

	// 一些临时变量
	byte[] recData = new byte[512];
	int recDataLen = 0;
	boolean is_FristRecData = true;

	/**
	 * Example: a first chunk of 200 bytes whose byte 22 is 250 is shorter than its frame, so it is
	 * stored and recDataLen becomes 200. A next chunk of 50 bytes is appended, making 250, which
	 * reaches the declared length, so the frame is handled and recDataLen returns to 0. A first
	 * chunk longer than its declared length matches neither branch and is dropped.
	 */
	public void tcpRecAnalysis(final byte rec[], final int length) {

		new Thread() {
			public void run() {
				// One chunk at a time, so that the chunks of a long frame are joined in recData
				// without another worker writing into it.
				synchronized (recData) {
					// Byte 22 holds the frame's declared length (0 to 255), so a chunk that starts a
					// frame and holds 22 bytes or fewer cannot be checked and is dropped.
					if ((recDataLen == 0 && length <= 22) || length > rec.length) {
						return;
					}
					if (recDataLen == 0 && length == (rec[22] & 0xFF)) {
						correctDataPro(rec, length);
					} else {
						//大包作处理
						if (recDataLen > 0 || length < (rec[22] & 0xFF)) {
							// Chunks that would run past the 512-byte buffer discard what was
							// gathered so far, and the new chunk starts a fresh frame.
							if (recDataLen < 0 || recDataLen + length > recData.length) {
								recDataLen = 0;
							}
							for (int i = 0; i < length; i++) {
								recData[recDataLen] = rec[i];
								recDataLen++;
							}
							// Once the chunks hold the length declared in the first one, the frame
							// is handled and the buffer starts over.
							if (recDataLen >= (recData[22] & 0xFF)) {
								correctDataPro(recData, recData[22] & 0xFF);
								recDataLen = 0;
							}
						}
					}
				}
			}
		}.start();

	}
    public 	void isFristRecData(){
    	is_FristRecData=true;
    }
	int is_lixian = 0;
	int currentSession = 0;
   String snBuf;
	/**
	 * A frame counts only when byte 3 is 1, the first and last bytes are the frame marker, and the
	 * serial in the frame matches Device.DeviceSn. Other frames are ignored.
	 */
	public void correctDataPro(byte[] rec,final int length){
		HexToString.HextoStrhex(rec, length);
	
		if (rec[3] == 1 && rec[0] == MT7681Data.ORDER_HEND_END && rec[length - 1] == MT7681Data.ORDER_HEND_END
				&& Device.checkReciveSN(rec, Device.DeviceSn)) {
			// Every accepted frame resets the heartbeat counter, including offline notices.
			heartTimeTick = 0;// 心跳重置
			if (rec[4] == 3) { // 设备离线er脱机
				Log.i(TAG, Device.DeviceSn + "设备离线Device");
				tHandler.sendEmptyMessage(Define.DeviceOutLine);
			} else {
				DeviceObj.is_OutLine = false;

				// A control acknowledgement only reports success and skips the dataPro update
				// below.
				if (rec[2] == MT7681Data.CMD_DEVICE_SET_ACK) { // 回应的指令包-控制帧;
					tHandler.sendEmptyMessage(Define.TCPControlOk);
					Log.i(TAG, Device.DeviceSn + "-------控制成功-------------->");
				} else {
					switch (rec[2]) {
					case MT7681Data.CMD_DEVICE_SET_ACK: // 快捷控制反馈数据
						tHandler.sendEmptyMessage(Define.UsedBackData);
						Log.i(TAG, "------------------控制反馈数据--------------会话---ID->"
								+ currentSession);
						break;
					case MT7681Data.CMD_DEVICE_QUERY_ACK: // 查询反馈数据
						Log.i(TAG, "------------------查询反馈数据--------------会话---ID->"
								+ currentSession);
						break;
					case MT7681Data.CMD_APP_LOGIN_ACK: // 登录反馈数据
						Log.i(TAG, Device.DeviceSn + "---------登录反馈数据-------------会话---ID->"
								+ currentSession);
						if (Device.dataPro(rec, length, 1)) {
							tHandler.sendEmptyMessage(Define.LoginServerOKReturn);
							Log.i(TAG, Device.DeviceSn + "-------登录------更新界面---");
						}
					
						// A login reply returns here, so it is not also parsed by the general
						// update below.
						return;
					case 0x13: // 点击设备反馈数据
						Log.i(TAG, "------------------点击设备-反馈数据-------------会话---ID->"
								+ currentSession);

						break;

					case MT7681Data.CMD_APP_HEARTBEAT_ACK: // 心跳反馈
						    // While heartRecFlag is 1, heartbeat replies end here without updating
						    // the device data.
						    if(heartRecFlag==1){
						    	Log.i(TAG, "-------心跳反馈数据------等会处理-------");
						    	return;
						    } else{
						
						Log.i(TAG, Device.getReciveSN(rec) + "-------心跳反馈数据--------------会话---ID->");
						    }

						break;

					default:
						break;
					}
				snBuf=Device.DeviceSn;
				// Query, click, heartbeat and unknown commands all reach this step, and the screen
				// update is sent only when dataPro returns true.
				if (Device.dataPro(rec, length,1)) {
				Log.i(TAG, Device.DeviceSn + "-------更新界面-------------会话---ID->"
						+ currentSession);
				tHandler.sendEmptyMessage(Define.UsedBackData);// 更新界面
				}
				}

			}
		}
	}
		
	/**
	 * TCP连接状态
	 * 
	 * @return
	 */
	public boolean tcpIsConnected() {
		if (mwSocket == null || mwSocket.isClosed()) {
			return false;
		} else {

			return true;
		}
	}

	/**
	 * 向公网服务器的设备发送报文数据
	 * 
	 * @param sendData
	 */
	public void sendDataToMTK7681(byte[] sendData) {
		// Data sent while disconnected is dropped without notice, and write failures are printed
		// and swallowed.
		if (mwSocket == null || mwSocket.isClosed()) {
			return;
		}
		try {
			HexToString.HextoStrhex(sendData, sendData.length);
			w_outputStream.write(sendData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭TCP
	 */
	public void stopTcp() {
		// Closing the socket makes the blocked read in the receive thread throw, which ends that
		// thread.
		try {
			is_RecData = false;

			if (w_inputStream != null) {
				w_inputStream.close();
				w_inputStream = null;
			}
			if (w_outputStream != null) {
				w_outputStream.close();
				w_outputStream = null;
			}
			if (mwSocket != null) {
				mwSocket.close();
				mwSocket = null;
			}
			Log.i(TAG, "断开TCP连接");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
