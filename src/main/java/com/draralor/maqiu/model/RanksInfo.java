/*
 * Gson target for the rating summary of all games: the JSON array under statics_list becomes a
 * list of RatingInfo, left null when the key is absent.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/*
 * 获取所有游戏平均分数以及评论数所对应的json实体类
 */
public class RanksInfo implements Serializable {

	/**
	 * 所有游戏的评分信息
	 */
	private static final long serialVersionUID = 8304256684977038316L;

	@SerializedName("statics_list")
	private List<RatingInfo> ratingInfos;

	public void setRatingInfos(List<RatingInfo> ratingInfos) {
		this.ratingInfos = ratingInfos;
	}

	public List<RatingInfo> getRatingInfos() {
		return ratingInfos;
	}

}
