/*
 * Static holder for device coordinates, address and city, plus a flag telling whether they were
 * obtained; they start at zero, empty and false.
 */
package com.spark.location;

public class PersonDeviceInformation {
	//个人信息坐标
	public static double longitude = 0;
	public static double latitude = 0;
	//地图信息详细地址
	public static String addr = "";
	//个人城市信息
	public static String city = "";
	//是否获取个人信息
	public static boolean getPersonDevice = false;
}
