/*
 * Keeps a context statically and installs DefaultExceptionHandler as the default
 * uncaught-exception handler, wrapping whichever handler was there before. The instanceof check
 * stops repeated calls from nesting one wrapper inside another.
 */
package com.draralor.maqiu.exception;

import android.content.Context;

public class ExceptionHandler {
	protected static Context mContext;

	public static boolean register(Context pContext) {
		mContext = pContext;
		new Thread() {
			public void run() {
				UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
				if( !( currentHandler instanceof DefaultExceptionHandler )){
					Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
				}
			}
		}.start();
		
		// Returns true at once; the handler is installed by the started thread, so it may not be
		// in place yet when this returns.
		return true;
	}
	
	public static void register(Context pContext,String pUrl){
		register(pContext);
	}
}
