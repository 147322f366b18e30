/*
 * Singleton that runs the app's UDP traffic over the socket in `DataCache`. A background thread
 * receives datagrams, keeps only well-formed device frames, checks their SN and dispatches them by
 * command byte to `tHandler`. `sendUdpData` sends each frame from its own short-lived thread.
 * `getUdp` must come first because it opens the socket, and `tHandler` must be set before frames
 * arrive.
 */
package com.spark.udp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mediatek.elian.WiFi;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.java.HexToString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class Udp {

	public static final String TAG = "udp";
	public static Udp tUdp;
	/**
	 * When set to 1, heartbeat acks are logged and dropped before `Device.dataPro` sees them.
	 */
	public static int udpHeartRecFlag = 0;
	
	Context mContext;
	
	/**
	 * Checked only at the top of each receive pass, so a thread blocked in `receive` notices a
	 * change only after its next datagram.
	 */
	public boolean threadEnable = true;

	public String udpRecData = "";
	
	/**
	 * 接收数据后通知界面的Handler
	 */
	public Handler tHandler; 
	
	private byte[] inBuff;//udp缓存
	
	private Udp(){}
	
	/**
	 * The first call also opens the socket on `LanPort`; later calls return the same instance.
	 */
	public static Udp getUdp(){
		if (tUdp == null) {
			tUdp = new Udp();
			//建立UDPsocket
			DataCache.initUDPSocke();
		}
		return tUdp;
	}
	/**
	 * 开启UDP接收线程
	 */	
	public void StartUdpRec(){
		
		threadEnable = true ;
		//上一个界面的接收线程还阻塞在receive里，继续用它，不再开第二个（两个线程共用inBuff会丢包）
		if(recUdp == null || !recUdp.isAlive()){
			recUdp = new RecUdp();
			recUdp.start();
		}
	}
	private RecUdp recUdp;	
	/**
	 * UDP接收线程
	 */
	public class RecUdp extends Thread{

		@Override
		public void run() {
			super.run();
			
			inBuff = new byte[4096] ;
			while(true){
				if(!threadEnable) {
					return;
				}
				// A fresh 100-byte buffer each pass; longer datagrams are truncated, so
				// `getLength` never exceeds 100.
				inBuff = new byte[100] ;
				DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN = null ;
				try{
					DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN = new DatagramPacket(inBuff, inBuff.length);
					DataCache.DATACACHE_UDP_SOCKET.receive(DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN);
					//取对方IP地址
					DataCache.DATACACHE_IPV4 = DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN.getAddress();
				}catch(Exception e){
					//套接字已关闭或接收出错，结束接收线程
					e.printStackTrace();
					return;
				}
				
				// Accepts frames longer than 3 bytes that have `0x01` in byte 3 and `0x7E` at both
				// ends; frames built by `MT7681Data` carry `0x00` in byte 3, so an echo of the
				// app's own frames fails this test.
				if(DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN != null && DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN.getLength() > 3 && inBuff[3] == 0x01 && inBuff[0] == MT7681Data.ORDER_HEND_END && inBuff[DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN.getLength()-1] == MT7681Data.ORDER_HEND_END){					
					checkReciveData(inBuff , DataCache.DATACACHE_UDP_DATAGRAMPACKET_IN.getLength());
				}		
			}//while
		}	
	}	
	/**
	 * 校验接收数据的SN，并进行相应的处理
	 */
	public void checkReciveData(byte[] rec, int length){
		// Command 18 (configuration reply) is accepted whatever its SN, since that reply is what
		// sets `Device.DeviceSn`.
		if((Device.checkReciveSN(rec, Device.DeviceSn) )|| rec[2] == 18 ){
			udpRecData = HexToString.HextoStrhex(rec, length);
		}else{
			return ;
		}

		// A set ack only notifies the UI; it skips `Device.dataPro` because that call sits inside
		// the else branch.
		if(rec[2] == MT7681Data.CMD_DEVICE_SET_ACK){  
			tHandler.sendEmptyMessage(Define.UDPControlOk);
			Log.i(TAG, Device.DeviceSn+"-------控制成功-------------->");
		}		
		else{ 
			switch(rec[2]){
		    // Login acks return here in both cases and never reach the common `dataPro` call
		    // below.
		    case MT7681Data.CMD_APP_LOGIN_ACK://登录
		    	if(Device.dataPro(rec, length, 1)){
		    		tHandler.sendEmptyMessage(Define.UDPLoginServerOKReturn);
		    		Log.i(TAG, Device.DeviceSn+"----UDP---登录------更新界面---");
		    	}
		    	return;
			case MT7681Data.CMD_APP_HEARTBEAT_ACK:
				// Otherwise the heartbeat ack falls through to the common `dataPro` call.
				if(udpHeartRecFlag == 1){
					Log.i(TAG, "-------心跳反馈数据------等会处理-------");
					return;
				}
				break;
			case 18: //配置回复：取设备SN和IP
				// Takes the device address from the sender of this reply and its SN from bytes
				// 5-19, then notifies the UI. It then falls through to `dataPro`, which now sees
				// the new SN.
				getDeviceIp();
				byte[] temp_sn = new byte[15];
				for( int i = 0 ; i < 15 ; i ++){
					temp_sn[i] = rec[5+i]; //Device Pod;
				}
				Device.DeviceSn = HexToString.HextoString(temp_sn, temp_sn.length);
				Log.i(TAG, "设备SN-->" + Device.DeviceSn);
				tHandler.sendEmptyMessage(34952);
				break;
			}
		
		if(Device.dataPro(rec, length, 1)){	
			Log.i(TAG, Device.DeviceSn+"-------更新界面-------------");
			tHandler.sendEmptyMessage(Define.UDPUsedBackData);
		}
	}
	}
	
	public void getDeviceIp(){
			WiFi.deviceIP = DataCache.DATACACHE_IPV4.toString();
			WiFi.deviceIP = WiFi.deviceIP.substring(1, WiFi.deviceIP.length());
			Log.i(TAG,"WiFi.deviceIP:"+WiFi.deviceIP);
	}

	/**
	 * 停止UDP接收线程
	 */
	public void StopUdpRec(){
		// Only clears the flag; the receive thread ends at its next loop check, after the next
		// datagram arrives.
		threadEnable = false ;
	}	
	/**
	 * Counts every call, not just configuration frames, so other sends in between shift which
	 * configuration sends are unicast.
	 */
	int sendNumTimes = 0;
    /**
	 * 发送UDP数据
	 */
	public void  sendUdpData(String strdata, byte[] bytedata,String dataMode,final String ipaddr1,final int port){
		sendNumTimes ++;
		final String ipaddr;
		//配置包每隔一次改为单播，其余广播
		if(dataMode.equals("Byte") && bytedata[2] == MT7681Data.CMDID_CONFIG 
					&& sendNumTimes%2==0){
			ipaddr = ipaddr1;
		}else{
			ipaddr = DataCache.gateWayBroadcastIP;
		}
		
		final byte[] bs;
		// "String" mode encodes with the platform default charset; any other `dataMode` sends
		// `bytedata` unchanged.
		if (dataMode.equals("String")) { 
			bs = strdata.getBytes(); 
		} else 
			bs = bytedata; 
		  
		Log.i(TAG,"发送:"+HexToString.HextoStrhex(bs, bs.length)+"-IP:"+ipaddr+"-port:"+port);

		new Thread(){
			public void run() {
				//发送包是共用的，一次只让一个线程填写并发送
				synchronized (DataCache.DATACACHE_UDP_DATAGRAMPACKET_SEND) {
					try { 
						DataCache.DATACACHE_UDP_DATAGRAMPACKET_SEND.setData(bs);    
				        DataCache.DATACACHE_UDP_DATAGRAMPACKET_SEND.setLength(bs.length);	        
				        DataCache.DATACACHE_UDP_DATAGRAMPACKET_SEND.setPort(port); 			//目标端口
				        // Resolved on the worker thread; an `UnknownHostException` is an
				        // `IOException`, so it is caught below and the frame is not sent.
				        InetAddress broadcastAddr = InetAddress.getByName(ipaddr);
				        DataCache.DATACACHE_UDP_DATAGRAMPACKET_SEND.setAddress(broadcastAddr); 
				        DataCache.DATACACHE_UDP_SOCKET.send(DataCache.DATACACHE_UDP_DATAGRAMPACKET_SEND);  
						} catch (IOException e) { 
							e.printStackTrace(); 
						}				
				}
			}
		}.start();
			
	}
}
