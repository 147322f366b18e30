/*
 * Static holders for Wi-Fi state; `deviceIP` is filled in by `Udp.getDeviceIp` from the sender of
 * a configuration reply.
 */
package com.mediatek.elian;

public class WiFi {
 
	public static boolean is_WiFiConnect = false;//WIFI是否连接
	public static String broadCastIP;//广播地址
	public static String deviceIP;//模块IP地址
	
}
