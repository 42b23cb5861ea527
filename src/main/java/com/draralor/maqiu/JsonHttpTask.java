/*
 * Refreshes the local game catalog from the feed server on a background thread. doInBackground
 * reads a version file, and if its game_list version is newer than params[0] it downloads the
 * feed, rebuilds the gamelist table, keeps favourite rows in step, and returns a map of thumbnails
 * to fetch. onPostExecute then sends the handler the result, an optional app-update notice and the
 * sorted category list. mIsRetry and mAppVersion, set during the background run, decide which of
 * these messages go out. setContext, setHelper and setHandler must be called before execute.
 */
package com.draralor.maqiu;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draralor.maqiu.sqlitehelper.GameSqliteHelper;
import com.draralor.maqiu.util.MLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpTask extends AsyncTask<Integer, Integer, Map<String, String>> {

	private static String HttpADDRESS = null;

	private GameSqliteHelper mSQL;
	private Handler responseHandler;
	private Context mContext;
	/**
	 * Set when a fetch or parse fails, or once the full feed is requested. A null result with this
	 * flag set means failure; without it, the list was already current.
	 */
	private boolean mIsRetry = false;
	/**
	 * 10000 is the floor, so only a larger version read from the server can trigger the update
	 * notice.
	 */
	private int mAppVersion = 10000;
	/**
	 * Category labels sent to the handler, without duplicates.
	 */
	private List<String> arraylist = new ArrayList<String>();

	@Override
	protected Map<String, String> doInBackground(Integer... params) {
		HttpADDRESS = mContext.getResources().getString(R.string.base_url)
				.concat("/feed/");
		String ret = null;
		try {
			String path = AppContent.mFilePath;
			File folder = new File(path);
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}
			// Seeds the categories from the stored list so they are still reported when no update
			// happens.
			intitArrayList();
			Log.d("mochi", "writed json");
			ret = loadJson(HttpADDRESS + "version_control.json");
			if (ret == null) {
				MLog.e(MLog.ERRORCODE.JSONFAILED);
				return null;
			}
			JSONObject versionctl = new JSONObject(ret);
			mAppVersion = versionctl.getInt("apk");
			int version = versionctl.getInt("game_list");
			Log.d("mochi", "version:" + version + " params[0]:" + params[0]);
			// the local game list is already up to date
			if (version <= params[0]) {
				return null;
			}
			// Set before the feed fetch, so any null result from this point on is reported as a
			// failure.
			mIsRetry = true;
			MLog.a(MLog.ACTIONCODE.DOWNJSON);
			ret = loadJson(HttpADDRESS + "m_feed_cn.json");
			if (ret == null) {
				MLog.e(MLog.ERRORCODE.JSONFAILED);
				return null;
			}
			JSONObject jsonObject = new JSONObject(ret);
			JSONArray array = jsonObject.getJSONArray("games");
			// The table and category list are cleared before any rows are added, so categories now
			// come only from the feed.
			mSQL.delete("gamelist");
			arraylist.clear();
			Log.d("mochi", "delete game list db first");
			AppContent.mNeedReLoadThumbnail = false;
			Map<String, String> pics_todo;
			pics_todo = new HashMap<String, String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String gametag = (String) obj.get("game_tag");
				File tmp = new File(path, gametag);
				String res = (String) obj.get("thumbnail_url");
				// A tag that falls outside the folder gets no thumbnail queued, but its row is
				// still stored.
				if (isInsideFolder(path, gametag)) {
					if (tmp.exists()) {
						tmp.delete();
					}
					pics_todo.put(gametag, res);
				}

				int p = 0;
				int f = 0;
				int r = 0;
				int l = 0;
				int n = 0;
				int pro = 0;
				String tags;
				if (obj.has("tags")) {
					tags = (String) obj.get("tags");
					// n is 0 for a game tagged "new" and 1 otherwise. With no tags field it stays
					// 0.
					if (tags.contains("new")) {
						n = 0;
					} else {
						n = 1;
					}
				}
				if (obj.has("rotation")) {
					if (obj.getBoolean("rotation")) {
						r = 1;
					}
				}

				if (obj.has("play_count")) {
					p = (Integer) obj.get("play_count");
				}

				String category = getCategory((String) obj.get("category"));
				if (!arraylist.contains(category)) {
					arraylist.add(category);
				}
				// keep favourite state and download progress of favourite games
				int isfav = AppContent.sqlhelp.getGameIsFavByTag(gametag,
						"favoritelist");
				if (isfav != -1) {
					l = 2;
					f = isfav;
					pro = 100;
				}
				String size = "0";
				if (obj.has("size")) {
					size = String.valueOf(obj.getInt("size"));
				}
				mSQL.addGameList((String) obj.get("name"), res, (String) obj
						.get("swf_url"), (String) obj.get("tips"), "123",
						gametag, category, (String) obj.get("created"),
						(String) obj.get("description"), (Integer) obj
								.get("recommendation"), (Integer) obj
								.get("feature_type"), p, f, r, l, size, "0",
						"0", n, pro, "gamelist");
				// Favourite games also get their favoritelist row rewritten from the fresh feed.
				if (l == 2) {
					mSQL.updateGameList((String) obj.get("name"), res,
							(String) obj.get("swf_url"), (String) obj
									.get("tips"), "123", gametag, category,
							(String) obj.get("created"), (String) obj
									.get("description"), (Integer) obj
									.get("recommendation"), (Integer) obj
									.get("feature_type"), p, f, r, l, size,
							"0", "0", n, pro, "favoritelist");
				}
				Log.d("mochi", "writed database");
			}

			Message m = new Message();
			m.arg1 = version;
			m.what = 2;
			// handleMessage is called directly, so message what 2, with the new version in arg1,
			// runs on this background thread instead of going through the queue.
			responseHandler.handleMessage(m);
			return pics_todo;
		} catch (JSONException e) {
			mIsRetry = true;
			return null;
		}
	}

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

	/**
	 * Reads column 7 (the category) of each stored row before advancing, for exactly getCount
	 * steps.
	 */
	private void intitArrayList() {
		Cursor c = AppContent.sqlhelp.getCursor("gamelist");
		String category;
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				category = c.getString(7);
				c.moveToNext();
				if (!arraylist.contains(category)) {
					arraylist.add(category);
				}
			}
		}
		c.close();
	}

	/**
	 * Maps the English feed names to localized strings. Any unrecognized name becomes the "others"
	 * label.
	 */
	private String getCategory(String category) {
		String gory;
		if (category.equals("Shooting")) {
			gory = mContext.getResources().getString(R.string.shooting);
		} else if (category.equals("Rhythm")) {
			gory = mContext.getResources().getString(R.string.rhythm);
		} else if (category.equals("Driving")) {
			gory = mContext.getResources().getString(R.string.driving);
		} else if (category.equals("Puzzles")) {
			gory = mContext.getResources().getString(R.string.puzzles);
		} else if (category.equals("Fighting")) {
			gory = mContext.getResources().getString(R.string.fighting);
		} else if (category.equals("Education")) {
			gory = mContext.getResources().getString(R.string.education);
		} else if (category.equals("Sports")) {
			gory = mContext.getResources().getString(R.string.sports);
		} else if (category.equals("Action")) {
			gory = mContext.getResources().getString(R.string.action);
		} else if (category.equals("Adventure")) {
			gory = mContext.getResources().getString(R.string.adventure);
		} else if (category.equals("Casino")) {
			gory = mContext.getResources().getString(R.string.casino);
		} else if (category.equals("Strategy")) {
			gory = mContext.getResources().getString(R.string.strategy);
		} else {
			gory = mContext.getResources().getString(R.string.others);
		}
		return gory;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {

		// On failure the handler gets what 3. On success it gets what 0 with the thumbnail map. An
		// up-to-date list also sends what 0, but with a null obj.
		if (result == null && mIsRetry) {
			Message m = new Message();
			m.what = 3;
			responseHandler.handleMessage(m);
		} else {
			Message m = new Message();
			m.obj = result;
			m.what = 0;
			responseHandler.sendMessage(m);
		}
		// The update notice, what 5, is sent only when the server's apk version exceeds both 10000
		// and the running app's version.
		if ((mAppVersion > 10000) && (mAppVersion > MLog.getCurVersion())) {
			MLog.a(MLog.ACTIONCODE.CHECKVERSION);
			Message m = new Message();
			m.arg1 = mAppVersion;
			m.what = 5;
			responseHandler.handleMessage(m);
		}
		// Sent last, as what 7, with the categories sorted in string order.
		Collections.sort(arraylist);
		Message m = new Message();
		m.obj = arraylist;
		m.what = 7;
		responseHandler.sendMessage(m);
	}

	public void setHelper(GameSqliteHelper sql) {
		mSQL = sql;
	}

	public void setHandler(Handler handler) {
		responseHandler = handler;
	}

	/**
	 * On HTTP 200 returns the body decoded as UTF-8. Any other status or exception sets mIsRetry,
	 * clears AppContent.mNeedReLoadThumbnail and returns null. Caching is off so that each call
	 * reaches the server.
	 */
	protected String loadJson(String adr) {
		String res = null;
		try {
			URL url = new URL(adr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20 * 1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(conn
						.getInputStream());
				// available() only sets the starting capacity; the buffer grows as bytes are
				// appended.
				ByteArrayBuffer baf = new ByteArrayBuffer(bis.available());
				int data = -1;
				while ((data = bis.read()) != -1) {
					baf.append((byte) data);
				}
				bis.close();
				res = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
				return res;
			} else {
				mIsRetry = true;
				AppContent.mNeedReLoadThumbnail = false;
			}
		} catch (Exception e) {
			Log.d("mochi", "loadJson " + e.toString());
			mIsRetry = true;
			AppContent.mNeedReLoadThumbnail = false;
		}
		return res;
	}
}
