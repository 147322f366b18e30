package com.spark.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单里的一个按钮：背景、宽度、文字、文字大小和颜色
 */
public class SwipeMenuItem {

	Context mContext;
	Drawable background;
	int width;
	String title;
	int titleSize;
	int titleColor;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	//宽度，单位像素
	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	//文字大小，单位sp
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
