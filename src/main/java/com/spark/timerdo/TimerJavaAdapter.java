package com.spark.timerdo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.spark.smarthome.R;

import java.util.ArrayList;

/**
 * 定时器列表的适配器：每行显示时间和开关机、重复方式、开关图片。
 * 点开关图片发 256，长按一行发 272，arg1 都是行号，由 TimerActivity 处理。
 */
public class TimerJavaAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Handler handler;
	private ArrayList<TimerJavaInfo> list;

	public TimerJavaAdapter(Context context, Handler handler, ArrayList<TimerJavaInfo> list) {
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.timer_item, parent, false);
		}
		TextView timer = (TextView) convertView.findViewById(R.id.timer);
		TextView date = (TextView) convertView.findViewById(R.id.date);
		View onoff = convertView.findViewById(R.id.onoff);
		TimerJavaInfo info = list.get(position);
		timer.setText(info.getTimer() + " " + info.getCmd());
		date.setText(info.getData());
		if (info.getOnOff()) {
			onoff.setBackgroundResource(R.drawable.icon_seton);
		} else {
			onoff.setBackgroundResource(R.drawable.icon_setoff);
		}
		//开关
		onoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage(256);
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		//长按删除
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Message msg = handler.obtainMessage(272);
				msg.arg1 = position;
				handler.sendMessage(msg);
				return true;
			}
		});
		return convertView;
	}
}
