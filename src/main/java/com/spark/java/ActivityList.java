/*
 * One static list of Activity references shared by the whole process, starting empty.
 */
package com.spark.java;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityList {
	public static ArrayList<Activity> list = new ArrayList<Activity>();
}
