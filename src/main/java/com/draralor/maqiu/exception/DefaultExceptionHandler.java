/*
 * Acts as the process-wide uncaught-exception handler: it passes each uncaught throwable to the
 * handler it wrapped, or, when it wrapped none, waits 200 ms and kills the app's own process.
 */
package com.draralor.maqiu.exception;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	// constructor
	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		if(defaultExceptionHandler != null){
			defaultExceptionHandler.uncaughtException(t, e);
		}else{
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
			}
			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
	}
}
