/*
 * Shows the host's online state on the first tab; upDateUI reads the static DeviceObj.is_OutLine
 * flag and is public so it can be called again whenever that flag changes.
 */
package com.spark.devicehost;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.spark.device.DeviceObj;
import com.spark.smarthome.R;

/**
 * 主机设备列表页(第一页)
 */
public class HostDevice1ListFragment extends Fragment {

	// 主机在线状态
	private TextView devicestate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab01, container, false);
		devicestate = (TextView) view.findViewById(R.id.devicestate);
		upDateUI();
		return view;
	}

	/**
	 * 更新界面: 显示主机是否在线; 界面还没建立时什么都不做
	 */
	public void upDateUI() {
		// devicestate stays null until onCreateView runs, so earlier calls do nothing.
		if (devicestate == null) {
			return;
		}
		if (DeviceObj.is_OutLine) {
			devicestate.setText("离线");
		} else {
			devicestate.setText("在线");
		}
	}
}
