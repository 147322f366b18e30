/*
 * Static holder for a city name, a date string and a flag telling whether the city was obtained.
 */
package com.spark.location;

/**
 * 城市信息
 */
public class City {
	//城市信息
	public static String city;
	public static String date;
	//是否获取到城市信息
	public static boolean getFlag = false;
}
