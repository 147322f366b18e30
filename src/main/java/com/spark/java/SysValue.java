/*
 * Eight static flags kept as the strings "false" rather than booleans, so readers must compare
 * text; each one has a Back-named twin.
 */
package com.spark.java;

public class SysValue {
	public static String is_HaveVoice = "false";
	public static String is_HaveVibrate = "false";
	public static String is_LangChinese = "false";
	public static String is_ControlBack = "false";

	public static String is_BackHaveVoice = "false";
	public static String is_BackHaveVibrate = "false";
	public static String is_BackLangChinese = "false";
	public static String is_BackControlBack = "false";
}
