/*
 * Starts an activity named by its class from the given context. Each redirectToNext overload
 * builds an explicit intent through getIntent, optionally adds flags, a bundle or one serializable
 * extra, and starts it at once.
 */
package com.draralor.maqiu.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class IntentUtil {
	
	private static Intent getIntent(Context context, Class<?> clz) {
		Intent intent = new Intent(context, clz);
		return intent;
	}
	
	/**
	 * Puts obj under the key name, where the target activity reads it back.
	 */
	private static Intent getSerializableIntent(Context context, Class<?> clz, String name, Serializable obj) {
		return getIntent(context, clz).putExtra(name, obj);
	}
	
	public static void redirectToNext(Context context, Class<?> clz) {
		context.startActivity(getIntent(context, clz));
	}
	
	/**
	 * Adds CLEAR_TOP and SINGLE_TOP, so an existing instance of the target comes forward and the
	 * activities above it are closed, rather than stacking a new copy.
	 */
	public static void redirectToNext(Context context, Class<?> clz, int flag) {
		context.startActivity(getIntent(context, clz).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}
	
	public static void redirectToNext(Context context, Class<?> clz, Bundle bd) {
		context.startActivity(getIntent(context, clz).putExtras(bd));
	}
	
	public static void redirectToNext(Context context, Class<?> clz, String name, Serializable obj) {
		context.startActivity(getSerializableIntent(context, clz, name, obj));
	}
}
