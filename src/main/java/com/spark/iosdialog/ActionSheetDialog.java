/*
 * Builds a menu in a Dialog anchored to the bottom of the screen. builder must run first, as it
 * creates the dialog and views that every other method uses. addSheetItem only records items. show
 * turns the recorded items into rows and then displays the dialog.
 */
package com.spark.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spark.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 仿iOS风格的底部选择菜单: 若干选项加一个"取消"。
 * 用法: new ActionSheetDialog(ctx).builder().addSheetItem(..).addSheetItem(..).show();
 * 点选项执行它的监听并关闭菜单, 点"取消"只关闭菜单。
 */
public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private TextView txt_cancel;
	/**
	 * Kept in the order added; an item's index here plus one is the which value its listener
	 * receives.
	 */
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		// Inflated with no parent, so the width comes from setMinimumWidth instead of the root's
		// layout params.
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		//菜单和屏幕一样宽
		view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);

		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialog is assigned later in builder, before this view can be clicked.
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		//贴在屏幕底部
		Window dialogWindow = dialog.getWindow();
		// LEFT|BOTTOM gravity with x and y of 0 puts the sheet flush in the bottom-left corner.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = 0;
		dialogWindow.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		// Needs builder first, since dialog is null until then.
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * 添加一个选项
	 * @param strItem 选项文字
	 * @param color 文字颜色
	 * @param listener 点击监听, which从1开始数
	 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			OnSheetItemClickListener listener) {
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	//把选项放进列表: 第一项上圆角, 最后一项下圆角, 只有一项四角圆
	private void setSheetItems() {
		int size = sheetItemList.size();
		float density = context.getResources().getDisplayMetrics().density;
		// Counting from 1 makes index match the 1-based which value; the list is read at i - 1.
		for (int i = 1; i <= size; i++) {
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i - 1);

			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);

			// Example with 3 items: item 1 gets the top background, 2 the middle and 3 the bottom;
			// a lone item gets the single one.
			if (size == 1) {
				textView.setBackgroundResource(R.drawable.actionsheet_single_selector);
			} else if (i == 1) {
				textView.setBackgroundResource(R.drawable.actionsheet_top_selector);
			} else if (i == size) {
				textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
			} else {
				textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
			}

			// A null color falls back to blue.
			SheetItemColor color = sheetItem.color == null ? SheetItemColor.Blue : sheetItem.color;
			textView.setTextColor(context.getResources().getColor(color.getColorRes()));

			// Rows are 45 dp high, rounded to pixels: density 2.0 gives 90 px, and 1.5 gives 67.5
			// + 0.5, cast to 68 px.
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * density + 0.5f)));

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener is allowed; the tap then only closes the menu.
					if (sheetItem.itemClickListener != null) {
						sheetItem.itemClickListener.onClick(index);
					}
					dialog.dismiss();
				}
			});

			lLayout_content.addView(textView);
		}
	}

	public void show() {
		// Rows are built here, after all addSheetItem calls.
		setSheetItems();
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		Blue(R.color.actionsheet_blue), Red(R.color.actionsheet_red);

		private int colorRes;

		private SheetItemColor(int colorRes) {
			this.colorRes = colorRes;
		}

		int getColorRes() {
			return colorRes;
		}
	}
}
