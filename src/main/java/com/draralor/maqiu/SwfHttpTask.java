/*
 * Downloads a SWF file over HTTP on a background thread. The bytes go to a temporary file, and the
 * download resumes from that file's current length through a Range request. Percent progress is
 * shown on an optional progress bar and text, and is stored through AppContent.sqlhelp under the
 * game tag. When progress reaches 100 the temporary file is renamed to the final name. The result
 * is sent to the Handler as a Message with obj set to the tag and what set to one of the status
 * constants, so setHandler must be called before the task runs.
 */
package com.draralor.maqiu;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draralor.maqiu.httphelper.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class SwfHttpTask extends AsyncTask<String, Integer, File>{
	private int fileSize=0;
	private int loadedSize=0;
	private File swffile=null;
	private ProgressBar probar=null;
	private TextView probartext=null;
	private int loadedPro=0;
	private Handler _h;
	private boolean mStopFlag = false;
	private boolean mNetworkError = false;
	private String tag;
	private String mHasDownLoadString = null;
	
	/**
	 * Status codes placed in Message.what by onPostExecute and onCancelled.
	 */
	public static final int FAILED=0;
	public static final int LOADED=1;
	public static final int STOPED=2;
	public static final int NETWORKERROR = 3;
	@Override
	protected File doInBackground(String... param) {
		// param[0] is the URL and param[1] is the tag, which names both the files and the database
		// row.
		tag=param[1];
		File file=null;
		String filepath=AppContent.mFilePath;

		swffile=new File(filepath, param[1].concat(".swf").concat(".tmp"));
		if(swffile.exists()){
			// A leftover temporary file means an earlier partial download, and its length becomes
			// the start of the Range header.
			loadedSize=(int) swffile.length();
		}else{
			try {
				swffile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		String url= param[0];
		try {
			file= downLoad(url);
			// The file is renamed only at 100 percent, so a partial download keeps its temporary
			// name and can resume later.
			if(loadedPro==100){
				boolean  fl=swffile.renameTo(new File(filepath, param[1].concat(".swf")));
				if(fl){
					swffile.delete();
					file=new File(filepath, param[1].concat(".swf"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	@Override
	protected void onPostExecute(File result) {
		Log.d("mochi","onPostExecute"+result);
		// Progress is saved even on failure, so the next run can start from the stored value.
		AppContent.sqlhelp.upDateGameLoadedProgress(tag,loadedPro, "gamelist");
		Message msg=new Message();
		msg.obj=tag;
		if(loadedPro!=100){
			if (mNetworkError)
				msg.what=NETWORKERROR;
			else
				msg.what=FAILED;
		}else{
			msg.what=LOADED;
		}
		msg.arg1=loadedPro;
		_h.sendMessage(msg);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Message msg=new Message();
		msg.obj=tag;
		// With no temporary file, the saved progress is reset to 0. msg.what then keeps its
		// default of 0, which equals FAILED.
		if(swffile!=null&&swffile.exists()){
			AppContent.sqlhelp.upDateGameLoadedProgress(tag,loadedPro, "gamelist");
			msg.what=STOPED;
		}else{
			AppContent.sqlhelp.upDateGameLoadedProgress(tag,0, "gamelist");
		}
		_h.sendMessage(msg);
	}

	@Override
	protected void onPreExecute() {
		Log.d("mochi","onPreExecute");
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if(probar!=null){
			probar.setProgress(values[0]);
			// The database is updated on every published step, not only at the end.
			AppContent.sqlhelp.upDateGameLoadedProgress(tag,loadedPro, "gamelist");
			probartext.setText(mHasDownLoadString+values[0]+"%");
		}
	}

	public void setHandler(Handler h)
	{
		_h = h;
	}
	
	public void setStopFlag()
	{
		// This flag is checked before the request and after each chunk is written, so a stop takes
		// effect within one buffer.
		mStopFlag = true;
	}
	
	public void setProgressBar(ProgressBar progress,TextView protext,String gameTag){
		probar=progress;
		probartext=protext;
		// The progress bar starts from the value saved in the database, not from the file on disk.
		loadedPro=AppContent.sqlhelp.getGameLoadedProgress(gameTag, "gamelist");
		if(probar!=null)
		probar.setProgress(loadedPro);
		if(probartext!=null)
		probartext.setText(mHasDownLoadString+ loadedPro+"%");
	}
	
	public void setHasDownLoadString(String hasDownString){
		mHasDownLoadString = hasDownString;
	}

	private File downLoad(String u) throws MalformedURLException, IOException {
		if (mStopFlag)
			return null;

        HttpHelper http = new HttpHelper();
        // resume from what is already in the temp file
        http.readMode()
            .url(u)
            .header("Accept", "application/x-shockwave-flash")
            .header("Accept-Charset", "utf-8")
            .header("Accept-Encoding", "gzip,deflate")
            .header("Content-type", "get")
            .header("Keep-Alive", "300")
            .header("Connection", "keep-alive")
            .header("Range", "bytes=" + loadedSize + "-")
            .send();

        InputStream inputStream = null;
        int tmpFileSize;
        if (http.isSuccessful()) {
            tmpFileSize = http.getContentLength();
            // A server that ignores the range sends the whole file: the download starts over.
            if (http.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                loadedSize = 0;
            }
            // The total is bytes already saved plus bytes still to come. For example, 100000 saved
            // plus 50000 sent gives 150000.
            fileSize = loadedSize + tmpFileSize;
            inputStream = http.getBody();
        } else {
            mNetworkError = true;
            return swffile;
        }

		// The file is opened in append mode when resuming, so new bytes follow the ones already
		// saved.
		FileOutputStream fileOutput = new FileOutputStream(swffile,loadedSize > 0);
		byte[] buffer = new byte[8192];
		int numRead;
		try {
			while((numRead = inputStream.read(buffer)) != -1){
				// The header check runs only when writing from the start; a resumed file was
				// already checked on its first chunk.
				if (loadedSize == 0 && !isSwfFile(buffer, numRead)) {
					return null;
				}
				fileOutput.write(buffer, 0, numRead);
				loadedSize += numRead;
				int temppro=getProgress(loadedSize);
				// Progress is published only when the whole percent rises, or again at 100.
				if(temppro>loadedPro||temppro==100){
					loadedPro=temppro;
					publishProgress(loadedPro);
				}
				if (mStopFlag)
					return null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			fileOutput.close();
			inputStream.close();
		}
	return swffile;
	}
	
	private int getProgress(int loaded) {
		// For example, 75000 of 150000 gives 50. A fileSize of 0 or 1 always reports 0.
		return (fileSize > 1) ? (int)(((float)loaded / (float)fileSize) * 100) : 0;
	}
	
	// SWF data starts with "FWS" (uncompressed) or "CWS" (compressed)
	private boolean isSwfFile(byte[] buffer, int numRead) {
		if (numRead <= 3)
			return false;
		
		if ((buffer[0] == 'F' || buffer[0] == 'C') && buffer[1] == 'W' && buffer[2] == 'S') {
			return true;
		} else {
			return false;
		}
	}
}
