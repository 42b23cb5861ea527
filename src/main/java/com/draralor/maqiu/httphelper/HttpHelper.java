/*
 * Wraps HttpURLConnection in a fluent builder: callers pick a mode, set a URL, headers and
 * optionally a body, then call send, which opens a fresh connection each time. The mode chooses
 * the method: GET for read, POST for the rest, with an X-OP header of Update or Delete. After
 * send, the getters read status, headers and body from the last connection, returning null, 0 or
 * -1 when none exists. Headers and body stay on the instance, so a second send repeats them.
 */
package com.draralor.maqiu.httphelper;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpHelper {
	public static final int CREATE_MODE = 0;
	public static final int READ_MODE = 1;
	public static final int UPDATE_MODE = 2;
	public static final int DELETE_MODE = 3;
	private HttpURLConnection connection;
	private URL url;
	private int mode;
	private Map<String, String> headerValues;
	private byte[] inputBuffer;
	/**
	 * Static, so the int constructor sets the body size for every instance created afterwards; it
	 * starts at 0.
	 */
	private static int STREAM_BUFFER_SIZE = 0;

	/**
	 * Both timeouts are in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 20000;

	public HttpHelper() {
		
	}
	
	public HttpHelper(int inputSize) {
		STREAM_BUFFER_SIZE = inputSize;
	}

	public HttpHelper createMode() {
		return mode(CREATE_MODE);
	}

	public HttpHelper readMode() {
		return mode(READ_MODE);
	}

	public HttpHelper updateMode() {
		return mode(UPDATE_MODE);
	}

	public HttpHelper deleteMode() {
		return mode(DELETE_MODE);
	}

	public HttpHelper mode(int mode) {
		// Keeps non-negative modes within 0 to 3, e.g. 5 becomes 1, read mode.
		this.mode = mode % 4;
		return this;
	}

	/**
	 * 设置url
	 * 
	 * @throws MalformedURLException
	 */
	public HttpHelper url(String url) throws MalformedURLException {
		this.url = new URL(url);
		return this;
	}

	/**
	 * 设置url
	 */
	public HttpHelper url(URL url) {
		this.url = url;
		return this;
	}

	/**
	 * 设置http请求头
	 */
	public HttpHelper header(String header, String value) {
		ensureHeaderValuesNotNull();
		// Setting the same header name again replaces the earlier value; the HashMap gives no
		// fixed sending order.
		headerValues.put(header, value);
		return this;
	}

	/**
	 * 写入body流
	 * */
	public HttpHelper body(InputStream instream) {
		// Reads at most STREAM_BUFFER_SIZE bytes and stops at end of stream or at a chunk starting
		// with byte 0. Only the bytes read are sent. Read errors are ignored.
		this.inputBuffer = new byte[STREAM_BUFFER_SIZE];
		int offs = 0;
		try {
			int count = 0;
			// With a size of 0 the loop never runs, the body stays empty and send writes nothing.
			while (offs < inputBuffer.length) {
				count = instream.read(inputBuffer, offs, inputBuffer.length - offs);
				if (count == -1 || inputBuffer[offs] == 0) {
					break;
				}
				offs += count;
			}
		} catch (IOException e) {
		}
		if (offs < inputBuffer.length) {
			// Trims to the bytes actually read, e.g. 10 of 1024 gives a 10-byte body.
			inputBuffer = Arrays.copyOf(inputBuffer, offs);
		}
		return this;
	}

	/**
	 * 发送http请求
	 * 
	 * @throws IOException
	 */
	public void send() throws IOException {
		// A previous connection is dropped first, so the getters always refer to the latest
		// request.
		if (this.connection != null) {
			this.connection.disconnect();
			this.connection = null;
		}
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		// 允许写入请求体 (a GET has none: asking for one would send it as a POST)
		connection.setDoOutput(mode != READ_MODE);
		// 连接服务器超时时间
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		// 读取服务器数据超时时间，连接成功后才开始计时
		connection.setReadTimeout(READ_TIMEOUT);

		// 设置url链接方式
		switch (mode) {
		case CREATE_MODE:
			connection.setRequestMethod("POST");
			break;
		case READ_MODE:
			connection.setRequestMethod("GET");
			break;
		case UPDATE_MODE:
			connection.setRequestMethod("POST");
			connection.addRequestProperty("X-OP", "Update");
			break;
		case DELETE_MODE:
			connection.setRequestMethod("POST");
			connection.addRequestProperty("X-OP", "Delete");
			break;
		}
		// 设置http头
		if (headerValues != null) {
			for (String header : headerValues.keySet()) {
				// setRequestProperty replaces any value already set under the same name, so a
				// caller's own X-OP header overrides the mode's.
				connection.setRequestProperty(header, headerValues.get(header));
			}
		}

		connection.setInstanceFollowRedirects(true);

		// Only a body of at least one byte is written.
		if (inputBuffer != null && inputBuffer.length > 0) {
			connection.getOutputStream().write(inputBuffer);
		}

		// If getOutputStream already connected, connect does nothing.
		connection.connect();
	}

	/**
	 * 判断http请求是否链接上
	 */
	public boolean isConnected() {
		// Reports only that send created a connection object, not that the server answered.
		return connection != null;
	}

	/**
	 * 判断是否成功返回
	 */
	public boolean isSuccessful() {
		if (connection == null)
			return false;
		try {
			// Blocks until the response arrives; 2xx counts as success, -1 only when caches are in
			// use, and any exception gives false.
			int status = connection.getResponseCode();
			return ((status >= 200) && (status < 300))
					|| ((status == -1) && connection.getUseCaches());
		} catch (Exception e) { 
		}
		return false;
	}

	/**
	 * 返回文本类型
	 */
	public String getContentType() {
		return connection == null ? null : connection.getContentType();
	}

	/**
	 * 返回内容长度
	 */
	public int getContentLength() {
		// 0 with no connection; the connection itself gives -1 when the length is unknown.
		return connection == null ? 0 : connection.getContentLength();
	}

	/**
	 * 返回编码方式
	 */
	public String getContentEncoding() {
		return connection == null ? null : connection.getContentEncoding();
	}

	/**
	 * 获取http返回码
	 */
	public int getResponseCode() throws IOException {
		return connection == null ? -1 : connection.getResponseCode();
	}

	/**
	 * 获取返回header
	 */
	public String getHeader(String header) {
		return connection == null ? null : connection.getHeaderField(header);
	}

	/**
	 * 以流形式返回Body
	 */
	public InputStream getBody() {
		if (connection != null) {
			try {
				// HttpURLConnection throws here for error statuses such as 404, so callers get
				// null rather than the error body.
				return connection.getInputStream();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * 以文本形式返回Body
	 */
	public String getBodyAsString() {
		if (connection != null) {
			InputStreamReader reader = null;
			try {
				String encoding = connection.getContentEncoding();
				String charset = getContentType(connection.getContentType());
				// Chooses the decompressing stream from the Content-Encoding header; any other
				// value is read raw.
				if ("gzip".equals(encoding)) {
					reader = new InputStreamReader(new GZIPInputStream(
							connection.getInputStream()), charset);
				} else if ("deflate".equals(encoding)) {
					reader = new InputStreamReader(new InflaterInputStream(
							connection.getInputStream()), charset);
				} else {
					reader = new InputStreamReader(connection.getInputStream(),
							charset);
				}
				StringBuilder result = new StringBuilder();
				char[] buffer = new char[1024];
				int count = 0;
				while ((count = reader.read(buffer)) > -1) {
					result.append(buffer, 0, count);
				}
				return result.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取Body编码方式，默认utf-8
	 */
	private String getContentType(String contentTypeString) {
		String charset = "UTF-8";
		if (contentTypeString != null) {
			String[] types = contentTypeString.split(";");
			for (String type : types) {
				type = type.trim();
				if (type.toLowerCase().startsWith("charset=")) {
					charset = type.substring("charset=".length());
				}
			}
			if (TextUtils.isEmpty(charset)) {
				charset = "UTF-8";
			}
		}
		return charset;
	}

	/**
	 * 确保headerValues已实例化
	 */
	private void ensureHeaderValuesNotNull() {
		if (headerValues == null) {
			headerValues = new HashMap<String, String>();
		}
	}
}
