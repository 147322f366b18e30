/*
 * Builds query URLs for a PHP API and sends each one through getDataFromServer, which turns the
 * query into a form POST and returns the response body as text. Every public method follows the
 * same path: append parameters to URL_HEAD, call getDataFromServer, and return its string, with
 * "error" as the starting value. getDataFromServer catches every exception itself and returns an
 * empty string on failure. A failed request therefore reaches callers as an empty string, and
 * "error" comes back only when building the URL throws first. All state is static, and the client
 * field is replaced on every request.
 */
package com.spark.http;

import android.annotation.SuppressLint;
import android.util.Log;

import com.spark.location.PersonDeviceInformation;
import com.spark.tcp.ServerInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpHelper {

	public static HttpClient client;
	public static String whichTurnToSetSec;
	public static final String TAG = "HttpHelper";
	/*服务器的地址*/
	public static String URL_HEAD = "http://"+ServerInfo.serverIp;


	/**
	 * 向服务器反馈经纬度信息
	 * @throws Exception 
	 */
	public static String sendDeviceLocation(String sn,String pnum) throws Exception{
		String method = "/api/user_posstion_info.php?cmdtype=submit&sn=";
		String url = "";
		url = URL_HEAD + method + sn;
		url += "&phonenum=" + pnum;
		// Coordinates, address and city are read from the PersonDeviceInformation statics at call
		// time, so they must be filled in before this call.
		url += "&longitude=" + PersonDeviceInformation.longitude;
		url += "&latitude=" + PersonDeviceInformation.latitude;
		// The address and city are encoded before the try block, so a failure there propagates to
		// the caller instead of producing "error"; the other values are appended as they are.
		url += "&addr=" + URLEncoder.encode(PersonDeviceInformation.addr, "utf-8");
		url += "&city=" + URLEncoder.encode(PersonDeviceInformation.city, "utf-8");
		String result="error";
		try {
			result = getDataFromServer(url);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;

	}
	/**
	 * 1.绑定用户的主要方法
	 * @param phonenum
	 * @param pass
	 */
	public static String login(String phonenum,String pass) {		
		String url = "";
		String method = "/api/appLogin.php?mode=2&usr=";
		// Phone and password are appended without encoding, so they must not contain characters
		// such as &, = or spaces that would split or change the parameters.
		url = URL_HEAD + method + phonenum + "&psd=" + pass;
		String result = "error";
		try {
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	
	/**
	 * 2.修改设备的名称以及路的名称，包括某个设备某条路的开关指令
	 * @param phone
	 * @param pwd
	 * @param appStr
	 * @return
	 * @throws Exception
	 */
	public static String changeDeviceList(String phone,String pwd,String appStr) throws Exception {
		String url = "";
		String method = "/api/appLogin.php?mode=5&usr=";
		// appStr is appended raw, so it must carry its own leading & for each extra parameter it
		// adds.
		url = URL_HEAD + method + phone + "&psd=" + pwd + appStr;
		String result = "error";
		try {
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	
	
	/**
	 * 3.提交手机号，让服务器给手机号发送设置手机密码的验证码
	 * @param phone
	 * @return
	 */
	public static String submitGetCode(String phone) {
		String url = "";
		String method = "/api/appLogin.php?mode=8&usr=";
		url = URL_HEAD + method + phone;
		String result = "error";
		try {
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	
	
	/**
	 * 4.将密码提交给服务器
	 * @param phone
	 * @param sec
	 * @param code
	 * @return
	 */
	public static String submitSetSec(String phone,String sec,String code) {
		String url = "";
		String method = "/api/appLogin.php?mode=1&usr=";
		url = URL_HEAD + method + phone + "&psd=" + sec;
		String result = "error";
		try {
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 5.忘记密码，提交手机号给服务器让服务器发验证码给手机
	 * @param phone
	 * @return
	 */
	public static String forgetSecGetCode(String phone) {
		String url = "";
		String method = "/api/appLogin.php?mode=8&usr=";
		// Builds exactly the same mode 8 request as submitGetCode.
		url = URL_HEAD + method + phone;
		String result = "error";
		try {
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	
	
	
	/**
	 * 6.添加定时任务，定时任务有一次定时，周定时以及每天定时
	 * @param sn
	 * @param type
	 * @param str_timer
	 * @param cmds
	 * @return
	 */
	public static String AddTimeToServer(String sn,String type,String str_timer, String cmds)
	{
		String result = "error";
		String url = "";
		try {
			
			url = URL_HEAD + "/api/insert_do_timeout.php?sn="+sn;
			url += "&type="+type;
			// str_timer is split at its first space; without a space, substring gets -1 and
			// throws, and the catch below returns "error". An unknown type adds no do_timer at
			// all.
			switch (type) {
			case "onetime":
				String sss1 = str_timer.substring(0, str_timer.indexOf(" "));
				String sss2 = str_timer.substring(str_timer.indexOf(" ") + 1, str_timer.length());
				// URLEncoder turns the space into +, which the form body decodes back to a space,
				// so "D T" is sent as do_timer=D+T.
				url += "&do_timer="+sss1+URLEncoder.encode(" ","utf-8")+sss2;
				break;

			case "week":
				// For "3 08:30" this sends week=3 and do_timer=08:30.
				String week = str_timer.substring(0, str_timer.indexOf(" "));
				url += "&week="+week;
				String sss = str_timer.substring(str_timer.indexOf(" ") + 1, str_timer.length());
				url += "&do_timer="+sss;
				break;
			case "day":
				url += "&do_timer="+str_timer;
				break;

			default:
				break;
			}
			// cmds is appended after & without encoding, so it must already be in name=value form.
			url = url+"&"+cmds;
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	
	
	/**
	 * 7.删除服务器上面的定时指令
	 * @param sn
	 * @param type
	 * @param str_timer
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String DeleteTimeToServer(String sn,String type,String str_timer) {
		String result = "error";
		String url = "";
		try {
			url = URL_HEAD
					+ "/api/opt_do_timeout.php?optType=deleteTime&sn=";
			url += sn;
			url += "&type="+type;
			switch (type) {
			case "onetime":
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		        // The date comes from the device clock in its default time zone, so the request
		        // always names today's date.
		        String dateNow = sDateFormat.format(new Date());// 当前日期
				// For str_timer "08:30" this gives today's date, an encoded space and 08:30:00;
				// all three cases here append :00 seconds, which AddTimeToServer does not.
				url += "&do_timer="+dateNow+URLEncoder.encode(" ","utf-8")+str_timer+":00";
				break;
			case "week":
				String week = str_timer.substring(0, str_timer.indexOf(" "));
				url += "&week="+week;
				String sss = str_timer.substring(str_timer.indexOf(" ") + 1, str_timer.length());
				url += "&do_timer="+sss+":00";
				break;
			case "day":
				url +="&do_timer="+str_timer+":00";
				break;

			default:
				break;
			}
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	/**
	 * 8.忘记密码之后将重设的密码给服务器
	 * @param phone
	 * @param sec
	 * @param code
	 * @return
	 */
	public static String forgestSetSec(String phone,String sec,String code) {
		String url = "";
		String method = "/api/appLogin.php?mode=3&usr=";
		// The new password goes in newPsd, not in the psd parameter that modes 1 and 2 use.
		url = URL_HEAD + method + phone + "&newPsd=" + sec;
		String result = "error";
		try {
			result = getDataFromServer(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	/**
	 * 9.检验验证码是否正确
	 * @param phone
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public static String sendCodeForSec(String phone,String code) throws Exception {
		String url = "";
		String method = "/api/appLogin.php?mode=4&usr=";
		// The verification code travels in the psd parameter.
		url = URL_HEAD + method + phone + "&psd="
				+ code;
		String result = "error";
		try {
			result = getDataFromServer(url);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;

	}
	
	
	
	
	
	
	/**
	 * 10.制定版本更新，看服务器上面的程序是否比手机版本要高
	 * @return
	 * @throws Exception
	 */
	public static String dogetVisionFromServer() throws Exception {
		String url = "";
		String method = "/androidVsion/version_smartlink.txt";
		// This address has no query, so getDataFromServer posts it with no body.
		url = URL_HEAD + method;
		String result = "error";
		try {
			result = getDataFromServer(url);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;

	}



	
	
	
	
	
	
	/**
	 * 查询服务器上面某个设备的定时任务
	 */
	public static String checkTimeFromServer(String sn,String ktype) {
		String url = "";
		String method = "/api/query_do_timeout.php?sn=";
		url = URL_HEAD + method + sn;//sn号
		// ktype is sent as type, the same parameter name used when timers are added or deleted.
		url += "&type="+ktype;
	
		String result="error";
		try {
			result = getDataFromServer(url);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;

	}
	
	/**
	 * 访问不同的服务器端
	 *
	 * @param url
	 *            表示要访问的地址
	 * @return 从服务端返回的字符串，出错时为空字符串
	 * @throws Exception
	 */
	public static String getDataFromServer(String url) throws Exception {
		String registJson = "";
		try {
			// Overwrites the shared static client on each call.
			client = new DefaultHttpClient();	
			// 查询参数中可能含有密码，日志里只记录地址部分；参数放在表单请求体里发送，不进地址
			int queryStart = url.indexOf('?');
			Log.i(TAG, queryStart < 0 ? url : url.substring(0, queryStart));
			// Example: .../appLogin.php?mode=2&usr=U&psd=P is posted to .../appLogin.php with the
			// body mode=2&usr=U&psd=P; without '?' the whole URL is the target and no body is set.
			HttpPost httpPost = new HttpPost(queryStart < 0 ? url : url.substring(0, queryStart));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			if (queryStart >= 0) {
				httpPost.setEntity(new StringEntity(url.substring(queryStart + 1), "UTF-8"));
			}
			
			HttpResponse response = client.execute(httpPost);
			
			HttpEntity re = response.getEntity();
			
			registJson = EntityUtils.toString(re);
		} catch (Exception e) {
			// Any failure, including a connection error, is only logged; the method then returns
			// the empty string it started with.
			Log.i(TAG, "报错问题:"+e.toString());
		}
		return registJson;
	}
	
	
	
}
