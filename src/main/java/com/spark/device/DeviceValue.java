/*
 * Three static byte slots for one record's ID, length and value.
 */
package com.spark.device;

public class DeviceValue {
	public static byte objID; 			//对象ID
	public static byte objlength;       //对象数据长度
	public static byte objValue;  		//对象数据
}
