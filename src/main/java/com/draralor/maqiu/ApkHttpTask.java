/*
 * Downloads an apk over HTTP on a background thread into a named file under AppContent.mFilePath
 * and reports to a Handler supplied by the caller. doInBackground resets the target file and hands
 * off to loadApkFile. loadApkFile streams the body in chunks, rejects content whose first chunk
 * fails isApkFile, and posts PROGRESS messages with a percentage in arg1. onPostExecute then posts
 * LOADED or FAILED. setHandler must be called before execute, because the worker loop and
 * onPostExecute both send through _h without a null check.
 */
package com.draralor.maqiu;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ApkHttpTask extends AsyncTask<String, Integer, File> {

	/**
	 * Codes carried in Message.what: FAILED and LOADED end the task, and PROGRESS carries the
	 * whole percentage in arg1.
	 */
	public static final int FAILED = 0;
	public static final int LOADED = 1;
	public static final int PROGRESS = 2;
	private Handler _h;
	private int apkSize = 0;
	private int loadedSize = 0;
	private File apkfile = null;

	private ProgressBar probar = null;
	private int loadedPro = 0;

	@Override
	protected File doInBackground(String... params) {
		// params[0] is the download URL and params[1] the file name. The file is deleted and
		// recreated empty so that the append-mode stream in loadApkFile starts from zero bytes.
		String path = AppContent.mFilePath;
		apkfile = new File(path, params[1]);
		if (apkfile.exists()) {
			apkfile.delete();
		}
		try {
			apkfile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.d("mochi", "" + params[0]);
		String apkUrl = params[0];
		File file = null;
		try {
			file = loadApkFile(apkUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the connection throws, when the reply is neither 200 nor 206, or when the
		// first chunk is not a zip.
		return file;
	}

	@Override
	protected void onPostExecute(File result) {
		Log.d("mochi", "onPostExecute" + result);
		Message msg = new Message();
		if (result == null) {
			msg.what = FAILED;
			_h.sendMessage(msg);
		} else {
			msg.what = LOADED;
			_h.sendMessage(msg);
		}

		super.onPostExecute(result);
	}
	


	@Override
	protected void onPreExecute() {
		Log.d("mochi", "onPreExecute");
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d("mochi", "onProgressUpdate" + values[0]);
		if (probar != null) {
			Log.d("mochi", "onProgressUpdate" + values[0]);
			probar.setProgress(values[0]);
		}
		super.onProgressUpdate(values);
	}

	public void setHandler(Handler h) {
		_h = h;
	}

	/**
	 * Applies the last computed percentage at once, so a bar attached in the middle of a download
	 * shows the current state.
	 */
	public void setProgressBar(ProgressBar progress) {
		probar = progress;
		if (probar != null) {
			probar.setProgress(loadedPro);
		}
	}

	private File loadApkFile(String apkUrl) throws IOException {

		URL url = new URL(apkUrl);
		URLConnection conn = url.openConnection();
		Log.d("mochi", "loadApkFile" + apkUrl);
		Log.d("mochi", "localApkFile" + apkfile);

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setAllowUserInteraction(true);
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setRequestMethod("GET");
		Log.d("mochi", "httpConn.connect()");

		httpConn.connect();

		int response = httpConn.getResponseCode();
		if (response == HttpURLConnection.HTTP_OK
				|| response == HttpURLConnection.HTTP_PARTIAL) {
			// Opened in append mode, so it depends on doInBackground having emptied the file
			// first.
			FileOutputStream fileOutput = new FileOutputStream(apkfile, true);
			apkSize = httpConn.getContentLength();
			Log.d("mochi", "fileSize" + apkSize);
			InputStream in = httpConn.getInputStream();
			// a size of -1 is unknown (a chunked reply): read to the end
			while (apkSize > 1 || apkSize == -1) {
				byte[] buffer;
				// Asks for at most the bytes still expected, in chunks of up to 1024. With an
				// unknown size every read asks for 1024.
				if (apkSize == -1 || (apkSize - loadedSize) > 1024) {
					buffer = new byte[1024];
				} else {
					buffer = new byte[apkSize - loadedSize];
				}
				int read = in.read(buffer);
				if (read == -1) {
					break;
				}
				// the first chunk must carry the zip signature of an apk
				if (loadedSize == 0) {
					if (!isApkFile(buffer, read)) {
						fileOutput.close();
						return null;
					}
				}
				fileOutput.write(buffer, 0, read);
				loadedSize += read;
				int temppro = getProgress(loadedSize);
				// Only a rise in whole percent posts a message, except that 100 is posted on every
				// chunk that reaches it.
				if (temppro > loadedPro || temppro==100) {
					loadedPro = temppro;
					Message msg = new Message();
					msg.what = PROGRESS;
					msg.arg1 = loadedPro;
					_h.sendMessage(msg);
				}
			}
			fileOutput.close();
			in.close();
			return apkfile;
		}
		return null;
	}

	/**
	 * Whole percent, truncated: 1536 of 2048 bytes gives 75. An unknown or tiny size (apkSize of 1
	 * or less) always gives 0, so chunked replies report no progress.
	 */
	private int getProgress(int loaded) {
		if (apkSize > 1) {
			return (int) (((float) loaded / apkSize) * 100);
		} else {
			return 0;
		}
	}

	/**
	 * Requires more than four bytes in the first read before comparing the first four against the
	 * zip signature. A first read of four bytes or fewer fails the download even if the data is
	 * valid.
	 */
	private boolean isApkFile(byte[] buffer, int size) {
		if (size <= 4) {
			return false;
		}
		if (buffer[0] == 0x50 && buffer[1] == 0x4b && buffer[2] == 0x03
				&& buffer[3] == 0x04) {
			return true;
		}
		return false;
	}
}
