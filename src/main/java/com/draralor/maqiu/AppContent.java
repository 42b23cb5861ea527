/*
 * Holds process-wide static state (download folder, screen size, flags and the shared database
 * helper) and a registry of running SwfHttpTask downloads keyed by game tag. Each registry entry
 * is a map with "tag" and "loader" keys, and the lookup, stop and removal helpers walk the list
 * and cast these values. Every registry helper does nothing while mloaderList is null, so the list
 * must be assigned before downloads can be tracked.
 */
package com.draralor.maqiu;

import android.app.Application;

import com.draralor.maqiu.sqlitehelper.GameSqliteHelper;
import com.draralor.maqiu.util.MLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppContent extends Application {

	private static AppContent instance = null;

	public static AppContent getInstance() {
		if (null == instance) {
			instance = new AppContent();
			// not the registered application: it works on the context of the one that is
			instance.attachBaseContext(MochiApplication.getInstance());
		}
		return instance;
	}

	public static int tab = 1;
	public static GameSqliteHelper sqlhelp = null;
	public static int notification_id = 19880121;
	public static int widthPixels = 0;
	public static int heightPixels = 0;
	public static String mFilePath;
	public static boolean mIsUpdateNow = false;
	public static boolean mNeedReLoadThumbnail = true;

	public static List<HashMap<String, Object>> mloaderList = null;

	/**
	 * Duplicates are not checked, so one tag can appear more than once.
	 */
	public static void addToLoadList(String tag, SwfHttpTask swfHttpTask) {
		if (mloaderList == null) {
			return;
		}
		HashMap<String, Object> swfLoader = new HashMap<String, Object>();
		swfLoader.put("tag", tag);
		swfLoader.put("loader", swfHttpTask);
		mloaderList.add(swfLoader);
	}

	public static int getSwfHttpTaskNum() {
		if (mloaderList == null) {
			return 0;
		} else {
			return mloaderList.size();
		}
	}

	/**
	 * Stops every download with both the task's stop flag and an interrupting cancel, then empties
	 * the registry.
	 */
	public static void pauseDownLoadGame() {
		if (mloaderList == null) {
			return;
		}
		Iterator<HashMap<String, Object>> it = mloaderList.iterator();
		while (it.hasNext()) {
			HashMap<String, Object> hashmap = it.next();
			SwfHttpTask loader = (SwfHttpTask) hashmap.get("loader");
			loader.setStopFlag();
			loader.cancel(true);
			it.remove();
		}
	}

	/**
	 * Unlike pauseDownLoadGame, this only sets each stop flag without cancelling, and it logs a
	 * cancel action for every tag it removes.
	 */
	public static void removeSwfHttpTask() {
		if (mloaderList == null) {
			return;
		}
		Iterator<HashMap<String, Object>> it = mloaderList.iterator();
		String tag = "";
		while (it.hasNext()) {
			HashMap<String, Object> hashmap = it.next();
			tag = (String) hashmap.get("tag");
			SwfHttpTask loader = (SwfHttpTask) hashmap.get("loader");
			loader.setStopFlag();
			it.remove();
			MLog.a(MLog.ACTIONCODE.CANCELDOWNGAME, tag);
		}
	}
	
	/**
	 * Returns the loader of the first entry whose tag matches, or null if there is none.
	 */
	public static SwfHttpTask getSwfHttpTask(String tag) {
		if (mloaderList == null) {
			return null;
		}
		String thetag = "";
		Iterator<HashMap<String, Object>> it = mloaderList.iterator();
		while (it.hasNext()) {
			HashMap<String, Object> hashmap = it.next();
			thetag = (String) hashmap.get("tag");
			if (!thetag.equals(tag)) {
				continue;
			}
			SwfHttpTask loader = (SwfHttpTask) hashmap.get("loader");
			return loader;
		}
		return null;
	}

	/**
	 * Removes every entry with this tag, not just the first one.
	 */
	public static void removeSwfHttpTask(String tag) {
		if (mloaderList == null) {
			return;
		}
		String thetag = "";
		Iterator<HashMap<String, Object>> it = mloaderList.iterator();
		while (it.hasNext()) {
			HashMap<String, Object> hashmap = it.next();
			thetag = (String) hashmap.get("tag");
			if (!thetag.equals(tag)) {
				continue;
			}
			SwfHttpTask loader = (SwfHttpTask) hashmap.get("loader");
			loader.setStopFlag();
			it.remove();
			MLog.a(MLog.ACTIONCODE.CANCELDOWNGAME, tag);
		}
	}
	
	/**
	 * Tag "abc" becomes "abc.swf.tmp" inside mFilePath. A name that resolves outside the folder is
	 * left untouched.
	 */
	public static void removeTmpFile(String tag) {
		tag = tag.concat(".swf");
		File file = new File(AppContent.mFilePath, tag+".tmp");
		if (!isInsideFolder(AppContent.mFilePath, tag+".tmp")) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * "files2" from passing as inside "files". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			String base = new File(folder, ".").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(folder, name).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
