/*
 * Shows short toasts with a custom layout, a shared progress dialog and the package's version
 * name. Both showLoadingView overloads share one static dialog: a show call stores a new dialog in
 * the field, and a hide call dismisses whichever dialog was stored last, so show and hide calls
 * must pair up.
 */
package com.dorvinix.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.lan.R;

public class Constant {
	
	private static ProgressDialog loadingFragment;
	/**
	 * Holds the last dialog opened by either overload. A second show before a hide overwrites it,
	 * and the next hide then dismisses only the newer dialog.
	 */
	private static ProgressDialog dialog;
	private static Activity context;
	
	/**
	 * Toast 提示的方法
	 */
	public static void makeToast(final Context context ,final String message){
		// Worker threads have no looper of their own: their toasts are shown on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Runs makeToast again on the main thread, where the check above passes.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					makeToast(context, message);
				}
			});
			return;
		}
		View v = LayoutInflater.from(context).inflate(R.layout.view_toast_small, null);
		TextView t = (TextView) v.findViewById(R.id.textView);
		t.setText(message);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
		toast.show();
	}
	/**
	 * 显示加载图片
	 */
	//仅提示正在加载
	public static void showLoadingView(Context context,boolean visable){
		if(visable){
			dialog = ProgressDialog.show(context,  "", "正在加载,请稍等...");
			// The back key can close this dialog but a touch outside it cannot; the custom-message
			// overload sets neither option.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
		}else{
			if(dialog!=null){
				dialog.dismiss();
			}
		}
	}
	
	//可以自定义提示文字
	public static void showLoadingView(Context context,boolean visable,String Msg){
		if(visable){
			dialog = ProgressDialog.show(context,  "", Msg);
		}else{
			if(dialog!=null){
				dialog.dismiss();
			}
		}
	}
	
	public void startActivity(Class<?> form, Class<?> to){
		
	}

	// 获取版本名称
	public static String getVersionName(Context context) {
		String version = "";
		PackageManager manager = context.getPackageManager();
		try {
			// 获取包对象信息
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	
}
