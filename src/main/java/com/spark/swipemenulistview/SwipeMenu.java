package com.spark.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，由SwipeMenuCreator往里面添加按钮
 */
public class SwipeMenu {

	List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}
}
