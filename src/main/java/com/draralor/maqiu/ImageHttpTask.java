/*
 * Downloads one game thumbnail into AppContent.mFilePath on a background thread and records it in
 * the database. doInBackground returns 1 after saving the file and 0 on any failure. onPostExecute
 * turns 0 into a retry-request message, and turns 1 into picture updates plus a done message.
 * setHelper and setHandler must both be called before execute.
 */
package com.draralor.maqiu;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draralor.maqiu.sqlitehelper.GameSqliteHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageHttpTask extends AsyncTask<String, Integer, Integer> {

	private GameSqliteHelper mSQL;
	private Handler responseHandler;
	private String mGameTag;
	private String mImageUrl;

	@Override
	protected Integer doInBackground(String... params) {
		// params[0] is the game tag, which also serves as the file name, and params[1] is the
		// image URL. A tag that resolves outside the folder returns 0 without any request.
		mGameTag = params[0];
		mImageUrl = params[1];
		if (!isInsideFolder(AppContent.mFilePath, mGameTag)) {
			Log.d("mochi", "load image failed " + mGameTag);
			return 0;
		}
		try {
			URL url = new URL(mImageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20 * 1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream input = new BufferedInputStream(
						conn.getInputStream());
				File file = new File(AppContent.mFilePath, mGameTag);
				Log.d("mochi", "load" + file);
				// The old file is replaced only after the server answers 200, so a failed request
				// leaves the previous image in place.
				if (file.exists()) {
					file.delete();
				}
				OutputStream output = new FileOutputStream(file);
				byte data[] = new byte[1024];
				long total = 0;
				while (true) {
					int count = input.read(data);
					if (count == -1)
						break;
					total += count;
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				return 1;
			}
		} catch (Exception e) {
			Log.d("mochi", "load image failed " + e.toString());
		}
		return 0;
	}

	/**
	 * Canonical paths plus a trailing separator: a tag such as "../x" or one naming a sibling
	 * folder is rejected, and an IOException counts as outside.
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

	public void setHelper(GameSqliteHelper sql) {
		mSQL = sql;
	}

	public void setHandler(Handler handler) {
		responseHandler = handler;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Message what 6 carries a tag-to-URL map so that the handler can queue this thumbnail
		// again.
		if (result == 0) {
			Map<String, String> pics_todo;
			pics_todo = new HashMap<String, String>();
			pics_todo.put(mGameTag, mImageUrl);
			Message m = new Message();
			m.obj = pics_todo;
			m.what = 6;
			responseHandler.sendMessage(m);
			Log.d("mochi", "need reLoadThumbnail " + mImageUrl);
		} else if(result == 1){
			// The favoritelist row is updated only if the game is already there. Message what 1
			// then signals success.
			mSQL.modifyPictrue(mGameTag, mImageUrl, "gamelist");
			if (mSQL.findGameByTag(mGameTag, "favoritelist")) {
				mSQL.modifyPictrue(mGameTag, mImageUrl, "favoritelist");
			}
			responseHandler.sendEmptyMessage(1);
		}
	}

}
