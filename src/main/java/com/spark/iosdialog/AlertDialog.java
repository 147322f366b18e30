/*
 * Builds a centered dialog whose title, message, buttons and divider all start hidden. Each setter
 * fills one part and shows it. show picks the button layout from which button setters ran. builder
 * must be called before any setter, since it creates the views they use.
 */
package com.spark.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spark.smarthome.R;

/**
 * 仿iOS风格的提示对话框: 标题, 信息, 一个或两个按钮。
 * 用法: new AlertDialog(ctx).builder().setTitle(..).setMsg(..).setPositiveButton(..).show();
 */
public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;
	//按钮是否已设置
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);

		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		img_line = (ImageView) view.findViewById(R.id.img_line);

		//先全部隐藏, 设置了才显示
		txt_title.setVisibility(View.GONE);
		txt_msg.setVisibility(View.GONE);
		btn_neg.setVisibility(View.GONE);
		btn_pos.setVisibility(View.GONE);
		img_line.setVisibility(View.GONE);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		//对话框宽度为屏幕宽度的85%
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080 px wide screen gives a 918 px wide dialog; the cast drops any fraction.
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (width * 0.85),
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		txt_msg.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		showPosBtn = true;
		btn_pos.setText(text);
		// listener must not be null; it runs before the dialog is dismissed.
		btn_pos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
		showNegBtn = true;
		btn_neg.setText(text);
		// listener must not be null; it runs before the dialog is dismissed.
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	//按已设置的按钮排版: 两个按钮时左右各一, 中间显示分隔线
	private void setLayout() {
		// Two buttons put the negative one on the left and the positive one on the right, with the
		// divider between them; with neither set, no button is shown.
		if (showPosBtn && showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
			img_line.setVisibility(View.VISIBLE);
		} else if (showPosBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		} else if (showNegBtn) {
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}

	public void show() {
		// The layout is settled only here, so the button setters may be called in any order.
		setLayout();
		dialog.show();
	}
}
