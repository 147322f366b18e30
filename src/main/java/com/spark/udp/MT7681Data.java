/*
 * Builds the fixed-layout UDP frames the app sends to the device. Each builder fills the same
 * header: byte 0 is `0x7E`, then version, command, mode and reserved, then bytes 5-19 for the SN
 * characters, bytes 20-21 for the session (high byte first), byte 22 for the total frame length,
 * byte 23, and bytes 24-25 copied from `crcValue`. Any payload follows, and a closing `0x7E` ends
 * the frame. Each builder also writes the frame size into `DataCache.sendByteBufNum` as a side
 * effect.
 */
package com.spark.udp;

import com.spark.device.DeviceValue;

import java.net.InetAddress;

public class MT7681Data {
	/*********************** UDP报文格式***********************/
	public static final byte VERSION = 0x01;
	/**
	 * Marks both the first and the last byte of every frame; `Udp`'s receive loop checks both ends
	 * for this value.
	 */
	public static final byte ORDER_HEND_END = 0x7E;
	
	/**
	 * `Udp.sendUdpData` compares byte 2 with this value to send every other configuration frame
	 * unicast.
	 */
	public static final byte CMDID_CONFIG = 0x11;
	
	public static final byte CMD_DEVICE_SET = 0x01;
	public static final byte CMD_DEVICE_SET_ACK = 0x02;
	
	public static final byte CMD_DEVICE_QUERY = 0x03;
	public static final byte CMD_DEVICE_QUERY_ACK = 0x04;
	
	public static final byte CMD_DEVICE_HEARTBEAT = 0x05;
	public static final byte CMD_DEVICE_HEARTBEAT_ACK = 0x06;
	
	public static final byte CMD_DEVICE_LOGIN = 0x07;
	public static final byte CMD_DEVICE_LOGIN_ACK = 0x08;
	
	public static final byte CMD_DEVICE_CHANGEPWD = 0x09;
	public static final byte CMD_DEVICE_CHANGEPWD_ACK = 0x0a;
	
	public static final byte CMD_DEVICE_QUERYHEART = 0x0b;
	public static final byte CMD_DEVICE_QUERYHEART_ACK = 0x0c;
	
	public static final byte CMD_APP_LOGIN = 0x0d;
	public static final byte CMD_APP_LOGIN_ACK = 0x0e;
	
	public static final byte CMD_APP_HEARTBEAT = 0x0f;
	public static final byte CMD_APP_HEARTBEAT_ACK = 0x10;
	
	
	//广播IP或服务器地址
	public static InetAddress ipAddrUDP;
	
	static byte[] byteOrder;
	
	public static final int OrderLength = 40;
	
	//通讯模式
	public static byte MODE_SEND_TO_SERVER = 0x00;
	public static byte RES = 0x00;
	/**
	 * Written big-endian into bytes 20-21 of every frame, e.g. session 0x0102 gives 0x01 then
	 * 0x02; bits above the low 16 are dropped.
	 */
	public static int session = 0;
	static{
		byteOrder= new byte[OrderLength];
	}
	//LEN
	public static byte datalen[] = {(byte)OrderLength,0};
	/**
	 * Starts as two zero bytes and is copied unchanged into bytes 24-25 of every frame; no builder
	 * here computes it.
	 */
	public static byte crcValue[] = new byte[2];
	public static byte sourceId0 = 0x0;
	public static byte sourceId1 = 0x0;
	public static byte sourceId2 = 0x0;
	public static byte sourceId3 = 0x0;
	
