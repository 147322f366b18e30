/*
 * Holds app-wide static state (device lists, the selected device, login and lock flags) and
 * decodes device frames. dataPro checks the frame and cuts out the payload. dataAnaly first calls
 * isSersorDataType to classify the payload, then walks its length-prefixed records and writes each
 * value into DeviceObj's static fields. It then publishes a readable summary to
 * MbControlMainActivity.showMSG. The SN helpers read the 15 serial bytes at frame offset 5.
 */
package com.spark.device;

import android.util.Log;

import com.spark.devicemb.MbControlMainActivity;
import com.spark.java.HexToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Device {
	
	public final static String TAG = "Device";
	
	/**
	 * These lists are shared across the app; snHaveInUserList matches entries by their "tvSn"
	 * value.
	 */
	public static List<Map<String, Object>> listItemAll = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> listItemUser = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> listItemOther = new ArrayList<Map<String, Object>>();
	
	
	public static int changeToDeviceControl = 0;

	public static boolean loginFlag = true;
	
	public static boolean is_smartlinkData = false;
	
	public static String DeviceSn;
	public static String DevicePname;
	
	public static String savephone;//注册手机号码
	public static String savepwd;//注册密码
	public static int lesState;

	/**
	 * Checks the in-memory user list by its "tvSn" key.
	 */
	public static boolean snHaveInUserList(String sn) {
		// A null sn throws a NullPointerException when the list is not empty, and entries without
		// "tvSn" never match.
		boolean snHave = false;
		if (listItemUser!=null) {
    	for(int i=0;i<listItemUser.size();i++){
    		if(sn.equals(listItemUser.get(i).get("tvSn"))){
    			snHave = true;
    			break;
    		}
    	}
		}
        return snHave;
    }
	public static int screenLockFlag = 0;//屏幕锁标志
	
	/**
	 * 检查接收数据中SN是否为指定SN
	 * @param bye 数据段
	 * @param sn SN
	 * @return 布尔值
	 */
	public static boolean checkReciveSN(byte[] bye,String sn){
		// The serial occupies bytes 5..19, so a frame shorter than 20 bytes throws
		// ArrayIndexOutOfBoundsException.
		byte[] temp_sn = new byte[15];
		for(int i = 0;i<15;i++){
			temp_sn[i] = bye[i+5];
		}			
		// The match is exact on the string that HexToString.HextoString produces from those 15
		// bytes.
		String SNtemp = HexToString.HextoString(temp_sn, temp_sn.length);
		if(SNtemp.equals(sn)){
			return true;
		}else{
			return false;
		}		
	}
	
	/**
	 * 获取接收数据中SN号
	 * @param bye 数据段
	 * @return SN号
	 */
	public static String getReciveSN(byte[] bye){
		byte[] temp_sn = new byte[15];
		for(int i = 0;i<15;i++){
			temp_sn[i] = bye[i+5];
		}
		
		return HexToString.HextoString(temp_sn, temp_sn.length);
		
	}
	
	/**
	 * 解析接收到的数据数据
	 * @param byt 数据段
	 * @param len 长度
	 * @param which 未使用
	 * @return 布尔值
	 */
	public static boolean dataPro(byte[] byt,int len,int which){
		
		// Byte 22 holds the end marker, so at least 23 bytes are required.
		if(byt == null || byt.length <= 22){
			return false;
		}
		// The & 0xFF reads the marker as unsigned. For example, 0x28 (40) gives end 39, so the
		// payload is bytes 26..38 (13 bytes), and 0xC8 gives 199.
		int end = (byt[22] & 0xFF)-1;
		// end equal to 26 passes and yields an empty payload. end equal to the array length also
		// passes, because the copy stops before end.
		if(end < 26 || end > byt.length){
			return false;
		}
		byte[] data = new byte[end-26];
		
		for(int i = 26 ; i < end ; i++){
			data[i-26] = byt[i];
		}
		
		// false only ever comes from the framing checks, since dataAnaly always returns true.
		return dataAnaly(data);
		
	} 
	
	/**
	 * 判定是否为传感器数据，并标记是否为smartlinkData
	 * @param date 数据段
	 * @return 布尔值
	 */
	private static boolean isSersorDataType(byte[] date){
		int i;
		// Each record is [length, object id, value...], and the length counts itself. The loop
		// stops at a non-positive length or a record that would run past the end. Records of
		// length 1 or 2 are skipped, because the continue still advances i.
		for(i = 0; i < date.length;i = i+date[i]){
			if(date[i] <= 0 || i + date[i] > date.length){
				break;
			}
			if(date[i] < 3){
				continue;
			}
			byte temp = date[i+1];
			switch(temp){
			// The first dataType record whose value is 0x00, 0x01, 0x10 or 0x11 decides both the
			// result and is_smartlinkData; any other value keeps scanning.
			case DeviceObj.OBJ_dataType:
				if(date[i+2] == 0x00){
					Log.v(TAG, "数据类型:常规信息");
					is_smartlinkData = false;
					return false;
					
				}else if(date[i+2] == 0x01){
					Log.v(TAG, "数据类型:传感器信息");
					is_smartlinkData = false;
					return true;
					
				}else if(date[i+2] == 0x10){
					Log.v(TAG, "数据类型:smartlink常规信息");
					is_smartlinkData = true;
					return false;
				}else if(date[i+2] == 0x11){
					Log.v(TAG, "数据类型:smartlink传感器信息");
					is_smartlinkData = true;
					return true;
				}
				break;
			default:
				break;				
			}
		}
		// With no deciding record, the payload counts as sensor data and is_smartlinkData keeps
		// its previous value.
		return true;
	}
	
	/**
	 * 解析数据
	 * @param date 数据段
	 * @return 布尔值
	 */
	private static boolean dataAnaly(byte[] date){
		int i;
		String udpRec = HexToString.HextoStrhex(date,date.length);
		String no = "";
				
		// The type is found over the whole payload first, so control records are ignored in sensor
		// frames wherever the dataType record sits.
		boolean is_sersonData = isSersorDataType(date);
		Log.i(TAG, "接收DATA:"+udpRec+",长度为:"+date.length);
		for(i = 0; i < date.length;i = i+date[i]){
			if(date[i] <= 0 || i + date[i] > date.length){
				break;
			}
			// A length of 3 or more makes date[i+2] readable in every case below.
			if(date[i] < 3){
				continue;
			}
			
			byte temp = date[i+1];
			switch(temp){
			case DeviceObj.OBJ_state:
				if(is_sersonData){
					break;
				}
				
				DeviceObj.state = date[i+2];					
				if(DeviceObj.state ==DeviceObj.STATE_CLOSE){
					no = no+"状态:关机";
				}else no = no+"状态:开机";							
				break;
			case DeviceObj.OBJ_timer:
				if(is_sersonData){
					break;
				}
				no = no+",定时:"+date[i+2]+"H";
				DeviceObj.timer = date[i+2];
				break;
			case DeviceObj.OBJ_speed:
				if(is_sersonData){
					break;
				}
				if(date[i+2] == 1){
					no = no+",风速:一档";
				}
				if(date[i+2] == 2){
					no = no+",风速:二档";
				}
				if(date[i+2] == 3){
					no = no+",风速:三档";
				}
				if(date[i+2] == 4){
					no = no+",风速:四档";
				}
				DeviceObj.speed = date[i+2];
				break;
				
			case DeviceObj.OBJ_auto_mode:
				if(is_sersonData){
					break;
				}
				if(date[i+2] == 0){
					no = no+",模式:睡眠";
				}
				if(date[i+2] == 1){
					no = no+",模式:手动";
				}
				if(date[i+2] == 2){
					no = no+",模式:自动";
				}
				DeviceObj.mode = date[i+2];
				break;	
			// Values 0 and 2 read as off and 1 and 3 as on, so the summary follows the low bit,
			// while ionUv keeps the raw value.
			case 0x05:
				if(is_sersonData){
					break;
				}
				if(date[i+2] == 0){
					no = no+",ION:关";
				}
				if(date[i+2] == 2){
					no = no+",ION:关";
				}
				if(date[i+2] == 1){
					no = no+",ION:开";
				}
				if(date[i+2] == 3){
					no = no+",ION:开";
				}
				DeviceObj.ionUv = date[i+2];
				break;				
			case DeviceObj.OBJ_screen:
				if(is_sersonData){
					break;
				}
				DeviceObj.screen = date[i+2];
				if(DeviceObj.screen ==DeviceObj.SCREEN_ON){
					no = no+",屏幕:开启";
				}else no = no+",屏幕:关闭";	
				break;		
				
			case DeviceObj.OBJ_pm25:				
				// A 3-byte record carries a one-byte value, and a longer one carries two bytes
				// decoded by byte2int.
				if(date[i] == 3){
					DeviceObj.pm25 = date[i+2];
				}else{
					byte[] dat_Byte = {date[i+2],date[i+3]};
					DeviceObj.pm25 = HexToString.byte2int(dat_Byte);
				}
				no = no+",PM2.5:"+DeviceObj.pm25;
				break;
			// The sensor values (PM2.5, temperature, humidity, VOC, CO2, filter time) apply in
			// both frame types.
			case DeviceObj.OBJ_temperature:				
				no = no+",温度:"+date[i+2];
				DeviceObj.temperature = date[i+2];
				break;
			case DeviceObj.OBJ_humi:
				no = no+",湿度:"+date[i+2];
				DeviceObj.humi = date[i+2];
				break;	
			case DeviceObj.OBJ_voc:
				// A two-byte value needs a length of at least 4; a shorter record leaves voc
				// unchanged.
				if(date[i] < 4){
					break;
				}
				byte [] dat22 = {date[i+2],date[i+3]};
				DeviceObj.voc = HexToString.byte2int(dat22);
				no = no+",voc:"+DeviceObj.voc;
				break;
			case DeviceObj.OBJ_co2:
				if(date[i] < 4){
					break;
				}
				byte [] dat13 = {date[i+2],date[i+3]};
				DeviceObj.co2 = HexToString.byte2int(dat13);
	
				no = no+",co2:"+DeviceObj.co2;
				break;		
				
			case DeviceObj.OBJ_childlock:
				if(is_sersonData){
					break;
				}
				DeviceObj.childLock = date[i+2];
				if(DeviceObj.childLock ==DeviceObj.ChildLock_Lock){
					no = no+",童锁:锁住";
				}else {
					no = no+",童锁:未锁";
				}
				break;	
				
			case DeviceObj.OBJ_filterTimeNum:						
				if(date[i] < 4){
					break;
				}
				byte [] dat03 = {date[i+2],date[i+3]};
				DeviceObj.filterTime = HexToString.byte2int(dat03);
				no = no+",filter:"+DeviceObj.filterTime;
				
				break;
			case DeviceObj.OBJ_wifiLed:
				// Only 1 or 2 is stored, and any other value leaves wifiLed as it was.
				if(date[i+2]==2){
					no = no+",wifiLed开启";
					DeviceObj.wifiLed = date[i+2];
				}
				if(date[i+2]==1){
					no = no+",wifiLed关闭";
					DeviceObj.wifiLed = date[i+2];
				}

				break;
			case DeviceObj.OBJ_newWindStatus:
				if(is_sersonData){
					break;
				}
				if(date[i+2]==2){
					no = no+",新风开启";
					DeviceObj.newWindStatus = date[i+2];
				}
				if(date[i+2]==1){
					no = no+",新风关闭";
					DeviceObj.newWindStatus = date[i+2];
				}
				
				break;	
			// Calibration status is taken from both frame types, again only for 1 or 2.
			case DeviceObj.OBJ_calibrationSerson:
				if(date[i+2]==1){
					no = no+",正在校准";
					DeviceObj.calibrationSerson = date[i+2];
				}
				if(date[i+2]==2){
					no = no+",未校准";
					DeviceObj.calibrationSerson = date[i+2];
				}
				break;	
			case DeviceObj.OBJ_road1:
				if(is_sersonData){
					break;
				}
				if(date[i+2]==2){
					no = no+",第一路开启";
					DeviceObj.road1 = date[i+2];
				}
				if(date[i+2]==1){
					no = no+",第一路关闭";
					DeviceObj.road1 = date[i+2];
				}
				break;
			case DeviceObj.OBJ_road2:
				if(is_sersonData){
					break;
				}
				if(date[i+2]==2){
					no = no+",第二路开启";
					DeviceObj.road2 = date[i+2];
				}
				if(date[i+2]==1){
					no = no+",第二路关闭";
					DeviceObj.road2 = date[i+2];
				}
				break;
			case DeviceObj.OBJ_road3:
				if(is_sersonData){
					break;
				}
				if(date[i+2]==2){
					no = no+",第三路开启";
					DeviceObj.road3 = date[i+2];
				}
				if(date[i+2]==1){
					no = no+",第三路关闭";
					DeviceObj.road3 = date[i+2];
				}
				break;
			// Values 1 to 4 are the only ones stored, and the cup records apply regardless of
			// frame type.
			case DeviceObj.OBJ_cupState:
				if(date[i+2]==1){
					no = no+",空闲";
					DeviceObj.cupState = date[i+2];
				}
				if(date[i+2]==2){
					no = no+",保温";
					DeviceObj.cupState = date[i+2];
				}				
				if(date[i+2]==3){
					no = no+",加热";
					DeviceObj.cupState = date[i+2];
				}		
				if(date[i+2]==4){
					no = no+",除氯";
					DeviceObj.cupState = date[i+2];
				}	
				break;
				
			case 0x6f:
				DeviceObj.cupheartTemp = date[i+2];
				no = no+",保温:"+ DeviceObj.cupheartTemp;
				break;
			default :break;
			}
	    }
		// The summary starts with a comma unless a state record came first. For example, a timer
		// of 2 followed by PM2.5 of 30 gives ",定时:2H,PM2.5:30".
		MbControlMainActivity.showMSG = no;
		
		Log.i(TAG, no);
		return true;
	}
}
