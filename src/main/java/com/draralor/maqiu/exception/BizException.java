/*
 * Carries an HTTP-style response code in a checked exception and classifies it: codes 500 to 599
 * count as server errors, 400 to 499 as client errors.
 */
package com.draralor.maqiu.exception;

public class BizException extends Exception {

	private static final long serialVersionUID = -1256276854614720821L;
	private int responseCode;

	public BizException(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public boolean isServerError(){
		return this.responseCode >= 500 && this.responseCode < 600;
	}
	
	public boolean isClientError(){
		return this.responseCode >= 400 && this.responseCode < 500;
	}
}
