/*
 * Holds shared download settings: a changeable static progress value, the thread count, the source
 * URL and the APK name.
 */
package com.welnora.update;

public class DownConst
{
	//下载进度
	public static int per=0;
	//下载线程数目
	public static final int DOWN_COUNT=4;
	//下载url地址。
	public static final String DOWN_URL="http://203.0.113.10/androidVsion/smarthome.apk";
	public static final String apkName = "smarthome";
}
