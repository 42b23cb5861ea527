/*
 * Shows a game page in a full-screen WebView, in the orientation the launching intent asks for.
 * The page is a local HTML file, and the WebView runs with network loads blocked and JavaScript
 * and plugins on. Opening the game and leaving it with the back key are both logged through MLog
 * with the intent's game tag. On pause the music volume is saved in one static field and the
 * stream is muted. Resume or destroy gives the saved volume back; the back key turns off the save
 * for the pause that follows it.
 */
package com.draralor.maqiu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.R;
import com.draralor.maqiu.util.MLog;

public class PlayView extends Activity {
	private WebView wv;
	private String url;
	private boolean showTapTip;
	private String mGameTag;
	/**
	 * Holds the music volume saved on pause, given back on resume or destroy. Zero means nothing is
	 * saved, so a resume leaves the volume alone. It is static, so the value is shared by every
	 * instance of this activity.
	 */
	private static int streamMusic=0;
	/**
	 * Cleared by the back key so the next onPause neither saves nor mutes the volume; onResume
	 * sets it again.
	 */
	private boolean isGetStreamMusic=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.webview);
		showTapTip = true;

		url = "file://"
				.concat(AppContent.mFilePath).concat("/swf_view.html");

		Intent intent = getIntent();
		// Only a "rotation" extra of 1 gives landscape; a missing extra defaults to 0 and so gives
		// portrait.
		if (intent.getIntExtra("rotation", 0) == 1) {
			setScreenDir(true);
		} else {
			setScreenDir(false);

		}
		mGameTag = intent.getStringExtra("gametag");
		//添加游玩行为数据采集代码
		MLog.a(MLog.ACTIONCODE.OPENGAME, mGameTag);

		wv = (WebView) findViewById(R.id.swf_view);
		// Resources from the network are refused, so the page must load everything from local
		// files.
		wv.getSettings().setBlockNetworkLoads(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setPluginsEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.getSettings().setJavaScriptEnabled(true);

		wv.loadUrl(url);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				wv.setVisibility(View.VISIBLE);
				// The back key clears showTapTip, so loading about:blank afterwards does not show the
				// tap tip again.
				if (showTapTip) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.tap_tip),
							Toast.LENGTH_SHORT).show();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels each navigation the page itself starts, so links never
				// take the view away from the game page.
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

		});

		// Kept hidden until onPageFinished makes it visible, so the page is not seen half loaded.
		wv.setVisibility(View.INVISIBLE);

	}

	private void setScreenDir(boolean isLandscape) {
		if (isLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("mochi", "onKeyUp" + keyCode);
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Blanking the page stops the game content before the default back handling runs in
			// super.onKeyUp.
			wv.loadUrl("about:blank");
			isGetStreamMusic = false;
			showTapTip = false;
			//添加游玩行为数据采集代码
			MLog.a(MLog.ACTIONCODE.EXITGAME, mGameTag);
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void onPause(){
		
		if(isGetStreamMusic){
		getTheAudioVolume();
		}
		super.onPause();
	};
	protected void onResume(){
		isGetStreamMusic=true;
		 setTheAudioVolume();
		super.onResume();
	}
	protected void onDestroy(){
		// Left without coming back: the saved volume is given back here.
		setTheAudioVolume();
		super.onDestroy();
	}

	private void getTheAudioVolume(){
		Log.d("mochi", "pause the game");
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	
		
		// The volume is read before muting. A volume already 0 saves 0, which setTheAudioVolume
		// treats as nothing saved, so the stream stays at 0.
		streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(
		AudioManager.STREAM_MUSIC,0,
		0 );

	}
	
	private void setTheAudioVolume(){
		Log.d("mochi", "restart the game");
		 AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		 if(streamMusic!=0){
		 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
		 streamMusic, 0);
		 }
		
		  // Cleared so that whichever of onResume and onDestroy runs second does nothing. For
		  // example, pause, then resume restores 7 and clears it, so a later destroy leaves the
		  // volume alone.
		  streamMusic=0;
  }
	
	}
