/*
 * Holds one timer's type, time, data, command and on/off flag behind plain accessors, beside
 * public static lists and counters that any class can read and change.
 */
package com.spark.timerdo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimerJavaInfo{

	private String type;
	private String timer;
	private String data1;	
	private String cmd1;
	private boolean OnOff;
	
	public static List<Map<String, Object>> listTimer=new ArrayList<Map<String,Object>>();//用来存放静态数据
	public static String[] timerList;//查询返回值存放地方
	/**
	 * Fixed at 100 slots; writing past index 99 throws.
	 */
	public static String[] timerListTemp=new String[100];//临时存放
	public static int timerListTempNum=0;//临时存放的数量
	/**
	 * TimerInfoActivity raises this after saving a summary and lowers it after a failed request,
	 * writing it to the listTimerNum preference each time, so it also gives the next free
	 * listTimer: key index.
	 */
	public static int listTimerNum=0;//已保存的定时器数量
	
	public TimerJavaInfo(String type, String timer, String data1, String cmd1,boolean OnOff) {
		this.type = type;
		this.timer = timer;
		this.data1 = data1;
		this.cmd1 = cmd1;
		this.OnOff = OnOff;
	}

	public String getType() {return type;}
	public void setType(String type) {this.type = type;}
	public String getTimer() {return timer;}
	public void setTimer(String timer) {this.timer = timer;}
	public String getData() {return data1;}
	public void setData(String data) {this.data1 = data;}
	public String getCmd() {return cmd1;}
	public void setCmd(String cmd) {this.cmd1 = cmd;}
	public boolean getOnOff() {return OnOff;}
	public void setOnOff(boolean OnOff) {this.OnOff = OnOff;}
	/**
	 * Lists the five fields in declaration order inside "TimerInfo [...]".
	 */
	@Override
	public String toString() {
		return "TimerInfo [type" + this.type
				+ ",timer=" + this.timer
				+ ",data1="  + this.data1
				+ ",cmd1=" + this.cmd1
				+", OnOff=" + this.OnOff + "]";
	}

}
