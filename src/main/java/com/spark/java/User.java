/*
 * A plain holder of three public string fields, all null in a new instance.
 */
package com.spark.java;

public class User {
	public String mode;
	public String phone;
	public String pass;
}
