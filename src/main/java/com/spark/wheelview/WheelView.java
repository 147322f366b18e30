package com.spark.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.spark.wheelview.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：竖排显示 adapter 的各项，当前项在中间。
 * 拖动或甩动改变当前项，松手后对齐到最近一项；开始滚动和停止滚动时通知监听。
 * cyclic 为 true 时首尾相接。
 */
public class WheelView extends View {
	/** 动画每帧间隔(ms) */
	private static final int FRAME_DELAY = 10;
	/** 对齐动画时长(ms) */
	private static final int JUSTIFY_DURATION = 200;

	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private boolean isCyclic = false;
	private int currentItem = 0;
	/** 当前项偏离中间的像素，正数表示内容向下移 */
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private int lastScrollY;

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private Paint textPaint;
	private Paint centerPaint;
	private int itemHeight;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(20 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint = new Paint();
		centerPaint.setColor(0x33039df5);
		itemHeight = (int) (40 * density);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context, new DecelerateInterpolator());
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		currentItem = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int centerY = getHeight() / 2;
		// 中间选中的一栏
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, centerPaint);
		if (count == 0) {
			return;
		}
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		int half = visibleItems / 2 + 1;
		for (int k = -half; k <= half; k++) {
			int index = currentItem + k;
			if (isCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			int y = centerY + k * itemHeight + scrollingOffset;
			textPaint.setColor(k == 0 ? Color.rgb(0x03, 0x9d, 0xf5) : Color.GRAY);
			canvas.drawText(viewAdapter.getItemText(index).toString(), getWidth() / 2, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDown(MotionEvent e) {
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
				removeCallbacks(animation);
			}
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			doScroll((int) -distanceY);
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			post(animation);
			return true;
		}
	};

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * 移动 delta 像素：偏移超过半项就换当前项；不循环时停在首尾。
	 * 返回 false 表示已顶到头。
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		boolean inside = true;
		scrollingOffset += delta;
		while (scrollingOffset > itemHeight / 2) {
			if (!isCyclic && currentItem == 0) {
				scrollingOffset = itemHeight / 2;
				inside = false;
				break;
			}
			currentItem--;
			scrollingOffset -= itemHeight;
		}
		while (scrollingOffset < -itemHeight / 2) {
			if (!isCyclic && currentItem == count - 1) {
				scrollingOffset = -itemHeight / 2;
				inside = false;
				break;
			}
			currentItem++;
			scrollingOffset += itemHeight;
		}
		if (isCyclic) {
			currentItem = ((currentItem % count) + count) % count;
		}
		invalidate();
		return inside;
	}

	/** 松手或甩动结束后对齐到当前项 */
	private void justify() {
		if (scrollingOffset != 0) {
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
			post(animation);
		} else {
			finishScrolling();
		}
	}

	/** 甩动和对齐的动画，每帧按 Scroller 的位置移动 */
	private Runnable animation = new Runnable() {
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0 && !doScroll(delta)) {
				scroller.forceFinished(true);
				more = false;
			}
			if (more) {
				postDelayed(this, FRAME_DELAY);
			} else {
				justify();
			}
		}
	};
}
