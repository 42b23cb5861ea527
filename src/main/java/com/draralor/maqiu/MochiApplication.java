/*
 * Holds process-wide state for the app: a statically reachable instance, a lazily created SQLite
 * helper for the "mochibox" database at version 2, and plain values (tab, notification id, screen
 * size, update and thumbnail flags) that screens set and read. onCreate records the instance and
 * opens the helper, so getInstance and getSqlhelp return that object once the framework has
 * started the application. getFilePath picks a storage directory the first time it is asked.
 */
package com.draralor.maqiu;

import android.app.Application;
import android.os.Environment;

import com.draralor.maqiu.sqlitehelper.GameSqliteHelper;
import com.draralor.maqiu.util.StringUtil;

public class MochiApplication extends Application {

	private static MochiApplication instance = null;

	private GameSqliteHelper sqlhelp;
	
	private int tab = 1;

	private String mFilePath;

	private int notification_id = 19880121;

	private int widthPixels = 0;

	private int heightPixels = 0;

	private boolean mIsUpdateNow = false;

	private boolean mNeedReLoadThumbnail = true; // 是否需要重新加载缩略图

	public void onCreate() {
		super.onCreate();
		instance = this;
		sqlhelp = new GameSqliteHelper(this, "mochibox", null, 2);
	}

	public static MochiApplication getInstance() {
		if (instance == null) {
			instance = new MochiApplication();
		}
		return instance;
	}

	public void setSqlhelp(GameSqliteHelper sqlhelp) {
		this.sqlhelp = sqlhelp;
	}

	/**
	 * Recreates the helper with the same name and version that onCreate uses when the field is
	 * null, for example after setSqlhelp(null).
	 */
	public GameSqliteHelper getSqlhelp() {
		if (sqlhelp == null) {
			sqlhelp = new GameSqliteHelper(this, "mochibox", null, 2);
		}
		return sqlhelp;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public int getTab() {
		return tab;
	}

	public void setNotification_id(int notification_id) {
		this.notification_id = notification_id;
	}

	public int getNotification_id() {
		return notification_id;
	}

	public void setWidthPixels(int widthPixels) {
		this.widthPixels = widthPixels;

	}

	public int getWidthPixels() {
		return this.widthPixels;
	}

	public void setHeightPixels(int heightPixels) {
		this.heightPixels = heightPixels;
	}

	public int getHeightPixels() {
		return this.heightPixels;
	}

	public void setIsUpdateNow(boolean need) {
		this.mIsUpdateNow = need;
	}

	public boolean isIsUpdateNow() {
		return this.mIsUpdateNow;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	/**
	 * Resolves lazily and caches the result: a null or empty path becomes external storage plus
	 * "/mochigames" when storage is mounted, else the app's internal files directory. A non-empty
	 * path given to setFilePath is returned unchanged.
	 */
	public String getFilePath() {
		if (StringUtil.isEmptyOrNull(mFilePath)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 		
            	mFilePath =  Environment.getExternalStorageDirectory().getAbsolutePath().concat("/mochigames");                   
            } else { 
            	mFilePath = getFilesDir().getAbsolutePath();
                                                
            } 
		}
		return mFilePath;
	}

	public void setNeedReLoadThumbnail(boolean need) {
		mNeedReLoadThumbnail = need;
	}

	public boolean isNeedReLoadThumbnail() {
		return mNeedReLoadThumbnail;
	}
}
