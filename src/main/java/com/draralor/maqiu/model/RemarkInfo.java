/*
 * One player remark as Gson reads it: the star key fills rank as a float, comment fills content,
 * and created fills remarkDate, which is kept as the raw string.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RemarkInfo implements Serializable {
	/**
	 * 一条玩家评论
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("star")
	private float rank;

	@SerializedName("comment")
	private String content;

	@SerializedName("created")
	private String remarkDate;

	public float getRank() {
		return rank;
	}

	public String getContent() {
		return content;
	}

	public String getRemarkDate() {
		return remarkDate;
	}
}
