/*
 * Fills each left-menu row from one map per row. Rows handed back by the list view are reused, and
 * the two child views are looked up again on every bind, with no holder.
 */
package com.spark.left;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.spark.smarthome.R;

import java.util.List;
import java.util.Map;

/**
 * 左侧菜单列表的适配器：每一行显示"image"图标和"title"名称
 */
public class MenuLeftBaseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Held by reference; the caller's later changes show after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> listItems;

	public MenuLeftBaseAdapter(Context context, List<Map<String, Object>> listItems) {
		this.inflater = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.left_menu_list, parent, false);
		}
		ImageView ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
		TextView tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
		Map<String, Object> map = listItems.get(position);
		// The value under "image" must be an Integer; a missing key gives null and the unboxing
		// throws.
		ivImg.setImageResource((Integer) map.get("image"));
		tvtitle.setText((String) map.get("title"));
		return convertView;
	}
}
