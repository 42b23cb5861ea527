/*
 * Gson target for one page of comments: the comment_list array becomes a list of RemarkInfo and
 * the page object becomes a PageInfo, so callers receive the entries together with their paging
 * data.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RemarkInfos implements Serializable{
	
	
	private static final long serialVersionUID = 4390969711329150306L;
	
	@SerializedName("comment_list")
	private List<RemarkInfo> remarkInfos;
	
	@SerializedName("page")
	private PageInfo pageInfo;

	public void setRemarkInfos(List<RemarkInfo> remarkInfos) {
		this.remarkInfos = remarkInfos;
	}

	public List<RemarkInfo> getRemarkInfos() {
		return remarkInfos;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}
	
}
