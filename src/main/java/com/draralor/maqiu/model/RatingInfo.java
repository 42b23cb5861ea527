/*
 * Gson target for one game's rating entry, mapping star to a float rating, rank_count to a count
 * and game_id to the id; the accessors pass the values through unchanged.
 */
package com.draralor.maqiu.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RatingInfo implements Serializable{

	private static final long serialVersionUID = 706781977544157856L;
	
	@SerializedName("star")
	private float gameRating;

	
	/**
	 * The count is read from rank_count, not from the comment_count key that CmmtInfo reads.
	 */
	@SerializedName("rank_count")
	private int gameComments;
	
	@SerializedName("game_id")
	private String gameId;

	
	
	public void setGameRating(float gameRating) {
		this.gameRating = gameRating;
	}

	public float getGameRating() {
		return gameRating;
	}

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
