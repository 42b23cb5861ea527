/*
 * Downloads a URL into a ".tmp" file under AppContent.mFilePath on an AsyncTask, resuming from
 * whatever length that file already has. doInBackground runs downLoad, which first learns the
 * size, then resends with a Range header and appends the bytes, publishing percent progress to an
 * optional ProgressBar and TextView. A stop flag or a cancel ends the copy loop early. The outcome
 * goes into the static STATUS, and onPostExecute sends it to the handler as msg.what with the file
 * name as msg.obj.
 */
package com.draralor.maqiu.httphelper;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draralor.maqiu.AppContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class DownloadAsynTask extends AsyncTask<String, Integer, File>{
	private String url;
	private String fileName;
	/**
	 * Bytes already on disk plus bytes appended so far; it starts at the .tmp file's length.
	 */
	private int downloadSize;
	/**
	 * Content-Length from the first response; the copy loop never reads past it.
	 */
	private int fileSize;
	private Handler handler;
	private File file;
	private File tmpFile;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_FINISHED = 2;
	public static final int STATUS_PROGRESS = 3;
	public static final int STATUS_CANCELE = 4;
	public static final int STATUS_STOPED = 5;
	/**
	 * Static, so shared by every task; each task sets it when it ends: finished, stopped or failed.
	 */
	public static int STATUS = 0;
	public int offset;
	private boolean isFinished;
	private boolean isStop;
	private ProgressBar probar = null;
	private TextView probartext = null;
	
	public DownloadAsynTask(String pFileName,String pUrl){
		super();
		url = pUrl;
		fileName = pFileName;
		tmpFile = new File(AppContent.mFilePath, fileName + ".tmp");
		if(tmpFile.exists()){
			// A partial file from an earlier run sets the resume point.
			downloadSize = (int) tmpFile.length();
		}
		
		
		try {
			// Creates an empty file when none exists and leaves an existing one as it is, so the
			// append below always has a target.
			tmpFile.createNewFile();
		} catch (IOException e) {
		}
	}
	
	private File downLoad(String url) 
	throws MalformedURLException, IOException{
				
		// This first GET only serves to learn the content length; its body is not read.
		HttpHelper http = new HttpHelper();
		http.readMode().url(url).
		header("Accept", "application/json").
		header("Accept-Charset", "utf-8").
		header("Accept-Encoding", "gzip,deflate").
		header("Content-type", "application/x-www-form-urlencoded").
		header("Keep-Alive", "300").
		header("Connection", "keep-alive").
		send();
		if(http.isSuccessful()){
			
			fileSize = http.getContentLength();
			// Asks only for the missing part, e.g. 2000 bytes saved of 5000 gives
			// "bytes=2000-5000". The header joins the ones already set, so the second send repeats
			// all of them over a new connection.
			http.header("Range","bytes="+ downloadSize + "-" + fileSize);
			http.send();
			InputStream inputStream = http.getBody();
			// A refused range leaves the .tmp file as it is, unfinished.
			if (inputStream == null) {
				return tmpFile;
			}
			// Append mode keeps the bytes already saved in front of the new ones.
			FileOutputStream fileOutput = new FileOutputStream(tmpFile,true);
			
			byte[] buffer = new byte[8192];
			int ch = 0;
			try
		      {
				// Each read is capped at the bytes still missing, e.g. 3000 left reads at most
				// 3000, so the file never grows past fileSize. The loop also ends on stop, cancel
				// or end of stream.
				while (!isStop && !isCancelled() && (downloadSize < fileSize)
						&& ((ch = inputStream.read(buffer, 0, Math.min(buffer.length,
								fileSize - downloadSize))) != -1))
				{
					fileOutput.write(buffer, 0, ch);
					downloadSize += ch;
					publishProgress(getProgress());
				}
		        
		        // Only a complete copy counts as finished; a stop or an early end of stream leaves
		        // it false.
		        isFinished = downloadSize >= fileSize;
		      }
			catch (IOException ex)
		      {
		        // After an IOException, the copy resumes on the same stream; an IOException in
		        // this loop escapes after the finally block and doInBackground records
		        // STATUS_FAILED.
		        while ((!isStop && !isCancelled() && (downloadSize < fileSize)
						&& ((ch = inputStream.read(buffer, 0, Math.min(buffer.length,
								fileSize - downloadSize))) != -1)))
		        {
					fileOutput.write(buffer, 0, ch);
					downloadSize += ch;
					publishProgress(getProgress());
		        }           
		        isFinished = downloadSize >= fileSize;
		      }
		      finally
		      {
		    	  fileOutput.flush();
		    	  fileOutput.close();
		    	  inputStream.close();
		      }
			
		}
		// The data stays in the .tmp file; it is not renamed here.
		return tmpFile;
	}
	
	public boolean isFinished(){
		return isFinished;
	}
	
	public void setStop(boolean pIsStop){
		// Checked by the copy loop before each read, so a stop takes effect after the current
		// chunk.
		isStop = pIsStop;
	}
	
	public boolean isStop(){
		return isStop;
	}
	
	public int getProgress(){
		// Percent done, e.g. 2500 / 5000 gives 50; with no known size, gives 0.
		return fileSize > 0 ? (int)((float)downloadSize / (float)fileSize * 100) : 0;
	}
	
	public void setHandler(Handler pHandler){
		handler = pHandler;
	}
	
	public Handler getHandler(){
		return handler;
	}

	@Override
	protected File doInBackground(String... params) {
		File file = null;
		try {
			file = downLoad(url);
			// Finished outranks stopped; anything else, including an unsuccessful first response,
			// counts as failed.
			STATUS = isFinished ? STATUS_FINISHED : isStop ? STATUS_STOPED : STATUS_FAILED;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			STATUS = STATUS_FAILED;
		} catch (IOException e) {
			STATUS = STATUS_FAILED;
		}
		return file;
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		Message msg = new Message();
		msg.obj = fileName;
		
		// The handler must be set before the task ends.
		switch (STATUS) {
		case STATUS_FAILED:
			msg.what = STATUS_FAILED;
			break;
		case STATUS_FINISHED:
			msg.what = STATUS_FINISHED;
			break;
		case STATUS_PROGRESS:
			msg.what = STATUS_PROGRESS;
			break;
		case STATUS_CANCELE:
			msg.what = STATUS_CANCELE;
			break;
		case STATUS_STOPED:
			msg.what = STATUS_STOPED;
			break;
		default:
			break;
		}
		handler.sendMessage(msg);
		
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if(probar != null){
			// values[0] is the percent from getProgress.
			probar.setProgress(values[0]);
			probartext.setText(values[0]+"%");
		}
		
	}

	public void setProgressBar(ProgressBar pProBar, TextView pProBarText) {
		probar = pProBar;
		probartext = pProBarText;
		// Shows the saved progress at once, so a bar attached to a resumed download starts at the
		// resume point, not at 0.
		int loadedPro = getProgress();
		if(probar != null){
			probar.setProgress(loadedPro);
		}
		if(probartext != null){
			probartext.setText(loadedPro+"%");
		}
	}
}
