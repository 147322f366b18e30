/*
 * Shows a centered, cancellable loading dialog with a spinning image and an optional message.
 * Instances play one of two roles. createDialog builds the visible dialog and points its diyDialog
 * field at itself. An instance made with a Context and a Handler acts as a controller: its start
 * method creates such a dialog and its stop method dismisses it. Cancelling the shown dialog sends
 * message 13364 to the controller's handler.
 */
package com.spark.java;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.spark.smarthome.R;

/**
 * @Title:	自定义一个【对话框  -  风格】
 */
public class DIYProgressDialog extends Dialog 
{
	public static final String TAG = "DIYProgressDialog";
	private DIYProgressDialog diyDialog = null;
	ImageView imageView; 			// 显示图片的控制控件
	public Handler mHandler;
	private Context context = null;
	
	public DIYProgressDialog(Context context, int theme) 
	{
		super(context, theme);
	}
	
	public DIYProgressDialog(Context context, Handler hand){
		super(context);
		this.context = context;
		this.mHandler = hand;
	}
	
	/**
	 * 创建 Dialog 对话框
	 * @param context
	 * @return
	 */
	public static DIYProgressDialog createDialog(Context context)
	{
		DIYProgressDialog diyDialog = new DIYProgressDialog(context, R.style.DIYProgressDialog);
		// The self-reference is what onWindowFocusChanged and setMessage use to find views; with
		// it null, onWindowFocusChanged returns early.
		diyDialog.diyDialog = diyDialog;
		diyDialog.setContentView(R.layout.diyprogressdialog);
		diyDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		diyDialog.setCancelable(true);
		// Back cancels the dialog and fires the cancel listener, while touches outside it do not.
		diyDialog.setCanceledOnTouchOutside(false);
		return diyDialog;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (diyDialog == null)
		{
			return;
		}
		
		// Runs on every focus change, whether focus is gained or lost, and restarts the animation
		// each time.
		imageView = (ImageView) diyDialog.findViewById(R.id.loadingImageView);
		
		// 加载动画
		Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.anim_dialog);
		// 使用ImageView显示动画
		animation.setInterpolator(new LinearInterpolator());
		imageView.startAnimation(animation);
	}
	
	@Override
	public void show()
	{
		super.show();
	}
	
	/**
	 * [提示框信息]。调用该方法设置显示信息
	 * @param strMessage
	 * @return
	 */
	public DIYProgressDialog setMessage(String strMessage)
	{
		TextView tvMsg = (TextView) diyDialog.findViewById(R.id.id_tv_loadingmsg);
        
        // A layout without this TextView leaves the message unset instead of failing. Returning
        // diyDialog allows chaining after createDialog.
        if (tvMsg != null){
        	tvMsg.setText(strMessage);
        }
       
        return diyDialog;
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		
		if (imageView != null){
			imageView.clearAnimation(); // 销毁时候清除动画	
		}
	}
	
	public void stopDIYProgressDialog(){
		
		if (diyDialog != null){
			Log.i(TAG, "不显示Dialog-------------");
			diyDialog.dismiss();
			// Clearing the reference means a second stop only logs.
			diyDialog = null;
		}
		else{
			Log.i(TAG, "不显示Dialog------null-------");
		}
	}
	
	public void startDIYProgressDialog(){
		diyDialog = DIYProgressDialog.createDialog(context);
		diyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// mHandler here is the controller's field, captured by this anonymous listener;
				// the new dialog's own mHandler stays null.
				mHandler.sendEmptyMessage(13364);
			}
		});
		diyDialog.show();
	}
}
