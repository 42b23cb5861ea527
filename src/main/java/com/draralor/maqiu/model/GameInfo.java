/*
 * Serializable holder for one game's listing data, with a private field and a getter and setter
 * pair per attribute and no logic between them. Alongside the fields it defines string constants
 * naming storage columns and int constants giving column positions. Code that reads or writes rows
 * can use these to refer to each attribute by a shared name and index. Nothing here checks values:
 * every field keeps whatever was last set, numbers start at zero and strings at null.
 */
package com.draralor.maqiu.model;

import java.io.Serializable;

public class GameInfo implements Serializable {
	/**
	 * 游戏信息
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Fields use an m prefix and underscores that mirror the column names, such as mThumbnail_Url
	 * for thumbnail_url, while most accessors keep the underscore and drop the prefix.
	 */
	private String mName;
	private String mThumbnail_Url;
	private String mSwf_Url;
	private String mDescription;
	private int mRecommendation;
	private String mTips;
	private String mTags;
	private String mGame_Tag;
	private String mCategory;
	private int mFeature_Type;// 爆款游戏还是老妖游戏等的
	private int mPlay_count;
	private String mCreated;
	private int mFavorite;
	private int mRotation;
	private int mLoaded;
	private int mLoadedProgress;

	/**
	 * The only long field, so sizes beyond the int range fit; its column name is the plain string
	 * size.
	 */
	private long mGameSize;

	/**
	 * The only float field; its accessors are getGameRating and setGameRating, so they do not
	 * follow the field name.
	 */
	private float mRating;

	private int mComments;

	private int mNewG;

	// 表对列的对应

	public final static String NAME = "name";
	public final static String THUMBNAILURL = "thumbnail_url";
	public final static String SWFURL = "swf_url";
	public final static String DESCRIPTION = "description";
	public final static String RECOMMENDATION = "recommendation";
	public final static String TIPS = "tips";
	public final static String TAGS = "tags";
	public final static String GAMETAG = "game_tag";
	public final static String CATEGORY = "category";
	public final static String FEATURE = "feature_type";// 爆款游戏还是老妖游戏等的
	public final static String PLAYCOUNT = "play_count";
	public final static String CREATE = "created";
	public final static String FAVORITE = "favorite";
	public final static String ROTATION = "rotation";
	public static final String LOADED = "loaded";
	/**
	 * LOADEDPROGRESS and the size, rating, comments and new names after it have no COLUMN_ index
	 * below; only the fifteen names up to LOADED have positions.
	 */
	public static final String LOADEDPROGRESS = "loadedprogress";
	public static final String GAME_SIZE = "size";

	public static final String RATING = "rating";
	public static final String COMMENTS = "comments";
	public static final String NEW = "new";
	// 列号
	public final static int COLUMN_NAME = 0;
	public final static int COLUMN_THUMBNAILURL = 1;
	public final static int COLUMN_SWFURL = 2;
	public final static int COLUMN_TIPS = 3;
	public final static int COLUMN_TAGS = 4;
	public final static int COLUMN_GAMETAG = 5;
	public final static int COLUMN_CATEGORY = 6;
	public final static int COLUMN_CREATE = 7;
	public final static int COLUMN_DESCRIPTION = 8;
	public final static int COLUMN_RECOMMENDATION = 9;
	public final static int COLUMN_FEATURE = 10;
	public final static int COLUMN_PLAYCOUNT = 11;
	public final static int COLUMN_FAVORITE = 12;
	public final static int COLUMN_ROTATION = 13;
	public final static int COLUMN_LOADED = 14;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getThumbnail_Url() {
		return mThumbnail_Url;
	}

	public void setThumbnail_Url(String thumbnailUrl) {
		this.mThumbnail_Url = thumbnailUrl;
	}

	public String getSwf_Url() {
		return mSwf_Url;
	}

	public void setSwf_Url(String swfUrl) {
		this.mSwf_Url = swfUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public int getRecommendation() {
		return mRecommendation;
	}

	public void setRecommendation(int recommendation) {
		this.mRecommendation = recommendation;
	}

	public String getTips() {
		return mTips;
	}

	public void setTips(String tips) {
		this.mTips = tips;
	}

	public String getTags() {
		return mTags;
	}

	public void setTags(String tags) {
		this.mTags = tags;
	}

	public String getGame_Tag() {
		return mGame_Tag;
	}

	public void setGame_Tag(String gameTag) {
		this.mGame_Tag = gameTag;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public int getFeature_Type() {
		return mFeature_Type;
	}

	public void setFeature_Type(int featureType) {
		this.mFeature_Type = featureType;
	}

	public int getPlay_count() {
		return mPlay_count;
	}

	public void setPlay_count(int playCount) {
		this.mPlay_count = playCount;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		this.mCreated = created;
	}

	public int getFavorite() {
		return mFavorite;
	}

	public void setFavorite(int favorite) {
		this.mFavorite = favorite;
	}

	public int getRotation() {
		return mRotation;
	}

	public void setRotation(int rotation) {
		this.mRotation = rotation;
	}

	public int getLoaded() {
		return mLoaded;
	}

	public void setLoaded(int loaded) {
		this.mLoaded = loaded;
	}

	public int getLoadedProgress() {
		return mLoadedProgress;
	}

	public void setLoadedProgress(int loadedProgress) {
		this.mLoadedProgress = loadedProgress;
	}

	public long getGameSize() {
		return mGameSize;
	}

	public void setGameSize(long gameSize) {
		this.mGameSize = gameSize;
	}

	public float getGameRating() {
		return mRating;
	}

	public void setGameRating(float rating) {
		this.mRating = rating;
	}

	public int getGameComments() {
		return mComments;
	}

	public void setGameComments(int comments) {
		this.mComments = comments;
	}

	/**
	 * getGameNew and setGameNew expose mNewG, which is stored under the column name new.
	 */
	public int getGameNew() {
		return mNewG;
	}

	public void setGameNew(int newG) {
		this.mNewG = newG;
	}

}
