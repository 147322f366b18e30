/*
 * Holds a switch's display title and its on/off flag, with getters and setters for both and a
 * toString that prints them.
 */
package com.spark.devicemb;

public class SwitchInfo {
	private String title;
	private boolean trunOn;
	public SwitchInfo(String title, boolean trunOn) {
		super();
		this.title = title;
		this.trunOn = trunOn;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isTrunOn() {
		return trunOn;
	}
	public void setTrunOn(boolean trunOn) {
		this.trunOn = trunOn;
	}
	
	@Override
	public String toString() {
		return "SwitchInfo [title=" + title + ", trunOn=" + trunOn + "]";
	}
	
	
}