	/**
	 * Builds the 27-byte configuration frame (command `0x11`); its SN field is left all zero
	 * rather than filled from a device SN.
	 */
	public static byte[] Smarklink(){
		byte[] buf= new byte[27];
		byte CMDID=CMDID_CONFIG;
		int length=buf.length;
		
		buf[0] = ORDER_HEND_END ; //HEAD
		buf[1] = VERSION ; //EPV
		buf[2] = CMDID ; //CMD
		buf[3] = MODE_SEND_TO_SERVER;//模式
		buf[4] = RES ; //RES
		for( int i = 0 ; i < 15 ; i ++){ //POD
			buf[5+i] = 0x0;
		}
		buf[20] = (byte)(session >> 8&0x0ff) ; //session
		buf[21] = (byte)(session &0x0ff) ; //session
		buf[22] = (byte)length ; //LEN
		buf[23] = datalen[1] ; //LEN E
		buf[24] = crcValue[0] ; //CRC
		buf[25] = crcValue[1]; //CRC E
		buf[26] = ORDER_HEND_END;
		DataCache.sendByteBufNum = 27 ;
		return buf;
	}
	/**
	 * Builds the 27-byte app login frame. Each SN character is cut to its low byte, and a shorter
	 * SN leaves the rest of bytes 5-19 zero. A longer SN spills into byte 20 onward, where the
	 * later header assignments overwrite it. More than 22 characters throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	public static byte[] Login(String tempSN){
		DataCache.sendByteBufNum = 27 ;
		byte[] buf= new byte[27];
		byte CMDID = CMD_APP_LOGIN;
		int length=buf.length;
		buf[0] = ORDER_HEND_END ; //HEAD
		buf[1] = VERSION ; //EPV
		buf[2] = CMDID ; //CMD
		buf[3] = MODE_SEND_TO_SERVER;//模式
		buf[4] = RES ; //RES
		for(int i = 0 ; i < tempSN.length() ; i ++)
		{//POD
			char c = tempSN.charAt(i) ;
			buf[i+5] = (byte)c ;	
		}
		buf[20] = (byte)(session >> 8&0x0ff) ; //session
		buf[21] = (byte)(session &0x0ff) ; //session							
		buf[22] = (byte)length ; //LEN
		buf[23] = datalen[1] ; //LEN E
		buf[24] = crcValue[0] ; //CRC
		buf[25] = crcValue[1] ; //CRC E
		buf[26] = ORDER_HEND_END; //X
		return buf;
	}
	//设备控制
	public static byte[] Control(String tempSN){
		int length=30;
		byte[]  buf = new byte[length] ;
		byte CMDID = CMD_DEVICE_SET;			
		buf[0] = ORDER_HEND_END ; //HEAD
		buf[1] = VERSION ; //EPV
		buf[2] = CMDID ; //CMD
		buf[3] = MODE_SEND_TO_SERVER;//模式
		buf[4] = RES ; //RES
		for(int i = 0 ; i < tempSN.length() ; i ++)
		{//POD
			char c = tempSN.charAt(i) ;
			buf[i+5] = (byte)c ;	
		}
		buf[20] = (byte)(session >> 8&0x0ff) ; //session
		buf[21] = (byte)(session &0x0ff) ; //session							
		buf[22] = (byte)length ; //LEN
		buf[23] = datalen[1] ; //LEN E
		buf[24] = crcValue[0] ; //CRC
		buf[25] = crcValue[1] ; //CRC E
		buf[26] = DeviceValue.objlength ; //length
		buf[27] = DeviceValue.objID ; //id
		buf[28] = DeviceValue.objValue ; //value
		
		buf[29] = ORDER_HEND_END; //X
		DataCache.sendByteBufNum = length ;
		return buf ;
	}
	//设备控制多组合
	public static byte[] ControlMore(String tempSN , byte[] cmd){
		int length=27 + cmd.length;
		byte[]  buf = new byte[length] ;
		byte CMDID = CMD_DEVICE_SET ;
		buf[0] = ORDER_HEND_END ; //HEAD
		buf[1] = VERSION ; //EPV
		buf[2] = CMDID ; //CMD
		buf[3] = MODE_SEND_TO_SERVER;//模式
		buf[4] = RES ; //RES
		for(int i = 0 ; i < tempSN.length() ; i ++){//POD
			char c = tempSN.charAt(i) ;
			buf[i+5] = (byte)c ;	
		}
		buf[20] = (byte)(session >> 8&0x0ff) ; //session
		buf[21] = (byte)(session &0x0ff) ; //session	
		buf[22] = (byte)length ; //LEN
		buf[23] = datalen[1] ; //LEN E
		buf[24] = crcValue[0] ; //CRC
		buf[25] = crcValue[1] ; //CRC E
		for(int i = 0 ; i < cmd.length ; i ++){
			buf[i+ 26] = cmd[i];
		}
		buf[26+cmd.length] = ORDER_HEND_END; //X
		DataCache.sendByteBufNum = cmd.length + 27 ;
		return buf ;
	}
	
	/**
	 * Builds the 27-byte app heartbeat frame; `Udp.checkReciveData` handles the matching
	 * `CMD_APP_HEARTBEAT_ACK`.
	 */
	public static byte[] HeardBeat(String tempSN){
		byte[] buf= new byte[27];
		byte CMDID = CMD_APP_HEARTBEAT;
		int length=buf.length;
		buf[0] = ORDER_HEND_END ; //HEAD
		buf[1] = VERSION ; //EPV
		buf[2] = CMDID ; //CMD
		buf[3] = MODE_SEND_TO_SERVER;//模式
		buf[4] = RES ; //RES
		for(int i = 0 ; i < tempSN.length() ; i ++)
		{//POD
			char c = tempSN.charAt(i) ;
			buf[i+5] = (byte)c ;	
		}
		buf[20] = (byte)(session >> 8&0x0ff) ; //session
		buf[21] = (byte)(session &0x0ff) ; //session	
		buf[22] = (byte)length ; //LEN
		buf[23] = datalen[1] ; //LEN E
		buf[24] = crcValue[0] ; //CRC
		buf[25] = crcValue[1] ; //CRC E
		buf[26] = ORDER_HEND_END; //X
		DataCache.sendByteBufNum = buf.length;
		return buf;
	}
	//查询设备
	public static byte[] QueryData(String tempSN){
		byte[] buf= new byte[27];
		byte CMDID = CMD_DEVICE_QUERY;
		int length=buf.length;
		buf[0] = ORDER_HEND_END ; //HEAD
		buf[1] = VERSION ; //EPV
		buf[2] = CMDID ; //CMD
		buf[3] = MODE_SEND_TO_SERVER;//模式
		buf[4] = RES ; //RES
		for(int i = 0 ; i < tempSN.length() ; i ++)
		{//POD
			char c = tempSN.charAt(i) ;
			buf[i+5] = (byte)c ;	
		}
		buf[20] = (byte)(session >> 8&0x0ff) ; //session
		buf[21] = (byte)(session &0x0ff) ; //session	
		buf[22] = (byte)length ; //LEN
		buf[23] = datalen[1] ; //LEN E
		buf[24] = crcValue[0] ; //CRC
		buf[25] = crcValue[1] ; //CRC E
		buf[26] = ORDER_HEND_END; //X
		DataCache.sendByteBufNum = buf.length;
		return buf;
	}

	
}
