/*
 * Wraps the app's account, verification-code, device-list, sharing and timer requests. Each
 * request method starts a new Thread, calls a HttpHelper method, reads the integer in the reply's
 * "result" field and posts an empty message whose what code tells the caller's Handler the
 * outcome. Login and list calls fill the static lists in Device, where each entry is a map with
 * "tvSn", "tvPname" and a "tvptype" icon chosen through checkDeviceType. The shared-device store
 * lives in the private "spark" SharedPreferences as a count under "ShareNum" plus entries
 * "ShareDevice:0" upward. Results never return to the caller directly, so callers must wait for
 * the Handler message.
 */
package com.spark.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.java.EnCoded;
import com.spark.location.PersonDeviceInformation;
import com.spark.smarthome.R;
import com.spark.timerdo.TimerJavaInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpThread {

	public static final String TAG = "HttpThread";
	
	Context mContext;
	/**
	 * Receives every outcome message; the messages are posted from worker threads and handled on
	 * the Handler's own thread.
	 */
	Handler mHandler;
	/**
	 * One editor, created once in the constructor, is reused by every write to the share store;
	 * each write batch ends in commit, so the reads later in the same method see the new values.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences pres;

	/**
	 * Reset to "NO" by the two code-request methods before their threads start; nothing else in
	 * this class writes it.
	 */
	public String deviceCode;
	/**
	 * Failure text written just before some failure messages are posted; several failure paths
	 * (doLoginOther, doSubmitSetSec, the timer calls) leave it unchanged, so it may still hold an
	 * earlier call's text.
	 */
	public String deviceMsg;
	
	public HttpThread(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		pres = mContext.getSharedPreferences("spark",Context.MODE_PRIVATE);
		editor = pres.edit();
	}

	public void doLogin(final String phone ,final String pass) {
		new Thread() {
			public void run() {
				try {
					String resultJson = HttpHelper.login(phone,pass);
					
					Log.i(TAG, "resultJson-->" + resultJson);
					
					// The literal reply "error" is checked before parsing because it is not JSON;
					// any other non-JSON or empty reply throws in the JSONObject constructor and
					// lands in the catch, which also sends HttpLoginFail.
					if(resultJson.equals("error")){
						mHandler.sendEmptyMessage(Define.HttpLoginFail);
						return ;
					}
					
					JSONObject resultObj = new JSONObject(resultJson);
					
					// A missing "result" key or a non-numeric value throws here and is reported as
					// HttpLoginFail by the catch.
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if (!resultJson.equals("")) {
						// Result 1 is success, 4 and 3 each have their own message, and every
						// other value is a generic failure.
						if(resultError == 1){
							//成功
							deviceNameAndID(resultJson,resultJson.length());
							
							mHandler.sendEmptyMessage(Define.HttpLoginSuccess);
							
						}else{
							//失败
							if(resultError == 4){
								mHandler.sendEmptyMessage(Define.HttpLoginSecError);
							}
							
							else if(resultError == 3){
								mHandler.sendEmptyMessage(Define.HttpLoginNoPerson);
							}else{
								deviceMsg = "登录失败";
								mHandler.sendEmptyMessage(Define.HttpLoginFail);
							}
						}
						
					} else {
						deviceMsg = "登录失败";
						mHandler.sendEmptyMessage(Define.HttpLoginFail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(Define.HttpLoginFail);
				}
			}
		}.start();
	}
	
	/**
	 * Succeeds only when the login works and sn appears in that account's device list, in which
	 * case checkSn adds the device to Device.listItemOther. Unlike doLogin, an "error" reply is
	 * not special-cased; it fails in the JSON parse and reaches the catch.
	 */
	public void doLoginOther(final String phone ,final String pass,final String sn) {
		new Thread() {
			public void run() {
				try {
					String resultJson = HttpHelper.login(phone,pass);
					
					Log.i(TAG, "resultJson-->" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if (!resultJson.equals("")) {
						if(resultError == 1){
							int re = checkSn(resultJson,resultJson.length(),sn);
							if(re ==1){
								//成功
								mHandler.sendEmptyMessage(Define.HttpLoginOtherSuccess);
							}else{
								mHandler.sendEmptyMessage(Define.HttpLoginOtherFail);
							}
						}else{
							//失败
							mHandler.sendEmptyMessage(Define.HttpLoginOtherFail);
						}
						
					} else {
						mHandler.sendEmptyMessage(Define.HttpLoginOtherFail);
					}
				} catch (Exception e) {
					Log.i(TAG, "报错-->" + sn);
					e.printStackTrace();
					mHandler.sendEmptyMessage(Define.HttpLoginOtherFail);
				}
			}
		}.start();
	}
	
	public void doChangeDeviceList(final String phone,final String pwd) {
		new Thread() {
			public void run() {
				try {
					// The upload body is built from Device.listItemUser on this worker thread, so
					// it reflects the list as it is when the thread runs, not when the method was
					// called.
					String st = doCreateDeviceUsrList();
					String resultJson = HttpHelper.changeDeviceList(phone,pwd,st);
					
					Log.i(TAG, "doChangeDeviceList->resultJson-->" + resultJson);
					
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if (!resultJson.equals("")) {
						if(resultError == 1){
							// 38144 means success; 38145 covers every failure, parse errors
							// included.
							mHandler.sendEmptyMessage(38144);	
						}else{
							mHandler.sendEmptyMessage(38145);
						}
					} else {
						mHandler.sendEmptyMessage(38145);
					}

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(38145);
				}
			}
		}.start();
	}
	
	public void doForgetSecGetCode(final String phonenum){
		// Set on the calling thread, before the request thread starts.
		deviceCode = "NO";
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.forgetSecGetCode(phonenum);
					Log.i(TAG, "doForgetSecGetCode-resultJson-->" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if(!resultJson.equals("")){
						if(resultError == 1){
							// Uses the same what codes as doSubmitGetCode (38809 and 38808), so
							// the handler cannot tell which of the two requests answered.
							mHandler.sendEmptyMessage(38809);
						}else{
							deviceMsg = "验证码异常";
							mHandler.sendEmptyMessage(38808);
						}
					}else{
						deviceMsg = "验证码异常";
						mHandler.sendEmptyMessage(38808);
					}
				} catch (Exception e) {
					e.printStackTrace();
					deviceMsg = "验证码异常";
					mHandler.sendEmptyMessage(38808);
				}
			}
		}.start();
	}
	
	public void doSubmitGetCode(final String phonenum){
		deviceCode = "NO";
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.submitGetCode(phonenum);
					Log.i(TAG, "doSubmitGetCode-resultJson-->" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if(!resultJson.equals("")){
						if(resultError == 1){
							mHandler.sendEmptyMessage(38809);
						}else{
							deviceMsg = "验证码异常";
							mHandler.sendEmptyMessage(38808);
						}
					}else{
						deviceMsg = "验证码异常";
						mHandler.sendEmptyMessage(38808);
					}
				} catch (Exception e) {
					e.printStackTrace();
					deviceMsg = "验证码异常";
					mHandler.sendEmptyMessage(38808);
				}
			}
		}.start();
	}
	
	public void doCheckCode(final String phonenum,final String code){
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.sendCodeForSec(phonenum, code);
					Log.i(TAG, "doCheckCode-resultJson-->" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if(!resultJson.equals("")){
						if(resultError == 1){
							// Failures here post what 0 rather than a named Define code.
							mHandler.sendEmptyMessage(4660);
						}else{
							deviceMsg = "验证码错误";
							mHandler.sendEmptyMessage(0);
						}
					}else{
						deviceMsg = "验证码错误";
						mHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					deviceMsg = "验证码错误";
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}
	
	public void doForgetSetSec(final String phone,final String pass,final String code){
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.forgestSetSec(phone, pass, code);
					Log.i(TAG, "doChangeSec-resultJson-->" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if(!resultJson.equals("")){
						if(resultError == 1){
							mHandler.sendEmptyMessage(Define.SetsecSeccess);
						}else{
							deviceMsg = "修改密码失败";
							mHandler.sendEmptyMessage(Define.SetsecFail);
						}
					}else{
						deviceMsg = "修改密码失败";
						mHandler.sendEmptyMessage(Define.SetsecFail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					deviceMsg = "修改密码失败";
					mHandler.sendEmptyMessage(Define.SetsecFail);
				}
			}
		}.start();
	}
	
	public void doSubmitSetSec(final String phone,final String pass,final String code){
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.submitSetSec(phone, pass, code);
					Log.i(TAG, "regSetSec-resultJson-->" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if(!resultJson.equals("")){
						if(resultError == 1){
							mHandler.sendEmptyMessage(Define.SubmitSeccess);
						}else if(resultError == 2){
							mHandler.sendEmptyMessage(Define.SubmitHavePerson);
						}else{
							mHandler.sendEmptyMessage(Define.SubmitFail);
						}
					}else{
						mHandler.sendEmptyMessage(Define.SubmitFail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(Define.SubmitFail);
				}
			}
		}.start();
	}
	
	public void sendLocation(final String phone,final String sn){
		// The request is sent only when PersonDeviceInformation.getPersonDevice is true; in both
		// branches no Handler message is posted, and the reply is only logged.
		if(!PersonDeviceInformation.getPersonDevice){
			Log.i(TAG, "---------------定位失败---------------");
		}else{
			new Thread(){
				public void run(){
					try {
						String resultJson = HttpHelper.sendDeviceLocation(sn, phone);
						Log.i(TAG, "sendLocation-resultJson-->" + resultJson);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Clears Device.listItemUser. If the whole reply is at least 80 characters, it refills the
	 * list from the bracketed "[sn=name]" pairs between the first '[' and the last ']'; a shorter
	 * reply leaves the list empty. Each parsed sn also goes to checkQRDAndRemove, so a device the
	 * account owns is dropped from the shared-device store.
	 */
	public void deviceNameAndID(String string,int length){
		
		Device.listItemUser.clear();
		if(length >= 80){
			//设备列表格式: [sn=名称][sn=名称]...
			String s = string.substring(string.indexOf("["), string.lastIndexOf("]")+1);
			s.replace("[", "");
			// Splitting on "]" leaves each piece starting with '[', which is why the sn is later
			// taken with substring(1). Example: "[SN0001000A=Hall][SN0001002B=Lamp]" gives
			// "[SN0001000A=Hall" and "[SN0001002B=Lamp", hence sn "SN0001000A" with name "Hall".
			String[] deviceNameAndIDArray = s.split("]");
			for (int i = 0; i < deviceNameAndIDArray.length; i++) {
				String s1 = deviceNameAndIDArray[i];
				s1.replace("]", "");
				s1.replace("[", "");
				// Only ss1[0] and ss1[1] are used, so a name containing '=' keeps only its text
				// before that '='. A piece with no '=' throws ArrayIndexOutOfBoundsException,
				// which doLogin's catch turns into HttpLoginFail.
				String[] ss1 = s1.split("=");
				Map<String, Object> listItemTemp = new HashMap<String, Object>();
				listItemTemp.put("tvSn",ss1[0].substring(1, ss1[0].length()));
				listItemTemp.put("tvPname", ss1[1]);
				// For "SN0001000A", characters 6 to 8 are "000", so the host icon is used; for
				// "SN0001002B" they are "002", which selects the iconfont_dengpao icon.
				switch(checkDeviceType(ss1[0].substring(1, ss1[0].length()))){
					case 0:
						listItemTemp.put("tvptype" , R.drawable.iconfont_host_039df5);
						break;
					case 1:
						listItemTemp.put("tvptype" , R.drawable.iconfont_jinghuaqi_039df5);
						break;
					case 2:
						listItemTemp.put("tvptype" , R.drawable.iconfont_dengpao_039df5);
						break;
					case 3:
						listItemTemp.put("tvptype" , R.drawable.iconfont_cup_039df5);
						break;
					case 4:
						listItemTemp.put("tvptype" , R.drawable.iconfront_socket_039df5);
						break;
					 default:
						listItemTemp.put("tvptype" , R.drawable.iconfont_dengpao_039df5);
						break;
				}				
				Device.listItemUser.add(listItemTemp);
				checkQRDAndRemove(ss1[0].substring(1, ss1[0].length()));
			}
		}
	}
	
	/**
	 * Parses the same bracket list as deviceNameAndID but looks only for sn. It returns 1 when sn
	 * is found, whether it is added now or was already in Device.listItemOther. It returns 0 when
	 * sn is missing, when the reply is under 80 characters, or when parsing throws, since the
	 * exception is caught here.
	 */
	public int checkSn(String string,int length, String sn){
		try {
			if(length >= 80){
				String s = string.substring(string.indexOf("["), string.lastIndexOf("]")+1);
				s.replace("[", "");
				String[] deviceNameAndIDArray = s.split("]");
				for (int i = 0; i < deviceNameAndIDArray.length; i++) {
					String s1 = deviceNameAndIDArray[i];
					s1.replace("]", "");
					s1.replace("[", "");
					String[] ss1 = s1.split("=");
					String sn1 = ss1[0].substring(1,ss1[0].length());
					if(sn1.equals(sn)){
					Map<String, Object> listItemTemp = new HashMap<String, Object>();
					listItemTemp.put("tvSn",ss1[0].substring(1, ss1[0].length()));
					listItemTemp.put("tvPname", ss1[1]);
					Log.i(TAG, "other----id = "+ss1[0].substring(1, ss1[0].length())+",name = "+ss1[1]);
					
					// Shared devices get the "_share_" variants of the icons used for owned
					// devices.
					switch(checkDeviceType(ss1[0].substring(1, ss1[0].length()))){
						case 0:
							listItemTemp.put("tvptype" , R.drawable.iconfont_host_share_039df5);
							break;
						case 1:
							listItemTemp.put("tvptype" , R.drawable.iconfont_jinghuaqi_share_039df5);
							break;
						case 2:
							listItemTemp.put("tvptype" , R.drawable.iconfont_dengpao_share_039df5);
							break;
						case 3:
							listItemTemp.put("tvptype" , R.drawable.iconfont_cup_share_039df5);
							break;
						case 4:
							listItemTemp.put("tvptype" , R.drawable.iconfront_socket_share_039df5);
							break;
						 default:
							listItemTemp.put("tvptype" , R.drawable.iconfont_dengpao_share_039df5);
							break;
					}
					
					if(Device.listItemOther.size() == 0){
						Device.listItemOther.add(listItemTemp);
						Log.i(TAG, "other----添加到list-> "+ sn1);
						return 1;
					}else{
						// Entries are matched by "tvSn", so repeated calls for one sn keep a
						// single entry.
						for (int j = 0; j < Device.listItemOther.size(); j++) {
							if(Device.listItemOther.get(j).get("tvSn").equals(sn1)){
								Log.i(TAG, "other----已经存在 ");
								return 1;
							}
						}
						Device.listItemOther.add(listItemTemp);
						Log.i(TAG, "other----添加到list-> "+ sn1);
						return 1;
					}
					}
				}
			}
			
		} catch (Exception e) {
			Log.i(TAG, "报错-->checkSn");
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Reads characters 6 to 8 of sn as the type code, so "001" and "101" both map to 1. Any other
	 * code, an sn shorter than 9 characters or a null sn maps to 0; the exception from the last
	 * two cases is caught here.
	 */
	public int checkDeviceType(String sn){
		try {
			String str = sn.substring(6, 9);
			if(str.equals("000")){
				return 0;
			}else if(str.equals("001")){
				return 1;
			}else if(str.equals("002")){
				return 2;
			}else if(str.equals("003")){
				return 3;
			}else if(str.equals("004")){
				return 4;
			}else if(str.equals("101")){
				return 1;
			}
		} catch (Exception e) {
			Log.i(TAG, "报错-->checkDeviceType");
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Serialises Device.listItemUser into the same "[sn=name]" form that deviceNameAndID parses,
	 * prefixed with "&usrList=". Two entries give "&usrList=[A=x][B=y]"; an empty list gives just
	 * "&usrList=".
	 */
	public String doCreateDeviceUsrList(){
		String usrList = "&usrList=";
		for (int i = 0; i < Device.listItemUser.size(); i++) {
			String id = (String) Device.listItemUser.get(i).get(
					"tvSn");
			String pname = (String) Device.listItemUser.get(i).get(
					"tvPname");
			usrList += "["+id+"="+pname+"]";
		}
		return usrList;
	}
	
	/**
	 * Removes an entry whose "tvSn" equals id and starts a doChangeDeviceList upload with
	 * Device.savephone and Device.savepwd after each removal; the upload body is built later, on
	 * the upload's own thread.
	 */
	public void doRemoveOneDevice(String id){
		for (int i = 0; i < Device.listItemUser.size(); i++) {
			Map<String, Object> itemMap = Device.listItemUser.get(i);
			if(itemMap.get("tvSn").equals(id)){
				Device.listItemUser.remove(i);
				//编辑
				doChangeDeviceList(Device.savephone, Device.savepwd);
			}
		}
	}
	
	/**
	 * Replaces the matching entry with a new map instead of editing it, recomputes the icon from
	 * id, and then uploads the whole list as doRemoveOneDevice does.
	 */
	public void doUpdateOneDevice(String id,String pname){
		for (int i = 0; i < Device.listItemUser.size(); i++) {
			Map<String, Object> itemMap = Device.listItemUser.get(i);
			if(itemMap.get("tvSn").equals(id)){
				Map<String, Object> listItemTemp = new HashMap<String, Object>();
				listItemTemp.put("tvSn",id);
				listItemTemp.put("tvPname", pname);
				switch(checkDeviceType(id)){
					case 0:
						listItemTemp.put("tvptype" , R.drawable.iconfont_host_039df5);
						break;
					case 1:
						listItemTemp.put("tvptype" , R.drawable.iconfont_jinghuaqi_039df5);
						break;
					case 2:
						listItemTemp.put("tvptype" , R.drawable.iconfont_dengpao_039df5);
						break;
					case 3:
						listItemTemp.put("tvptype" , R.drawable.iconfont_cup_039df5);
						break;
					case 4:
						listItemTemp.put("tvptype" , R.drawable.iconfront_socket_039df5);
						break;
					 default:
						listItemTemp.put("tvptype" , R.drawable.iconfont_dengpao_039df5);
						break;
				}
				Device.listItemUser.set(i, listItemTemp);
				doChangeDeviceList(Device.savephone, Device.savepwd);
			}
		}
	}
	
	/**
	 * Returns false when Device.listItemOther is null or holds no entry whose "tvSn" equals sn.
	 */
	public boolean checkOtherHaveSn(String sn){
		if(Device.listItemOther != null){
			for (int i = 0; i < Device.listItemOther.size(); i++) {
				if(sn.equals(Device.listItemOther.get(i).get("tvSn"))){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * Rewrites the shared-device store without sn, removes sn from Device.listItemOther and posts
	 * 13108. With a stored count of 0 or 1 it skips decoding and clears both the store and the
	 * whole in-memory list.
	 */
	public void removeOneOtherDevice(String sn){
		
		int otherDevicenum = pres.getInt("ShareNum", 0);
		if(otherDevicenum > 1){
			// The array holds one fewer slot than the stored count, so the copy loop expects at
			// least one stored entry to decode to sn; entries equal to "NO" or "" are dropped as
			// well.
			String[] code = new String[otherDevicenum -1];
			int index = 0;
			//找出要保留的设备
			for (int i = 0; i < otherDevicenum; i++) {
				String codeq = pres.getString("ShareDevice:" + i, "NO");
				if(!codeq.equals("NO") && !codeq.equals("")){
					// deCodeData sets the static EnCoded.EnCodedsn, so it must run just before
					// that field is read. Example: with count 3 and the entry at index 1 matching
					// sn, entries 0 and 2 become new indices 0 and 1, and the stored count becomes
					// 2.
					EnCoded.deCodeData(codeq);
					if(!EnCoded.EnCodedsn.equals(sn)){
						code[index] = codeq;
						index++;
					}
				}
			}
			//重新保存本地数据
			editor.putInt("ShareNum", index);
			// Only indices below the new count (the entries kept) are rewritten. A higher leftover
			// key is no longer covered by "ShareNum".
			for (int i = 0; i < index; i++) {
				editor.putString("ShareDevice:"+i,code[i]);
			}
			
			editor.commit();
			//更新显示
			for (int i = 0; i < Device.listItemOther.size(); i++) {
				if(Device.listItemOther.get(i).get("tvSn").equals(sn)){
					Device.listItemOther.remove(i);
				}
			}
			mHandler.sendEmptyMessage(13108);
			
			// The store is read back after the commit only to log each entry.
			int otherDevicenum2 = pres.getInt("ShareNum", 0);
			Log.i(TAG, "------------------分享设备数量是:" + otherDevicenum2);
			for (int i = 0; i < otherDevicenum2; i++) {
				String st111 = pres.getString("ShareDevice:" + i, "NO");
				Log.i(TAG, i+":" + st111);
			}

		}else{
			editor.putInt("ShareNum", 0);
			editor.commit();
			Device.listItemOther.clear();
			mHandler.sendEmptyMessage(13108);
			Log.i(TAG, "------------------分享设备数量是:"+0);
		}
		
	}
	
	/**
	 * Decodes cc through the shared EnCoded state and reports whether its sn equals the "tvSn" of
	 * any entry in Device.listItemAll.
	 */
	public Boolean haveInListAll(String cc){
		EnCoded.deCodeData(cc);
		for (int i = 0; i < Device.listItemAll.size(); i++) {
			if(EnCoded.EnCodedsn.equals(Device.listItemAll.get(i).get("tvSn"))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends code1 as the entry "ShareDevice:<count>", raises "ShareNum" and returns 1. It
	 * returns 0 without writing if an identical encoded string is already stored; the comparison
	 * is between raw stored strings, not decoded sns. Example: with ShareNum 2, code1 goes to
	 * index 2 and ShareNum becomes 3.
	 */
	public int addShareDevice(String code1){
		int otherDevicenum = pres.getInt("ShareNum", 0);
		// Clamps a negative count, so the array always has at least the one slot for code1.
		if(otherDevicenum <= 0){
			otherDevicenum = 0;
		}
		String[] code = new String[otherDevicenum+1];
		for (int i = 0; i < otherDevicenum; i++) {
			String codeq = pres.getString("ShareDevice:" + i, "NO");
			if(codeq.equals(code1)){
				return 0;
			}else{
				code[i] = codeq;
			}
		}
		code[otherDevicenum] = code1;
		editor.putInt("ShareNum", otherDevicenum+1);
		// All entries, old ones included, are rewritten in one batch before the single commit.
		for (int i = 0; i < otherDevicenum+1; i++) {
			editor.putString("ShareDevice:"+i,code[i]);
		}
			
		editor.commit();
		int otherDevicenum2 = pres.getInt("ShareNum", 0);
		Log.i(TAG, "------------------分享设备数量是:" + otherDevicenum2);
		for (int i = 0; i < otherDevicenum2; i++) {
			String st111 = pres.getString("ShareDevice:" + i, "NO");
			Log.i(TAG, i+":" + st111);
		}
		return 1;
	}
	
	/**
	 * Fetches the timers for sn and typ. On result 1, everything after the reply's first comma
	 * goes to checkTimerStr, which fills TimerJavaInfo before TimerGetSuccess is posted. Any parse
	 * exception, including one rethrown by checkTimerStr, posts JsonDataError rather than
	 * TimerGetFail.
	 */
	public void checkTimer(final String sn,final String typ) {
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.checkTimeFromServer(sn,typ);
					
					Log.i(TAG, "resultJson:" + resultJson);
					JSONObject resultObj = new JSONObject(resultJson);
					int resultError = Integer.parseInt(resultObj.getString("result"));
					
					if (!resultJson.equals("") && resultError == 1) {
						//成功
						String str = resultJson.substring(resultJson.indexOf(",")+1);
						checkTimerStr(str);
						mHandler.sendEmptyMessage(Define.TimerGetSuccess);
					} else {
						//失败
						Log.i(TAG, "checkTimer-resultJson-->" + resultJson);
						mHandler.sendEmptyMessage(Define.TimerGetFail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(Define.JsonDataError);
				}
			}
		}.start();
	}
	
	/**
	 * Resets TimerJavaInfo.timerListTempNum to 0, so a string under 50 characters yields an empty
	 * list. Otherwise the text from the first '{' to the last '}' is wrapped in '[' and ']' and
	 * parsed as an array of timer objects.
	 */
	public void checkTimerStr(String str) throws JSONException {
		TimerJavaInfo.timerListTempNum = 0;
		if(str.length() >= 50){
			String s1 = "[";
			String s2 = str.substring(str.indexOf("{"), str.lastIndexOf("}")+1);
			String s3 = "]";
			String s = s1+s2+s3;
			
			try {
				JSONArray jsonArray = new JSONArray(s);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Only objects whose sn has type code 1 produce an entry; the others are
					// skipped but still logged, so the stored count can be lower than the array
					// length.
					switch(checkDeviceType(jsonObject.getString("sn"))){
					case 1:
						String timerType = jsonObject.getString("timerType");
						String dotimer = jsonObject.getString("do_timer");
						String cmd1;
						// An "init_state" of "2" picks the first command label; any other value
						// picks the second.
						if(jsonObject.getString("init_state").equals("2")){
							cmd1 = "开机";
						}else{
							cmd1 = "关机";
						}
						String cmdstring = "type="+timerType;
						switch(timerType){
						case "day":
							// For "day" and "week", "do_timer" is cut at its last colon, so
							// "08:30:00" becomes "08:30"; "onetime" also drops everything up to
							// the first space. An unknown timerType leaves cmdstring as just
							// "type=<value>".
							String time = dotimer.substring(0,dotimer.lastIndexOf(":"));
							cmdstring += "&时间="+time;
							cmdstring += "&星期=每天&开关机="+cmd1+"&状态=开启";
							break;
						case "onetime":
							String time1 = dotimer.substring(dotimer.indexOf(" ")+1, dotimer.lastIndexOf(":"));
							cmdstring += "&时间="+time1;
							cmdstring += "&星期=一次&开关机="+cmd1+"&状态=开启";
							break;
						case "week":
							String time2 = dotimer.substring(0,dotimer.lastIndexOf(":"));
							cmdstring += "&时间="+time2;
							String weekd = jsonObject.getString("week");
							cmdstring += "&星期="+checkDaydd(weekd)+"&开关机="+cmd1+"&状态=开启";
							break;
						}
						// The count is post-incremented, so it ends equal to the number of strings
						// stored.
						TimerJavaInfo.timerListTemp[TimerJavaInfo.timerListTempNum++] = cmdstring;
						break;
					default:
						break;
					}
					Log.i(TAG, "添加第" + (i + 1) + "组定时器");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// checkTimer reports the failure instead of a short list
				throw e;
			}
		}
	}
	
	/**
	 * A reply shorter than 2 characters counts as a failure without being parsed; a parse error
	 * posts JsonDataError; otherwise result 1 posts TimerAddSuccess and any other result posts
	 * TimerAddFail.
	 */
	public void AddTimerStr(final String sn,final String type,final String timer,final String cmds) {
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.AddTimeToServer(sn,type,timer,cmds);
					
					Log.i(TAG, "resultJson:" + resultJson);
					if(resultJson.length() < 2){
						mHandler.sendEmptyMessage(Define.TimerAddFail);
					}else{
						JSONObject resultObj = new JSONObject(resultJson);
						int resultError = Integer.parseInt(resultObj.getString("result"));
						
						if (!resultJson.equals("")) {
							if(resultError == 1){
								//成功
								mHandler.sendEmptyMessage(Define.TimerAddSuccess);
							}else{
								//失败
								mHandler.sendEmptyMessage(Define.TimerAddFail);
							}
							
						} else {
							mHandler.sendEmptyMessage(Define.TimerAddFail);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(Define.JsonDataError);
				}
			}
		}.start();
	}
	
	/**
	 * Follows the same reply handling as AddTimerStr, with the TimerDel codes.
	 */
	public void DelTimerStr(final String sn,final String type,final String timer ) {
		new Thread(){
			public void run(){
				try {
					String resultJson = HttpHelper.DeleteTimeToServer(sn, type, timer);
					
					Log.i(TAG, "resultJson:" + resultJson);
					
					if(resultJson.length() < 2){
						mHandler.sendEmptyMessage(Define.TimerDelFail);
					}else{
						JSONObject resultObj = new JSONObject(resultJson);
						int resultError = Integer.parseInt(resultObj.getString("result"));
						
						if (!resultJson.equals("")) {
							if(resultError == 1){
								//成功
								mHandler.sendEmptyMessage(Define.TimerDelSuccess);
							}else{
								//失败
								mHandler.sendEmptyMessage(Define.TimerDelFail);
							}
							
						} else {
							mHandler.sendEmptyMessage(Define.TimerDelFail);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(Define.JsonDataError);
				}
			}
		}.start();
	}
	
	/**
	 * Decodes each stored shared entry and calls removeOneOtherDevice for any entry whose sn
	 * matches. The loop bound is the count read before any removal, so later iterations read keys
	 * the removal has already rewritten.
	 */
	public void checkQRDAndRemove(String sn){
		int otherDevicenum = pres.getInt("ShareNum", 0);
		if(otherDevicenum != 0){
			for (int i = 0; i < otherDevicenum; i++) {
				String codeq = pres.getString("ShareDevice:" + i, "NO");
				if(!codeq.equals("NO") && !codeq.equals("")){
					EnCoded.deCodeData(codeq);
					if(EnCoded.EnCodedsn.equals(sn)){
						Log.i(TAG, "------------------在分享中找到这个Sn");
						//这个设备在分享数据中存在，将它从分享列表中剔除
						removeOneOtherDevice(sn);
					}
				}
			}
		}
	}
	
	/**
	 * Maps "0" through "6" to weekday labels, starting with Sunday for "0"; any other value
	 * returns the empty string.
	 */
	public String checkDaydd(String ss){
		String k = "";
		switch(ss){
		case "0":
			k = "周日";
			break;
		case "1":
			k = "周一";
			break;
		case "2":
			k = "周二";
			break;
		case "3":
			k = "周三";
			break;
		case "4":
			k = "周四";
			break;
		case "5":
			k = "周五";
			break;
		case "6":
			k = "周六";
			break;
		}
		return k;
	}
}
