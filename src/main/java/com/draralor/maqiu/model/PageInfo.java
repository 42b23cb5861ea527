/*
 * Holds one page position of a paged reply as Gson reads it from page_index and total_page; a key
 * missing from the reply leaves its field at 0.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PageInfo implements Serializable {
	/**
	 * 分页信息
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("page_index")
	private int pageIndex;

	@SerializedName("total_page")
	private int totalPage;

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTotalPage() {
		return totalPage;
	}
}
