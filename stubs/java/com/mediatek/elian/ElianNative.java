// Stand-in for MediaTek's Elian smart-connection library (com.mediatek.elian.ElianNative, a native library that cannot be had):
// only the members SmartConnectionActivity calls. It hands the Wi-Fi name and password to a device waiting for set-up
// as one plain UDP datagram "ELIAN\n<ssid>\n<password>" (UTF-8), sent about once a second to the broadcast setting.
package com.mediatek.elian;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import android.util.Log;

import com.spark.udp.DataCache;

public class ElianNative {
	public static final String TAG = "ElianNative";
	private static volatile Thread sender;

	/** 开始发送WiFi名称和密码，直到StopSmartConnection */
	public static int StartSmartConn(String ssid, String password) {
		StopSmartConnection();
		final byte[] data = ("ELIAN\n" + ssid + "\n" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		sender = new Thread() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					while (sender == this) {
						socket.send(new DatagramPacket(data, data.length,
								InetAddress.getByName(DataCache.gateWayBroadcastIP), DataCache.LanPort));
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					Log.i(TAG, "send " + e);
				} finally {
					if (socket != null)
						socket.close();
				}
			}
		};
		sender.start();
		return 0;
	}

	public static int StopSmartConnection() {
		Thread t = sender;
		sender = null;
		if (t != null)
			t.interrupt();
		return 0;
	}
}
