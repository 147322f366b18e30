package com.spark;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.spark.tcp.ServerInfo;
import com.spark.udp.DataCache;

/**
 * Points the app's two network settings at the stand-in of stubs/ (started by stubs/start) and
 * reads what the stand-in writes to its log.
 */
public class StandIn {

	public static final String SERVER = "10.26.84.2";
	public static final String BROADCAST = "10.26.84.255";

	/** Must run before HttpHelper is first used, as its URL_HEAD is read once. */
	public static void point() {
		// These are static fields, so each test sets them again.
		ServerInfo.serverIp = SERVER;
		DataCache.gateWayBroadcastIP = BROADCAST;
	}

	/** The last SMS code the stand-in drew for this phone, from its log line "SMS phone code". */
	public static String smsCode(String phone) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("stubs/run/stub.log"), StandardCharsets.UTF_8);
		String code = null;
		// The last matching line wins, so the newest code is returned; null if none matched.
		for (String line : lines) {
			if (line.startsWith("SMS " + phone + " "))
				code = line.substring(line.lastIndexOf(' ') + 1).trim();
		}
		return code;
	}
}
