/*
 * Finds the phone's city off the main thread and publishes it through static fields. getAddress
 * first tries the newest cached fix among enabled providers. If there is none, it registers one
 * listener on every enabled provider; the first fix unregisters it and geocodes on a new thread.
 * Results go to PersonDeviceInformation and City, with each ready flag set after the values.
 */
package com.spark.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * 获取手机所在位置: LocationManager 定位, Geocoder 反查地址,
 * 结果写入 City 和 PersonDeviceInformation。
 */
public class LocationGet {
	public static final String TAG = "LocationGet";
	Context mContext;
	LocationManager locationManager;

	public LocationGet(Context context) {
		// The application context keeps this object from holding an activity.
		mContext = context.getApplicationContext();
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 在子线程中获取位置和城市; 没有最近的位置时等待一次定位结果
	 */
	public void getAddress() {
		new Thread() {
			@Override
			public void run() {
				try {
					Location location = getLastLocation();
					if (location != null) {
						getCity(location);
					} else {
						requestLocation();
					}
				} catch (SecurityException e) {
					Log.i(TAG, "没有定位权限:" + e.toString());
				}
			}
		}.start();
	}

	//各个可用定位方式中最新的位置
	private Location getLastLocation() {
		Location best = null;
		// getProviders(true) lists enabled providers only; the newest fix by time wins, whatever
		// its accuracy.
		for (String provider : locationManager.getProviders(true)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	//请求定位, 收到第一个位置后停止
	private void requestLocation() {
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				// All providers share this one listener, so removing it after the first fix stops
				// updates from all of them.
				locationManager.removeUpdates(this);
				// Callbacks arrive on the main looper, and geocoding may wait on the network, so
				// it runs on its own thread.
				new Thread() {
					@Override
					public void run() {
						getCity(location);
					}
				}.start();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : locationManager.getProviders(true)) {
			// The main looper is passed because the calling thread is a plain worker thread with
			// no looper.
			locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
	}

	//经纬度反查城市
	private void getCity(Location location) {
		try {
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			// Asks for one result; an error such as no network throws and lands in the catch
			// below.
			List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (list == null || list.isEmpty()) {
				Log.i(TAG, "没有找到地址");
				return;
			}
			Address address = list.get(0);
			String city = address.getLocality();
			if (city == null) {
				//直辖市等没有 locality 时用省级名称
				city = address.getAdminArea();
			}
			if (city == null) {
				return;
			}
			PersonDeviceInformation.longitude = location.getLongitude();
			PersonDeviceInformation.latitude = location.getLatitude();
			// getMaxAddressLineIndex is -1 when there are no lines, giving an empty addr.
			PersonDeviceInformation.addr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
			PersonDeviceInformation.city = city;
			PersonDeviceInformation.getPersonDevice = true;
			City.city = city;
			City.getFlag = true;
			Log.i(TAG, "城市:" + city);
		} catch (Exception e) {
			Log.i(TAG, "获取地址失败:" + e.toString());
		}
	}
}
