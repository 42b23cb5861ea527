/*
 * Builds toasts without showing them, so callers must call show() themselves. Text toasts come
 * from makeText, taking either a string or a string resource id. Custom-view toasts share
 * getCustomerToast and then get a short or long duration.
 */
package com.draralor.maqiu.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {
	
	/**
	 * Centres the toast with zero offsets and uses v as its whole content.
	 */
	private static Toast getCustomerToast(Context context, View v) {
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(v);
		return toast;
	}
	
	public static Toast getShortPeriodToast(Context context, String msg) {
		return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	}
	
	public static Toast getLongPeriodToast(Context context, String msg) {
		return Toast.makeText(context, msg, Toast.LENGTH_LONG);
	}
	
	/**
	 * Resolves resId to its text before building the toast.
	 */
	public static Toast getShortPeriodToast(Context context, int resId) {
		return Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
	}
	
	public static Toast getLongPeriodToast(Context context, int resId) {
		return Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG);
	}
	
	public static Toast getShortPeriodCustomerToast(Context context, View v) {
		Toast toast = getCustomerToast(context, v);
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}
	
	public static Toast getLongPeriodCustomerToast(Context context, View v) {
		Toast toast = getCustomerToast(context, v);
		toast.setDuration(Toast.LENGTH_LONG);
		return toast;
	}
}
