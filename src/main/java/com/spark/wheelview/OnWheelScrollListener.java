package com.spark.wheelview;

/**
 * 滚轮滚动的监听：开始滚动和停止滚动时各回调一次。
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
