/*
 * Binds a list of SwitchInfo entries to list rows, one row per channel, reusing rows through a
 * ViewHolder kept in the view's tag. Taps on the buttons change nothing here. The icon only
 * changes after the caller's handler updates the entry and the list is drawn again.
 */
package com.spark.devicemb;

import java.util.ArrayList;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.spark.smarthome.R;

/**
 * 面板开关列表适配器：每行显示一路开关的名称和状态，
 * 点击打开/关闭按钮向Handler发送256(打开)/272(关闭)，arg1为第几路
 */
public class SwitchAdapter extends BaseAdapter {

	private Context mContext;
	private Handler mHandler;
	/**
	 * Held by reference, so changes the caller makes show on the next redraw.
	 */
	private ArrayList<SwitchInfo> list;

	public SwitchAdapter(Context context, Handler handler, ArrayList<SwitchInfo> list) {
		this.mContext = context;
		this.mHandler = handler;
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
		// Position doubles as the id; entries carry no id of their own.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflating happens only without a recycled row; the holder saves repeated findViewById
		// calls on reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.switch_item, parent, false);
			holder = new ViewHolder();
			holder.tvPid = (TextView) convertView.findViewById(R.id.tvPid);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.ivTurnOn = (TextView) convertView.findViewById(R.id.ivTurnOn);
			holder.ivTurnOff = (TextView) convertView.findViewById(R.id.ivTurnOff);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SwitchInfo info = list.get(position);
		// Row labels count from 1, while arg1 in the messages keeps the 0-based position.
		holder.tvPid.setText(String.valueOf(position + 1));
		holder.tvTitle.setText(info.getTitle());
		//红色为开，绿色为关
		if (info.isTrunOn()) {
			holder.ivPic.setImageResource(R.drawable.icon_pm25in_red);
		} else {
			holder.ivPic.setImageResource(R.drawable.icon_pm25in_green);
		}
		/**打开**/
		holder.ivTurnOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = mHandler.obtainMessage(256);
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			}
		});
		/**关闭**/
		holder.ivTurnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = mHandler.obtainMessage(272);
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView tvPid;
		TextView tvTitle;
		ImageView ivPic;
		TextView ivTurnOn;
		TextView ivTurnOff;
	}
}
