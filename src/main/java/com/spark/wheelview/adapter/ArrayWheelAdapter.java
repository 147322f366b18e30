package com.spark.wheelview.adapter;

import android.content.Context;

/**
 * 数组滚轮：每一项显示数组元素的文字。
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		return items[index].toString();
	}
}
