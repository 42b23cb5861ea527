/*
 * Builds swf_view.html in AppContent.mFilePath on a background thread from a raw resource
 * template, filling in a swf name and the screen size. doInBackground needs the Context from
 * setContext to read the template and the Handler from setHandler to report SUCCESS or FAILED, so
 * both must be set before execute. The output file is deleted and rewritten on every run.
 */
package com.draralor.maqiu;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLWriter extends AsyncTask<String, Integer, Boolean> {
	private Handler _h;
	private Context mContext;
	private static String htmlText;
	public File file;
	public static final int FAILED = 0;
	public static final int SUCCESS = 1;

	@Override
	protected Boolean doInBackground(String... params) {
		String path = AppContent.mFilePath;
		File folder = new File(path);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
		file = new File(path, "swf_view.html");
		try {
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			Log.i("mochi", e.toString());
		}
		InputStream in = mContext.getResources().openRawResource(
				R.raw.swf_view_html);
		try {
			htmlText = inputStream2String(in);
		} catch (IOException e1) {
			Log.i("mochi", "htmltext read failed." + e1.toString());
			return false;
		}
		// "1" means landscape: width and height are swapped
		boolean isLandscape = params[1].equals("1");
		// These patterns are regexes, so the dot matches any character. params[0] is a replacement
		// string, so a "$" or "\" in it is treated specially.
		Pattern p = Pattern.compile("target.swf");
		Matcher m = p.matcher(htmlText);
		String htmlString = m.replaceAll(params[0]);
		m = Pattern.compile("screenwidth").matcher(htmlString);
		// For example, width 480 and height 800 in landscape turn screenwidth into 800 and
		// screenheight into 480.
		if (isLandscape) {
			htmlString = m.replaceAll(String.valueOf(AppContent.heightPixels));
		} else {
			htmlString = m.replaceAll(String.valueOf(AppContent.widthPixels));
		}
		m = Pattern.compile("screenheight").matcher(htmlString);
		if (isLandscape) {
			htmlString = m.replaceAll(String.valueOf(AppContent.widthPixels));
		} else {
			htmlString = m.replaceAll(String.valueOf(AppContent.heightPixels));
		}

		Log.d("mochi", htmlString);

		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Encoded with the platform default charset, the same one used to decode the template.
			fos.write(htmlString.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.i("mochi", "html file can't write.");
			return false;
		}
		return true;
	}

	/**
	 * Copies the stream byte by byte, closes it, and decodes the bytes with the platform default
	 * charset.
	 */
	private String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;
		while ((i = is.read()) != -1) {
			baos.write(i);
		}
		is.close();
		return baos.toString();
	}

	public void setHandler(Handler mHandler) {
		_h = mHandler;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			_h.sendEmptyMessage(SUCCESS);
		} else {
			_h.sendEmptyMessage(FAILED);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
