/*
 * Holds a device's serial, nickname and type, which PersonDAO.add stores.
 */
package com.spark.data;

public class DeviceType {
	/**
	 * 设备序列号
	 */
	public String devicesn;
	/**
	 * 昵称
	 */
	public String devicename;
	/**
	 * 类型
	 */
	public String devicetype;
}
