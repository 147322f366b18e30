package com.spark.wheelview.adapter;

import android.content.Context;

/**
 * 数字滚轮：从 min 到 max，按 format 格式化，后面接单位 label（如 "时"）。
 */
public class NumericWheelAdapter implements WheelViewAdapter {
	private int minValue;
	private int maxValue;
	private String format;
	private String label = "";

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		int value = minValue + index;
		String text = format != null ? String.format(format, value) : Integer.toString(value);
		return text + label;
	}
}
