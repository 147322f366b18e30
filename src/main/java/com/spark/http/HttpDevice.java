/*
 * Five static string fields shared across the process, each null until something assigns it.
 */
package com.spark.http;

public class HttpDevice {
    public static String sn;
    public static String pickname;
    public static String road1name;
    public static String road2name;
    public static String road3name;
}
