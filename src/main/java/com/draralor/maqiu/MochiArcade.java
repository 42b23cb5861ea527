/*
 * Runs the launch splash: it shows an animated loading image, then after 500 ms reads the
 * installed flash player version to start logging and, on a first run, opens a guide dialog
 * offering a home-screen shortcut. A background thread waits at least two seconds and then for as
 * long as mShowDialog is set, which the dialog's yes button clears. It then stores the activation
 * marker if absent and opens GameListView with an "activation" extra before finishing. onResume
 * rebuilds the guide while it is pending, turning it into a download prompt when no flash player
 * is installed.
 */
package com.draralor.maqiu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.draralor.maqiu.activity.BaseActivity;
import com.draralor.maqiu.activity.GameListView;
import com.draralor.maqiu.util.MLog;

public class MochiArcade extends BaseActivity {

	/**
	 * Volatile because the waiting thread polls it while the UI thread sets it in showGuideTip and
	 * clears it from the yes button.
	 */
	private volatile boolean mShowDialog = false;

	private CheckBox mShortCut = null;

	private RadioButton mMarket = null;

	private RadioButton mMaqiu = null;
	
	private AlertDialog mDialog = null;

	public GifView loadingview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		loadingview = (GifView) findViewById(R.id.loading_head);
		loadingview.setGifImage(R.drawable.home_loading);
		loadingview.setGifImageType(GifView.GifImageType.COVER);

