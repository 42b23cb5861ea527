/*
 * Gson target for the outcome of an operation, holding the result and msg keys as plain strings.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResultInfo implements Serializable{

	
	/**
	 * 操作返回结果实体类
	 */
	private static final long serialVersionUID = 2787755486982563337L;
	
	@SerializedName("result")
	private String isSuccessful;

	@SerializedName("msg")
	private String message;
	
	public void setSuccessful(String isSuccessful) {
		this.isSuccessful = isSuccessful;
	}

	/**
	 * Despite its name this returns the raw result text, not a boolean, so callers must compare
	 * the string themselves.
	 */
	public String isSuccessful() {
		return isSuccessful;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
}
