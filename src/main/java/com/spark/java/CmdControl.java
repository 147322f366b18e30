/*
 * Four static byte fields shared across the process, each zero until assigned.
 */
package com.spark.java;

public class CmdControl {
	public static byte objID;
	public static byte objlength;
	public static byte objValue;
	public static byte objValue1;
}
