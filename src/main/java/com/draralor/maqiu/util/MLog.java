/*
 * Records app and game events and sends them to a logging server, keeping any that fail to send in
 * a local file. init caches device, user and version fields and prepares the file and a background
 * LogHandler thread. a and e then push a record onto the shared LogsToHandle stack and wake or
 * start that thread. The thread pops records one at a time and posts each one; after a successful
 * post it also sends the stored file. init must run before a, e or stopThread, because they use
 * logHandlerThread and the cached fields.
 */
package com.draralor.maqiu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.draralor.maqiu.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Stack;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MLog{
	private static String CHANNELID;
	private static String LOGFILEPATH;
	/**
	 * 5 × 1048576 = 5242880 bytes; saveLog deletes the file once it grows past this.
	 */
	private static final long MAXSIZE = 1048576 * 5;
	private static File logFile;
	private static int versionScale = 10000;
	/**
	 * Each code is written as the third field of a record; ERRORCODE values share that field.
	 */
	public enum ACTIONCODE{
		ACTIVATION(100),
		OPENAPP(101),
		CHECKVERSION(102),
		DOWNJSON(103),
		DOWNGAME(104),
		OPENGAME(105),
		EXITGAME(106),
		FAVOGAME(107),
		DELEGAME(108),
		STARTDOWNGAME(109),
		CANCELDOWNGAME(110),
		EXITAPP(111),
		INSTALLAPP(300);
		private int code;
		private ACTIONCODE(int actioncode){
			this.code = actioncode;
		}
	}
	public enum ERRORCODE{
		JSONFAILED(200),
		GAMEFAILED(201);
		private int code;
		private ERRORCODE(int errorcode){
			this.code = errorcode;
		}
	}
	private static Context mcontext;
	private static String UID = null;
	private static String IMEI = null;
	private static String MODEL = null;
	private static String OSVERSION = null;
	private static String FLASHVERSION = null;
	private static int VERSION =versionScale;
	/**
	 * Only one handler thread exists at a time; init replaces it only when it is missing or has
	 * terminated.
	 */
	private static LogHandler logHandlerThread = null;
	private static String BASE_URL=null; 
	/**
	 * Set by getOrCreatUid when it creates a new uid, so the first init on a device queues one
	 * INSTALLAPP record.
	 */
	private static boolean mActivation=false;
	/**
	 * A LIFO stack, so the newest record is sent first; it is also the monitor that the handler
	 * thread waits on.
	 */
	private static Stack<LogToHandle> LogsToHandle = new Stack<LogToHandle>();
	public static int getCurVersion(){
		return VERSION;
	}
	/**
	 * Reading the uid comes before the mActivation check and the thread setup comes before it too,
	 * because queuing INSTALLAPP needs both.
	 */
	public static void init(Context context, String flashVesion){
		mcontext = context;
		FLASHVERSION = flashVesion;
		BASE_URL = mcontext.getResources().getString(R.string.log_url);
		UID = getOrCreatUid();
		IMEI = getIMEI();
		MODEL = getModel();
		OSVERSION = getOSVersion();
		// If the package lookup fails or the name is not a number, getVersion falls back to 0.9,
		// giving 9000.
		VERSION = (int) (getVersion()*versionScale);
		CHANNELID = getChannelId();
		LOGFILEPATH = mcontext.getFilesDir().getAbsolutePath();
		File folder = new File(LOGFILEPATH);
		if (!folder.isDirectory()){
            folder.mkdirs();
        }
		logFile = new File(LOGFILEPATH, "mlogin.log");
		try {
			if(!logFile.exists()){
				logFile.createNewFile();
				Log.d("mochi","createNewFile()"+logFile.toString());
			}
		} catch (Exception e) {
			Log.d("mochi",e.toString());
		}
		
		if (logHandlerThread == null) {
			logHandlerThread = new LogHandler();
			logHandlerThread.setPriority(4);
		}else if(logHandlerThread.getState() == Thread.State.TERMINATED){
			logHandlerThread = new LogHandler();
			logHandlerThread.setPriority(4);
		}
		if(mActivation){
			mActivation=false;
			a(ACTIONCODE.INSTALLAPP);
		}	
		// Wakes or starts the thread so that records queued before this call are handled.
		checkLogsToHandle();
	}
	public static String getChannelId(){
		return mcontext.getResources().getString(R.string.channel_id);
	}
	public static String getUserId(){
		return UID;
	}
	/**
	 * For example, versionName "1.25" parses to 1.25, which init scales to 12500.
	 */
	private static Double getVersion(){
		String packagename = mcontext.getPackageName();
		Double version = 0.9;
		try {
			PackageInfo pi=mcontext.getPackageManager().getPackageInfo(packagename, 0);
	        version = Double.parseDouble(pi.versionName);
		} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getVersionName(){
		String versionName = null;
		try {
			versionName = mcontext.getPackageManager().getPackageInfo(mcontext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	private static String getModel(){
		return Build.MODEL;
	}
	private static String getOSVersion(){
		return Build.VERSION.RELEASE;
	}
	/**
	 * Keeps the preset default only when no telephony service is returned.
	 */
	private static String getIMEI(){
		TelephonyManager mphonemanger = (TelephonyManager)mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "000000000000000";
		if (mphonemanger!=null) {
			imei = mphonemanger.getDeviceId();
		}
		return imei;
	}
	/**
	 * The uid is stored once in the "uuid_info" preferences, with commit writing it synchronously,
	 * so later launches reuse the same value.
	 */
	private static String getOrCreatUid(){
		SharedPreferences spuuid = mcontext.getSharedPreferences("uuid_info", 0);
		String uuid ;
		if (!spuuid.contains("uuid")) {
			  UUID random = UUID.randomUUID();
			  uuid  = random.toString();
			  SharedPreferences.Editor editor = spuuid.edit();
			  editor.putString("uuid", uuid);
			  editor.commit();
			  mActivation=true;
		}else{
			uuid  = spuuid.getString("uuid", "uuid");
		}
		return uuid;
	}
	/**
	 * Parses the asset model.xml and returns the id attribute of the first Model element whose
	 * name equals mModel, or "000" when none matches.
	 */
	private static String findIdByModel(String mModel){
		String kModelElementName = "Model";
		InputStream inStream = null;
		DocumentBuilderFactory docBFactory =DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder =null;
		Document doc =null;
		try {
			inStream = mcontext.getAssets ().open ("model.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			docBuilder = docBFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			doc = docBuilder.parse(inStream);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Element docEle = doc.getDocumentElement();
		NodeList nList = docEle.getElementsByTagName(kModelElementName);
		
		if(nList !=null && nList.getLength() >0){
			Log.d("mochi","Model node count: " + nList.getLength());
			for (int i = 0; i < nList.getLength(); i++) {
				Element model_ele = (Element) nList.item(i);
				String name = model_ele.getAttribute("name");
				String id = model_ele.getAttribute("id");
				Log.d("mochi","name " + name + " id "+id);
				if (mModel.equals(name)) {
					return id;
				}
			}
		}
		return "000";
	}
	/**
	 * Interrupting ends the run loop; a later init sees the thread TERMINATED and builds a new
	 * one.
	 */
	public static void stopThread(){
		logHandlerThread.interrupt();
	}
	/**
	 * A record joins ten fields with "%": version, time in ms, code, game tag ("NAN" here), uid,
	 * IMEI, model, channel, OS version and flash version.
	 */
	public static void a(ACTIONCODE actioncode){
	    String time = getTimeInMillis();
		LogsToHandle.add(new LogToHandle(VERSION+"%"+time+"%"+actioncode.code+"%NAN%"+UID+"%"+IMEI+"%"+MODEL+"%"+CHANNELID+"%"+OSVERSION+"%"+FLASHVERSION));
		startLogHandler();
	}
	/**
	 * Same record as above, with gametag in place of "NAN".
	 */
	public static void a(ACTIONCODE actioncode,String gametag){
	    String time = getTimeInMillis();
		LogsToHandle.add(new LogToHandle(VERSION+"%"+time+"%"+actioncode.code+"%"+gametag+"%"+UID+"%"+IMEI+"%"+MODEL+"%"+CHANNELID+"%"+OSVERSION+"%"+FLASHVERSION));
		startLogHandler();
	}
	public static void e(ERRORCODE errorcode){
	    String time= getTimeInMillis();
		LogsToHandle.add(new LogToHandle(VERSION+"%"+time+"%"+errorcode.code+"%NAN%"+UID+"%"+IMEI+"%"+MODEL+"%"+CHANNELID+"%"+OSVERSION+"%"+FLASHVERSION));
		startLogHandler();
	}
	/**
	 * A WAITING thread is notified and a NEW one is started; a running thread finds the record on
	 * its next loop.
	 */
	private static void startLogHandler(){
		if(logHandlerThread.getState() == Thread.State.WAITING){
			checkLogsToHandle();
		}
		if(logHandlerThread.getState() == Thread.State.NEW){
			logHandlerThread.start();
		}	
	}
	private static String getTimeInMillis(){
		Calendar calendar = Calendar.getInstance();
		return String.valueOf(calendar.getTimeInMillis());
	}
	/**
	 * Writes only to logcat and is never queued or sent.
	 */
	public static void i(int infocode){
		Log.i("infocode", ""+infocode);
	}
	private static class LogToHandle{
		public String _log;
		
		public LogToHandle(String log){
			_log = log;
		}
		
	}
	/**
	 * notifyAll must be called while holding the LogsToHandle monitor, since that is the object
	 * the handler waits on.
	 */
	private static void checkLogsToHandle() {
		Log.d("mochi","checkLogsToHandle");
		synchronized (LogsToHandle) {
			LogsToHandle.notifyAll();
		}
		if(logHandlerThread.getState() == Thread.State.NEW){
			logHandlerThread.start();
		}
	}
	private static class LogHandler extends Thread{
		
		@Override
		public void run() {
			try {
			    do {
					synchronized (LogsToHandle) {
						// Waits only when the stack is empty; a notify from a, e or init resumes
						// it.
						if(LogsToHandle.size() == 0){
							LogsToHandle.wait();
						}
					}
					if(LogsToHandle.size()!=0){
						Log.d("mochi","LogsToHandle.size()!=0");
						LogToHandle toHandle;
						synchronized (LogsToHandle) {
							// Pops the newest record.
							toHandle= LogsToHandle.pop();
						}
						sendOrSaveLog(toHandle._log);
						// Called on the handler's own thread, so the notify finds no waiter and
						// the loop continues to the next record.
						checkLogsToHandle();
					}
	            } while(!Thread.interrupted());
				Log.d("mochi","Thread.interrupted");
		    }catch (InterruptedException x) {
		        Log.d("imageloader", "PhotosLoader failed");
		    }
			super.run();
		}
		
		/**
		 * After a live send succeeds, a stored file holding at least one byte is sent as one
		 * batch; a failed send appends the record to that file.
		 */
		private void sendOrSaveLog(String _log){
			if(sendLog(_log)){
				Log.d("mochi","sendLog success");
				if(localLog()){
					sendLocalLog();
				}
			}else{
				Log.d("mochi","sendLog failed save to local");
				saveLog(_log);
			}
		}
		/**
		 * URL-encodes the record and posts it as the form body "log=<encoded>", with a 5000 ms
		 * connect timeout. Any exception gives false.
		 */
		private boolean sendLog(String _log ){
			try {
				String newLog = URLEncoder.encode(_log,"UTF-8");
				byte[] output = newLog.getBytes();
				URL url = new URL(BASE_URL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Encoding", "gzip");
				conn.setConnectTimeout(5000);
				conn.connect();
				OutputStream os = conn.getOutputStream();
				OutputStreamWriter wr = new OutputStreamWriter(os);
				String data = URLEncoder.encode("log","UTF-8") + "=" + new String(output);
				wr.write(data);
				wr.flush();
				wr.close();
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
				Log.d("mochi", "BufferedReader " + rd);
				// Success means the response has at least one line; an empty response returns
				// false.
				if (rd.readLine() != null) {
					rd.close();
					return true;
				}
			} catch (Exception e) {
				Log.d("mochi", "sendLog Exception"+e.toString());
			}
			return false;
		}
		@SuppressWarnings("unused")
		private byte[] compress(byte[] data) throws Exception {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			byte[] tmpbuf = new byte[1024];
			int count;
			while ((count = bais.read(tmpbuf)) != -1) {
				gos.write(tmpbuf, 0, count);
				tmpbuf = new byte[1024];
			}
			gos.finish();
			byte[] output = baos.toByteArray();
			baos.flush();
			baos.close();
			bais.close();
			return output;
		}
		/**
		 * Rewrites the whole file: it reads the existing lines, then writes them back followed by
		 * newLog. Once the file passes MAXSIZE it is emptied first, which drops the older records.
		 */
		private void saveLog(String newLog){
			try {
				if (!logFile.exists()) {
					logFile.createNewFile();
				}else{
					if (logFile.length() > MAXSIZE) {
						logFile.delete();
						logFile.createNewFile();
					}
				}
				Scanner sc = new Scanner(logFile);
				StringBuilder sb = new StringBuilder();
				
				while (sc.hasNextLine()) {
					sb.append(sc.nextLine());
					sb.append("\n");
				}
				sc.close();
				// FileWriter without append truncates the file, which is why the old content was
				// read first.
				PrintWriter pw = new PrintWriter(new FileWriter(logFile), true);
				// 在文件未结束转行
				if (sb.toString().length() != 0) {
					// sb already ends in "\n", so println leaves a blank line; sendLocalLog skips
					// blank lines.
					pw.println(sb.toString());
				}

				pw.println(newLog);
				pw.close();
			} catch (IOException e) {
				Log.d("mochi",e.toString());
			}
		}
		/**
		 * Joins the non-empty lines with "\n" and posts them as one record. The file is deleted
		 * only if the post succeeds, so on failure it stays for the next attempt.
		 */
		private void sendLocalLog(){
			if(logFile.exists()){
				try {
					Scanner sc;			
					sc = new Scanner(logFile);
					StringBuilder sb = new StringBuilder();
					while (sc.hasNextLine()) {
						String singleline = sc.nextLine();
						if (singleline.length() != 0) {
							sb.append(singleline);
							if (sc.hasNextLine()) {
								sb.append("\n");
							}
						}
					}
					sc.close();
					// 发送
					if (sendLog(sb.toString())) {
						// 成功，清空文件
						logFile.delete();
						Log.d("mochi","sendLocalLog completed");
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					Log.d("mochi","sendLocalLog:"+e1.toString());
				}
			}
		}
		/**
		 * True only when the file exists and its first read returns at least one byte.
		 */
		private boolean localLog(){
			File mFile = new File(LOGFILEPATH,"mlogin.log");
			if(!mFile.exists()){
				return false;
			}else{
				FileInputStream fStream;
				try {
					fStream = new FileInputStream(mFile);
				    byte [] buffer = new byte [ 1024 ];
					try {
						int length = fStream.read(buffer);
						if(length<1){
							fStream.close();
							return false;
						}
						fStream.close();
						return true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

     }
}