		// Runs on the UI thread that created this Handler, so showGuideTip can build its dialog
		// there; once activation is stored no guide is shown.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				String ver = getFlashVersion(); // 获取FLASH版本号
				MLog.init(MochiArcade.this, ver);// 日志记录初始化
				if (!isActivation()) {
					showGuideTip(false);
				}
			}
		}, 500);

		new Thread(new Runnable() {
			public void run() {
				long startTime = 0;
				try {
					// The loop checks once per second while under 2000 ms have passed or the guide
					// is open; with no dialog it checks at about 0, 1000 and 2000 ms and exits
					// after roughly two seconds.
					startTime = System.currentTimeMillis();
					// 如果显示界面或者快捷方式还未添加则等待
					while (System.currentTimeMillis() - startTime < 2000
							|| mShowDialog) {
						// the guide was cancelled and the splash closed: nothing to move on to
						if (mShowDialog && isFinishing()) {
							return;
						}
						Thread.sleep(1000);
					}
					// The marker is written only here, so the activation action is logged once per
					// lifetime of the "acti_info" preferences.
					if (!isActivation()) {
						MLog.a(MLog.ACTIONCODE.ACTIVATION); // 记录激活
						// 激活应用
						appActivation();
					}
					Intent intent = new Intent(MochiArcade.this,
							GameListView.class);
					// The extra is true on every launch, not only the first.
					intent.putExtra("activation", true);
					startActivity(intent);
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Dismisses any open guide first, so repeated onResume calls leave a single dialog. With
	 * isShowFlash true it shows the install-source choice with download and cancel buttons; with
	 * false it shows the shortcut checkbox and one yes button. mShowDialog is set first so the
	 * waiting thread keeps waiting.
	 */
	protected void showGuideTip(boolean isShowFlash) {
		mShowDialog = true;
		if(null != mDialog){
			mDialog.dismiss();
			mDialog = null;
		}
		final Resources res = getResources();
		LayoutInflater factory = getLayoutInflater();
		View view_dialog = factory.inflate(R.layout.view_dialog,
				(ViewGroup) findViewById(R.id.dialog));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.guide_tip));
		// Not cancelable, so only the buttons close it; the flash branch's buttons never clear
		// mShowDialog, so the splash stays waiting until cancel finishes the activity.
		builder.setCancelable(false);
		builder.setView(view_dialog);
		mShortCut = (CheckBox) view_dialog.findViewById(R.id.shortcut);
		final TextView flashtip = (TextView) view_dialog
				.findViewById(R.id.flashtip);
		final View shortcutly = view_dialog
				.findViewById(R.id.shortcutly);
		final View seleinstally = view_dialog.findViewById(R.id.seleinstally);
		if (isShowFlash) {
			flashtip.setVisibility(View.VISIBLE);
			shortcutly.setVisibility(View.GONE);
			seleinstally.setVisibility(View.VISIBLE);
			mMarket = (RadioButton) seleinstally.findViewById(R.id.flash_install_market);
			mMaqiu = (RadioButton) seleinstally.findViewById(R.id.flash_install_maqiu);
			builder.setPositiveButton(res.getString(R.string.down_tip),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Log.d("mochi", "down load flash player ");
							Intent intent = new Intent();
							// Market checked opens the store page; the second radio opens a direct
							// download link in the stock browser; neither checked falls back to
							// the store page.
							if(mMarket.isChecked()){
								intent.setData(Uri.parse("market://details?id=com.adobe.flashplayer"));					
							} else if(mMaqiu.isChecked()){
								intent.setAction("android.intent.action.VIEW");    
								intent.setData(Uri.parse("https://cdn.arcade.example/mstatic/apk/Adobe_Flash_Player.apk"));
								intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
							}else{
								intent.setData(Uri.parse("market://details?id=com.adobe.flashplayer"));
							}
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// no stock browser: any browser opens the link
								startActivity(intent.setComponent(null));
							}
						}

					});
			builder.setNegativeButton(res.getString(R.string.cancle_tip),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Once finishing, the waiting thread sees mShowDialog together with
							// isFinishing and returns without opening the list.
							finish();
						}
					});
		} else {
			flashtip.setVisibility(View.GONE);
			shortcutly.setVisibility(View.VISIBLE);
			seleinstally.setVisibility(View.GONE);
			builder.setPositiveButton(res.getString(R.string.yes_tip),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mShortCut.isChecked()) {
								addShortcut();
							}
							// Clearing the flag lets the splash thread leave its wait loop on its
							// next one-second check.
							mShowDialog = false;
						}
					});
		}
		mDialog = builder.create();
		mDialog.show();
	}

	/**
	 * Broadcasts the launcher's install-shortcut action carrying the app name, icon and a launcher
	 * intent that targets this activity; "duplicate" false asks the launcher not to add a second
	 * copy.
	 */
	private void addShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcut.putExtra("duplicate", false);
		Intent shortIntent = new Intent(Intent.ACTION_MAIN);
		shortIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortIntent.setComponent(new ComponentName(getPackageName(),
				getPackageName() + ".MochiArcade"));

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortIntent);

		sendBroadcast(shortcut);
		Log.d("mochi", "addShortcut");
	}

	@Override
	protected void onResume() {
		// The flag is false on the first resume, so the delayed runnable shows the first guide;
		// later resumes, such as returning from the store, rebuild it as a download prompt if no
		// version is found, else as the shortcut prompt.
		if (mShowDialog) {
			if (null == getFlashVersion()) {
				showGuideTip(true);
			} else {
				showGuideTip(false);
			}
		}
		super.onResume();
	}

	/**
	 * Returns the package's versionName, or null when getPackageInfo throws because the package is
	 * not installed.
	 */
	protected String getFlashVersion() {
		String flashVersion = null;
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo("com.adobe.flashplayer",
					0);
			flashVersion = info.versionName;
		} catch (Exception e) {

		}
		return flashVersion;
	}

	/**
	 * True only when "acti" holds exactly "hasacti"; a missing key or any other value counts as
	 * not activated.
	 */
	private boolean isActivation() {
		SharedPreferences spuuid = this.getSharedPreferences(
				"acti_info", 0);
		if (spuuid.contains("acti")) {
			if (spuuid.getString("acti",
					"acti")
					.equals("hasacti")) {
				return true;
			}
		}
		return false;
	}

	private void appActivation() {
		SharedPreferences spuuid = this.getSharedPreferences(
				"acti_info", 0);
		SharedPreferences.Editor editor = spuuid.edit();
		editor.putString("acti", "hasacti");
		editor.commit();
		
		// Activation also resets "version" in the "slc" preferences to 0.
		SharedPreferences prefere = this
				.getSharedPreferences("slc", MODE_PRIVATE);
		SharedPreferences.Editor version = prefere.edit();
		version.putInt("version", 0);
		version.commit();
	}
}
