/*
 * Plain public holder pairing an sn string with a pname string.
 */
package com.spark.devicemb;

public class SwitchObj {
	public String sn;
	public String pname;
}
