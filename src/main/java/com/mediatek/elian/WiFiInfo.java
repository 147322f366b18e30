/*
 * Checks whether the phone has a connected Wi-Fi network and, if so, works out that network's
 * broadcast address from the DHCP data, storing it and the connection flag in the static WiFi
 * fields that the provisioning screen broadcasts to.
 */
package com.mediatek.elian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 读取手机当前的WiFi连接，配网前使用
 */
public class WiFiInfo {
	public static final String TAG = "WiFiInfo";
	private Context mContext;

	public WiFiInfo(Context context) {
		this.mContext = context;
	}

	/**
	 * 手机连着WiFi时返回true，并把该网络的广播地址（由DHCP信息算出）存入WiFi.broadCastIP
	 */
	public boolean GetWiFiInfomation() {
		ConnectivityManager cManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo, as on hardware without Wi-Fi, counts as not connected.
		if (wifiNetInfo == null || !wifiNetInfo.isConnected()) {
			WiFi.is_WiFiConnect = false;
			Log.i(TAG, "WiFi未连接");
			return false;
		}
		WifiManager mWifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = mWifiManager.getDhcpInfo();
		//广播地址 = IP | ~掩码（DhcpInfo里的整数是低字节在前）
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		WiFi.broadCastIP = (broadcast & 0xff) + "." + (broadcast >> 8 & 0xff) + "."
				+ (broadcast >> 16 & 0xff) + "." + (broadcast >> 24 & 0xff);
		WiFi.is_WiFiConnect = true;
		Log.i(TAG, "WiFi.broadCastIP:" + WiFi.broadCastIP);
		return true;
	}
}
