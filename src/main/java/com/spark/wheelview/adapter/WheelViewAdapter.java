package com.spark.wheelview.adapter;

/**
 * 滚轮的数据：项数和每一项显示的文字。
 */
public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
