/*
 * Gson target for one game's comment count: the JSON keys comment_count and game_id fill
 * gameComments and gameId, and the getters and setters only pass those values through unchanged.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CmmtInfo implements Serializable {

	private static final long serialVersionUID = 8081579644999052303L;

	@SerializedName("comment_count")
	private int gameComments;
	
	@SerializedName("game_id")
	private String gameId;

	public void setGameComments(int gameComments) {
		this.gameComments = gameComments;
	}

	public int getGameComments() {
		return gameComments;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameId() {
		return gameId;
	}
	
	
}
