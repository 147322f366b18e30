// Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: only the members the app calls.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Puts a menu view behind the activity's content; toggle() or a drag to the right slides the
 * content aside to show it, a drag to the left or a tap on the content slides it back.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mShadowWidth;
	private Drawable mShadow;
	private int mBehindOffset;
	private int mBehindWidth = -1;
	private float mFadeDegree;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;

	private boolean mOpen;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private float mStartOffset;
	private boolean mDragging;
	private boolean mDownOnAbove;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** Width of the content left showing while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		mBehindWidth = -1;
		requestLayout();
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** Moves the activity's content view into this menu's front layer. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// The slideStyle argument is ignored, so the content view is always moved in, whereas the
		// library handles SLIDING_WINDOW by taking over the window's decor view instead.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		mAbove.addView(content);
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mBehind, true);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void toggle() {
		setOpen(!mOpen);
	}

	private int behindWidth() {
		return mBehindWidth >= 0 ? mBehindWidth : Math.max(0, getWidth() - mBehindOffset);
	}

	private void setOpen(boolean open) {
		// The content jumps straight to its end position; the library's toggle() animates the
		// slide.
		mAbove.setTranslationX(open ? behindWidth() : 0);
		invalidate();
		if (open != mOpen) {
			mOpen = open;
			if (open && mOpenListener != null) {
				mOpenListener.onOpen();
			} else if (!open && mCloseListener != null) {
				mCloseListener.onClose();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int bw = mBehindWidth >= 0 ? mBehindWidth : Math.max(0, w - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(bw, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mOpen) {
			mAbove.setTranslationX(behindWidth());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int x = (int) mAbove.getTranslationX();
		int bw = behindWidth();
		if (x <= 0 || bw <= 0) {
			return;
		}
		// the menu is dimmed while it is only partly out
		int alpha = (int) (mFadeDegree * 255 * (1f - Math.min(1f, (float) x / bw)));
		if (alpha > 0) {
			canvas.save();
			canvas.clipRect(0, 0, x, getHeight());
			canvas.drawARGB(alpha, 0, 0, 0);
			canvas.restore();
		}
		if (mShadow != null && mShadowWidth > 0) {
			mShadow.setBounds(x - mShadowWidth, 0, x, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = mAbove.getTranslationX();
			mDragging = false;
			mDownOnAbove = mOpen && mDownX >= mStartOffset;
			// while open, the content showing at the side only closes the menu
			return mDownOnAbove;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev)) {
				float x = mStartOffset + ev.getX() - mDownX;
				mAbove.setTranslationX(Math.max(0, Math.min(x, behindWidth())));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				setOpen(mAbove.getTranslationX() > behindWidth() / 2);
			} else if (mDownOnAbove) {
				setOpen(false);
			}
			mDownOnAbove = false;
			return true;
		}
		return true;
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mDragging) {
			return true;
		}
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		// Only a rightward drag in LEFT mode with TOUCHMODE_FULLSCREEN opens the menu in this
		// stub, while the library also opens it from the edge margin under TOUCHMODE_MARGIN and
		// supports RIGHT menus.
		if (mOpen ? dx < 0 : (dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN && mMode == LEFT)) {
			mDragging = true;
		}
		return mDragging;
	}
}
