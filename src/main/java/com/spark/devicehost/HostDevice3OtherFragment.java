/*
 * Third tab of the host screen; it only inflates tab03, with attach false because the fragment
 * manager adds the view itself.
 */
package com.spark.devicehost;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.spark.smarthome.R;

/**
 * 主机其他设备页
 */
public class HostDevice3OtherFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab03, container, false);
	}
}
