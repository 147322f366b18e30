/*
 * Keeps the last known device state in mutable static fields shared by every screen, alongside
 * fixed object ID bytes that tag control records and fixed value codes for those fields. Screens
 * write a field such as cupState, then send its object ID followed by the field's value as one
 * record. Because the fields are static, values remain after a screen closes until something
 * overwrites them. Most switch codes use 1 for off and 2 for on, so a field still at its default 0
 * matches neither code.
 */
package com.spark.device;

/**设备功能对象，更新数据在这里**/
public class DeviceObj {
	/**
	 * Starts true; the cup screen clears it in onCreate and sets it again when the device-offline
	 * message arrives, and while it is true the screen hides every control.
	 */
	public static boolean is_OutLine=true;  //是否离线

	public static int state;            //开关机
	public static int timer;            //定时         
	public static int speed;            //风速
	public static int mode;             //模式
	public static int screen;           //显示屏
	public static int co2;              //co2
	public static int pm25;             //PM2.5
	public static int humi;             //湿度
	public static int voc;              //voc
	public static int temperature;      //温度
	public static int filterTime;        //过滤时间
	public static int road1;            //道路1
	public static int road2;            //道路2
	public static int road3;            //道路3
	
	public static int ionUv;            //离子和紫外线
	public static int cupState;         //杯子状态
	/**
	 * Only Device.dataAnaly writes this field, from record 0x6F; no screen reads it.
	 */
	public static int cupheartTemp;     //杯子保温温度
	
	public static double outWindNum;    //风口
	public static int wifiLed;          //wifiLed
	public static int newWindStatus;    //新风状态
	public static int calibrationSerson;//传感器校正状态
	public static int childLock;        //儿童锁
	

	
	//对象ID
	public static final byte OBJ_dataType=-119;    //0x89 数据包
	public static final byte OBJ_state=0x01;
	public static final byte OBJ_timer=0x02;     
	public static final byte OBJ_speed=0x03;
	public static final byte OBJ_auto_mode=0x04;
	public static final byte OBJ_DevFunction=0x05;     //设备功能点
	public static final byte OBJ_screen=0x06;
	public static final byte OBJ_devAirFilter=0x07;      //过滤网
	public static final byte OBJ_wifi_state=0x08;
	public static final byte OBJ_pm25=0x09;
	public static final byte OBJ_ion_d=0x0A;
	public static final byte OBJ_temperature=0x0B;
	public static final byte OBJ_humi=0x0C;
	public static final byte OBJ_music=0x0D;
	public static final byte OBJ_music_track=0x0E;
	public static final byte OBJ_music_vol=0x0F;
	public static final byte OBJ_filterState=0x10;
	public static final byte OBJ_RadioSwitch=0x11;
	public static final byte OBJ_voc=0x12;
	public static final byte OBJ_co2=0x13;
	public static final byte OBJ_ch2o=0x14;
	public static final byte OBJ_pm25out=0x15;
	public static final byte OBJ_filterTimeNum=0x17;    //过滤时间
	public static final byte OBJ_childlock=0x16;
	public static final byte OBJ_wifiLed=0x18;
	public static final byte OBJ_newWindStatus=0x19;            //新风状态
	
	public static final byte OBJ_calibrationSerson=0x1A;            //校正控制
	public static final byte OBJ_motorSpeedNum=0x1C;            //电机转速
	
	
	public static final byte OBJ_road1=0x64;            //道路1
	public static final byte OBJ_road2=0x65;            //道路2
	public static final byte OBJ_road3=0x66;            //道路3
	/**
	 * checkSendCmd puts this ID right before the cupState value in the record it sends.
	 */
	public static final byte OBJ_cupState=0x6E;            //杯子状态
	
	
	
	//可用于各种开关控制(如state timer)
	public static final int STATE_CLOSE=1;
	public static final int STATE_OPEN=2;
	
	//风速
	public static final int SPEED_ONE=1;
	public static final int SPEED_TWO=2;
	public static final int SPEED_THREE=3;
	public static final int SPEED_FOUR=4;
	
	//模式
	public static final int MODE_SLEEP=0;
	public static final int MODE_HANDLE=1;
	public static final int MODE_AUTO=2;
	
	//显示屏
	public static final int SCREEN_OFF=1;
	public static final int SCREEN_ON=2;

	public static final int TIMER_0=0;
	public static final int TIMER_2=2;
	public static final int TIMER_4=4;
	public static final int TIMER_6=6;
	public static final int TIMER_8=8;
    
	//新风状态 1关2开
	public static final int newWindStatus_Off=1;
	public static final int newWindStatus_On=2;
	
	//校正控制 1运行2停止
	public static final int calibrationSerson_Run=1;
	public static final int calibrationSerson_Stop=2;
	
	//儿童锁 1 锁  0 解锁
	public static final int ChildLock_Lock=1;
	public static final int ChildLock_unLock=0;
	
	
	//杯子状态 1空闲 2保温 3加热 4除垢
	public static final int CUP_IS_IDLE=1;
	public static final int CUP_IS_WARM=2;
	public static final int CUP_IS_HEART=3;
	public static final int CUP_IS_CHULV=4;
	
	//负离子与紫外线状态
	public static final int ionOffUvOff=0;
	public static final int ionOnUvOff=1;
	public static final int ionOffUvOn=2;
	public static final int ionOnUvOn=3;
	
	// wifi 灯状态 1关 2开
	public static final int WiFiLed_Off=1;
	public static final int WiFiLed_On=2;
	
	



}
