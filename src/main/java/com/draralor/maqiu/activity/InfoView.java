/*
 * Shows the detail screen for one game passed in the launching intent and drives its download,
 * play, favorite flag and tab navigation. A load state of 0, 1 or 2, read from the game record,
 * decides whether the main button starts a download, waits on one or plays the game. Downloads run
 * as SwfHttpTask instances registered in AppContent under the game tag, so a later instance of
 * this screen can reattach to a running task in onCreate or onResume. Task results arrive on
 * responseHandler, which updates the views and the "gamelist" and "favoritelist" tables and
 * notifies GameListView. Playing first checks that the player package is installed, then runs
 * HTMLWriter, whose SUCCESS message on htmlHandler opens PlayView.
 */
package com.draralor.maqiu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.HTMLWriter;
import com.draralor.maqiu.R;
import com.draralor.maqiu.SwfHttpTask;
import com.draralor.maqiu.exception.BizException;
import com.draralor.maqiu.model.CmmtInfo;
import com.draralor.maqiu.model.GameInfo;
import com.draralor.maqiu.service.ServiceAsynTask;
import com.draralor.maqiu.service.ServiceHelper;
import com.draralor.maqiu.service.ServiceHost;
import com.draralor.maqiu.util.IntentUtil;
import com.draralor.maqiu.util.MLog;
import com.draralor.maqiu.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfoView extends Activity implements View.OnClickListener
{
	/**
	 * What codes are sent to GameListView.downloadHandler: DOWNLOAD after a finished download,
	 * DOWNLOADFAILED after a failure.
	 */
	public static final int DOWNLOAD = 0x1;
	public static final int DOWNLOADFAILED = 0x2;
	
	private ProgressBar progressbar;
	private TextView probar;
	private Button playnow;
	private RadioButton listRadio;
	private RadioButton favoriteRadio;
	private RadioButton aboutRadio;
	private LinearLayout downloadLayout;
	private Button btnPause;
	private Button btnCancel;

	GameInfo gameinfo;
	
   private String url;
   private String tag;
   private RadioGroup buttonGroup;
   private CheckBox cb = null;
   SwfHttpTask mloader = null;
   private boolean isPause;
	/**
	 * Static and false by default; when set, onCreate wires the main button to open the game URL
	 * in a browser instead of the download and play logic.
	 */
	private static boolean flag_en = false;
	// 0 = not loaded, 1 = loading, 2 = loaded
	private int mLoadState = 0;
	
	/**
	 * Receives SwfHttpTask results; msg.arg1 carries the percent already downloaded and msg.what
	 * carries the outcome.
	 */
	private Handler responseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			// Unregisters the task for every message, so a later tap or onResume cannot reattach
			// to a task that has already reported.
			AppContent.removeSwfHttpTask(tag);
			
			int tmpLoadPro = msg.arg1;
			
			switch(msg.what)
			{
				case SwfHttpTask.FAILED :
					// When part of the file already arrived, the state stays loading and the
					// progress views stay shown; only a failure at 0% resets the button to a fresh
					// download.
					if( tmpLoadPro > 0)
					{
						mLoadState = 1;
					}
					else
					{
						Toast.makeText(getApplicationContext(), gameinfo.getName()+ getResources().getString(R.string.download_failed_tip), Toast.LENGTH_SHORT).show();
						mLoadState = 0; 
						playnow.setText(R.string.download);
						playnow.setVisibility(View.VISIBLE);
						downloadLayout.setVisibility(View.GONE);
					}
					
					MLog.e(MLog.ERRORCODE.GAMEFAILED);
					GameListView.downloadHandler.sendEmptyMessage(DOWNLOADFAILED);
					
					break;
				// download finished
				case SwfHttpTask.LOADED :
					Toast.makeText(getApplicationContext(), gameinfo.getName()+ getResources().getString(R.string.download_succes_tip), Toast.LENGTH_SHORT).show();
					upDateGameDb();
					downloadLayout.setVisibility(View.GONE);
					playnow.setVisibility(View.VISIBLE);
					break;
				// download stopped
				case SwfHttpTask.STOPED:
					ToastUtil.getShortPeriodToast(InfoView.this, gameinfo.getName()+ getResources().getString(R.string.download_stoped_tip)).show();
					btnPause.setBackgroundResource(R.drawable.icon_start);
					break;
				// network unavailable
				case SwfHttpTask.NETWORKERROR:
					ToastUtil.getShortPeriodToast(InfoView.this, gameinfo.getName()+ getResources().getString(R.string.network_warning)).show();
					btnPause.setBackgroundResource(R.drawable.icon_start);
					isPause = true;
					// Marks the task paused so that the pause button restarts through
					// beginDownload on the next tap.
					mloader.cancel(false);
					AppContent.removeSwfHttpTask(tag);
					
					// The record returns to state 1 (loading, not finished) and is dropped from
					// the favorites table, the same as a manual pause.
					AppContent.sqlhelp.upDateGameDb(tag, 1, "gamelist");
					AppContent.sqlhelp.deleteGame(tag, "favoritelist");
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
	};
	
   /**
    * Receives the result of HTMLWriter, which builds the page that PlayView loads for the game.
    */
   private Handler htmlHandler = new Handler()
   {
	   @Override
	   public void handleMessage(Message msg)
	   {
		   switch(msg.what)
		   {
			   // HTMLWriter sends SUCCESS when the page is ready. Clearing flag_html lets a later tap
			   // build the page again.
			   case HTMLWriter.SUCCESS:
				   Log.d("mochi","play now");
	   			   Intent intent = new Intent();
	   			   intent.setClass(InfoView.this, PlayView.class);  
	   			   intent.putExtra("rotation", gameinfo.getRotation());
	   			   intent.putExtra("gametag", tag);	  
	   			   startActivity(intent);	 
	   			   flag_html = false;
				default:
					break;
		   }
		   super.handleMessage(msg);
	   }
   };   
   
   /**
    * Set while an HTMLWriter run is pending, so repeated taps on the play button do not start a
    * second run.
    */
   private boolean flag_html = false;
   
   private RadioButton mMarket = null;
   private RadioButton mMaqiu = null;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.game_info);

      // Requires the "detail" extra to hold a serialized GameInfo; a missing extras bundle fails
      // here.
      gameinfo = (GameInfo) this.getIntent().getExtras().getSerializable("detail"); 
      
      // Must run before the branches below, because it sets tag and url, which the file check, the
      // task lookup and beginDownload all read.
      checkGameInfo(); 
      
		progressbar = (ProgressBar) this.findViewById(R.id.download_progressbar);
		probar = (TextView) this.findViewById(R.id.download_probar);
		playnow = (Button) this.findViewById(R.id.play_bt);
		listRadio = (RadioButton) findViewById(R.id.btn_lst);
		favoriteRadio = (RadioButton) findViewById(R.id.btn_fvt);
		aboutRadio = (RadioButton) findViewById(R.id.btn_abo);
		downloadLayout = (LinearLayout) findViewById(R.id.download_layout);
		btnPause = (Button)findViewById(R.id.btn_pause);
		btnCancel = (Button)findViewById(R.id.btn_cancel);
		
		btnPause.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		if(flag_en)
		{
	        playnow.setOnClickListener(new View.OnClickListener()
	        {			
				public void onClick(View v) 
				{
					openUrl();
				}
	        });		
		}
		else
		{		
	        // The shared task list is created on first use, so AppContent.getSwfHttpTask can be
	        // called below without a null list.
	        if( AppContent.mloaderList == null)
	        {
	        	AppContent.mloaderList = new ArrayList<>();
	        	Log.d("mochi", "new mloaderList");
	        }
	        
	        mLoadState = gameinfo.getLoaded();
	        int loadedProgress = gameinfo.getLoadedProgress();
			// A record counts as loaded only with state 2 and progress 100; any other mix falls to
			// the later branches.
			if( mLoadState == 2&&loadedProgress == 100)
			{
				downloadLayout.setVisibility(View.GONE);
				playnow.setVisibility(View.VISIBLE);
				// The database can say loaded while the file is gone; then both tables are reset
				// and the button offers a download again.
				File file = new File(AppContent.mFilePath,  tag.concat(".swf"));
				if( !file.exists())
				{
					AppContent.sqlhelp.deleteGame(tag, "favoritelist");
					AppContent.sqlhelp.upDateGameDb(tag, 0, "gamelist");
					mLoadState = 0;
					playnow.setText(R.string.download);
				}
				else
				{
		    		playnow.setText(R.string.play_now);
				}
			}
			else if( mLoadState == 1&&loadedProgress > 0)
			{
				playnow.setVisibility(View.GONE);
				downloadLayout.setVisibility(View.VISIBLE);
				mloader = AppContent.getSwfHttpTask(tag);
				probar.setText( getResources().getString(R.string.download_has) + loadedProgress + "%");
				progressbar.setProgress(loadedProgress);
				
	        	// No registered task means the download is no longer running, for example after
	        	// the process restarted. isPause flips from false to true so the pause button
	        	// restarts it.
	        	if( mloader == null)
	        	{
	        		mLoadState = 0;
	        		isPause = !isPause;
	        		btnPause.setBackgroundResource(R.drawable.icon_start);
	        	}
	        	else
	        	{
	        		btnPause.setBackgroundResource(R.drawable.icon_pause);
				    mloader.setProgressBar(progressbar, probar, tag);
				    mloader.setHasDownLoadString(getResources().getString(R.string.download_has));	
				    mloader.setHandler(responseHandler);
	        	}
			}
			else
			{
				downloadLayout.setVisibility(View.GONE);
				playnow.setVisibility(View.VISIBLE);
				
	    		playnow.setText(R.string.download);
			}
			
		    playnow.setOnClickListener(new View.OnClickListener() 
		    {
    			public void onClick(View v)
    			{        			

    				// State 0 starts a fresh download from 0%.
    				if( mLoadState == 0)
    				{  
    					progressbar.setProgress(0);
    					probar.setText( getResources().getString(R.string.download_has) + "0%");
    					
    					beginDownload();

    					playnow.setVisibility(View.GONE);
    					downloadLayout.setVisibility(View.VISIBLE);
    					btnPause.setBackgroundResource(R.drawable.icon_pause);
    				}
    				else if( mLoadState == 2 )
    				{       
    					// A null version means the player package is not installed, so the install
    					// dialog is shown instead of building the page.
    					if( getFlashVersion()==null)
    					{
    						showFlashDialog();
    					}
    					else
    					{
	    					if(!flag_html)
	    					{
	    						Log.d("mochi", "html witer");
	    						HTMLWriter hw = new HTMLWriter();
	    						hw.setHandler(htmlHandler);
	    						hw.setContext(InfoView.this);
	    						hw.execute(tag.concat(".swf"),String.valueOf(gameinfo.getRotation()));	  
	    						flag_html = true;
	    					} 
    					}
    				}
    				else
    				{
    					// State 1: a new download starts only when no task for this tag is
    					// registered; with a live task the tap does nothing.
    					mloader = AppContent.getSwfHttpTask(tag);
    					if( mloader == null )
    					{
    						beginDownload(); 
    						playnow.setVisibility(View.GONE);
        					downloadLayout.setVisibility(View.VISIBLE);
    						btnPause.setBackgroundResource(R.drawable.icon_pause);
    					}
    				}
    			}            	
            });
		}
        
        // checkGameInfo already set the checked state before this listener is attached, so loading
        // the screen writes nothing to the database.
        cb = (CheckBox) this.findViewById(R.id.game_fav);
        cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton buttonView, 
					boolean isChecked) {    		
    			setCheckBoxCheckedChaneged(cb.isChecked());   				
			}
        });
        
        buttonGroup = (RadioGroup) findViewById(R.id.buttongroup);
        // Any tab choice stores its index in AppContent.tab (0 list, 1 favorites, 2 about) and
        // closes this screen.
        buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
			
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId==listRadio.getId()){
					listRadio.setSelected(true);
					favoriteRadio.setSelected(false);
					aboutRadio.setSelected(false);
					AppContent.tab = 0;
				}else if(checkedId==favoriteRadio.getId()){
					listRadio.setSelected(false);
					favoriteRadio.setSelected(true);
					aboutRadio.setSelected(false);
					AppContent.tab = 1;
				}else if(checkedId==aboutRadio.getId()){
					listRadio.setSelected(false);
					favoriteRadio.setSelected(false);
					aboutRadio.setSelected(true);
					AppContent.tab = 2;
				}
				finish();			
			}
        	
        });

        RelativeLayout remarkLayout = (RelativeLayout)findViewById(R.id.remark_list_layout);
        
        remarkLayout.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Opens the comment list for this game, passing the game tag under the key
				// "com.draralor.gameid".
				IntentUtil.redirectToNext(InfoView.this, RemarkListActivity.class,"com.draralor.gameid", gameinfo.getGame_Tag());
			}
		});
      
   }  

	protected void openUrl()   
	{
		 Uri uri = Uri.parse(url); 
		
		 Intent intent = new Intent(Intent.ACTION_VIEW, uri);    		   		
		 
		 // Pins the intent to the stock browser activity by component name.
		 intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");   		    		 
		 startActivity(intent);
	}  
	
	protected void onPause()
	{
		super.onPause();
	}

	protected void onResume()
	{
		// Runs on every resume, so the comment count is refreshed each time the screen returns.
		getGameCmmtCount();
		
		// Reattaches to a download started earlier: the task's views and handler are pointed at
		// this screen's widgets.
		if( mLoadState == 1 && mloader == null)
		{
			mloader = AppContent.getSwfHttpTask(tag);
			
			if( mloader !=  null)
			{
				mloader.setHandler(responseHandler);
				mloader.setProgressBar(progressbar, probar, tag);
				mloader.setHasDownLoadString(getResources().getString(R.string.download_has));
			}				
		}
		
		super.onResume();
    }	
	
	/**
	 * Fills the static info views from gameinfo and sets tag and url; runs once from onCreate.
	 */
	private void checkGameInfo()
	{
		tag = gameinfo.getGame_Tag();
		url = gameinfo.getSwf_Url();	
		// The size is divided by 1000, truncated, and divided by 1000 again; 1,500,000 becomes
		// 1500, then 1.5, shown as "1.50" with "M" appended.
		float gamesize = (float) ((long)(gameinfo.getGameSize()*0.001) * 0.001);	
        DecimalFormat    df   = new DecimalFormat("##0.00"); 
        String gamesizeString = df.format(gamesize);

		ImageView game_icon = (ImageView)findViewById(R.id.game_icon);
		TextView game_name = (TextView)findViewById(R.id.game_name);
		TextView game_type = (TextView)findViewById(R.id.game_type);
		TextView game_des = (TextView)findViewById(R.id.game_des);
		TextView game_size = (TextView)findViewById(R.id.game_size);	
		TextView game_mark_avg = (TextView)findViewById(R.id.game_mark_avg);
		ProgressBar star = (ProgressBar)findViewById(R.id.game_rank_avg);

		Log.d("mochi", ""+gameinfo.getGameRating());
		game_name.setText(gameinfo.getName());
		game_type.setText(gameinfo.getCategory());
		game_size.setText(getResources().getString(R.string.game_size)+ gamesizeString+"M");
		
		star.setMax(100);
		// The rating is scaled by 20 on a 100-step bar; a rating of 3.5 fills 70 of 100.
		star.setProgress((int) (gameinfo.getGameRating() * 20.0F));
		game_mark_avg.setText(String.valueOf(gameinfo.getGameComments())+ getResources().getString( R.string.game_mark_avg));
		
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString( R.string.game_des_bar));
		
		// Description and tips are skipped when null or when their text contains "null", so only
		// real text follows the heading.
		if(gameinfo.getDescription()!=null&&!(gameinfo.getDescription().contains("null")))
		{
			sb.append("\r\n"+ gameinfo.getDescription());
		}
		if(gameinfo.getTips()!=null && !(gameinfo.getTips().contains("null")))
		{
			sb.append("\r\n"+ gameinfo.getTips());

		}
		game_des.setText(sb.toString());
       	// The icon is read from a file named by the tag alone; if it cannot be decoded the default
       	// thumbnail is used.
       	Bitmap bm = BitmapFactory.decodeFile(AppContent.mFilePath.concat("/")+tag);
       	if( bm != null)
       		game_icon.setImageBitmap(bm);
       	else
       		game_icon.setImageResource(R.drawable.default_thumb);
       	
        cb = (CheckBox) this.findViewById(R.id.game_fav);
        boolean result = true;
        // A favorite value of 0 means not a favorite; any other value shows the box checked with
        // the filled icon.
        if( gameinfo.getFavorite() == 0 )
        {
        	result = false;
        	cb.setButtonDrawable(R.drawable.fav_bt);        	
        }    
        else
        {
        	cb.setButtonDrawable(R.drawable.favorite_a);        	        	
        }
        cb.setChecked(result);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * Keeps the icon, the in-memory GameInfo and both tables in step with the checkbox; does
	 * nothing before cb is bound.
	 */
	private void setCheckBoxCheckedChaneged(boolean isChecked)
	{
		if(  cb != null )
        {        		              
            if (isChecked)
            {
                cb.setButtonDrawable(R.drawable.favorite_a);         
                showToast(true);
                gameinfo.setFavorite(1);
                
                // The flag is written to both tables, so the list and favorites screens agree.
                AppContent.sqlhelp.upDateGameFav(tag, 1, "gamelist");
                AppContent.sqlhelp.upDateGameFav(tag, 1, "favoritelist");
                
                MLog.a(MLog.ACTIONCODE.FAVOGAME,tag);
            }
            else
            {
            	cb.setButtonDrawable(R.drawable.fav_bt);
                showToast(false);
                gameinfo.setFavorite(0);
                
                AppContent.sqlhelp.upDateGameFav(tag, 0, "gamelist");
                AppContent.sqlhelp.upDateGameFav(tag, 0, "favoritelist");
            }
        }	
	}
	
	/**
	 * Marks the game as loading in memory, on the button and in "gamelist"; beginDownload calls it
	 * after the task is started.
	 */
	protected void addToMyGame()
	{
		mLoadState = 1;
		playnow.setText(R.string.download_now);		
		
		gameinfo.setLoaded(1);
		
		AppContent.sqlhelp.upDateGameDb(tag, mLoadState, "gamelist");

		AppContent.sqlhelp.findGameByTag(tag, "favoritelist");
	}
	
	/**
	 * Called on LOADED: writes the full game row to "favoritelist" with state 2 and progress 100,
	 * updates "gamelist", and tells GameListView.
	 */
	protected void upDateGameDb()
	{
		mLoadState = 2;
		playnow.setText(R.string.play_now);	
        
		AppContent.sqlhelp.addGameList(gameinfo.getName(), gameinfo.getThumbnail_Url(), gameinfo.getSwf_Url(), gameinfo.getTips(), gameinfo.getTags(), 
        					gameinfo.getGame_Tag(), gameinfo.getCategory(), gameinfo.getCreated(), gameinfo.getDescription(), gameinfo.getRecommendation(), gameinfo.getFeature_Type(), gameinfo.getPlay_count(), gameinfo.getFavorite(), gameinfo.getRotation(), mLoadState, String.valueOf(gameinfo.getGameSize()), 
        					String.valueOf(gameinfo.getGameRating()), String.valueOf(gameinfo.getGameComments()), gameinfo.getGameNew(), 100, "favoritelist");  
        AppContent.sqlhelp.upDateGameDb(tag, mLoadState, "gamelist");
        AppContent.sqlhelp.upDateGameLoadedProgress(tag, 100,"gamelist");
        
        gameinfo.setLoaded(2);
        // DOWNLOAD lets the list screen refresh its rows after the finish.
        GameListView.downloadHandler.sendEmptyMessage(DOWNLOAD);    		    
	}
	
	private void showToast(boolean idAdd)
	{
		Toast toast = new Toast(getApplicationContext());
		LayoutInflater inflater = getLayoutInflater();
		TextView vi = (TextView) inflater.inflate(R.layout.mytoast, null);
		if( idAdd )
			vi.setText(gameinfo.getName() + getResources().getString( R.string.add_fav_tip));
		else
			vi.setText(getResources().getString( R.string.del_fav_tip)+ gameinfo.getName() );
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(vi);
        toast.show();
	}
	
	/**
	 * Fetches the comment count for this game off the main thread and updates the label with it.
	 */
	private void getGameCmmtCount()
	{
		new ServiceAsynTask<CmmtInfo>(this)
		{
			@Override
			protected CmmtInfo callService()
				throws IOException, JsonParseException, BizException
			{
				Map<String, String> parms = new HashMap<String, String>();
				// The service is queried by game tag under the "game_id" parameter, form-encoded
				// and posted.
				parms.put("game_id", gameinfo.getGame_Tag());
				return ServiceHelper.getInstance().postData(ServiceHost.getInstance().getCmmtCountURL(),
						ServiceHost.getInstance().encodeUrl(parms), CmmtInfo.class);
			}
			@Override
			protected void runWithResult(CmmtInfo result) throws Exception
			{
				if (result != null)
				{
					int commentCount = result.getGameComments();
					Log.d("mochi", "get comment counts "+commentCount);
					// A count of 0 leaves the label as set from gameinfo in checkGameInfo.
					if (commentCount != 0)
					{
						TextView game_mark_avg = (TextView)findViewById(R.id.game_mark_avg);
						game_mark_avg.setText(String.valueOf(commentCount)+ getResources().getString( R.string.game_mark_avg ));						
					}
				}
				else
				{
					Log.d("mochi", "get comment counts failed");
				}
			}
		}.execute();
	}
	
	/**
	 * Returns the installed player's versionName, or null when the package lookup throws because
	 * it is not installed.
	 */
	protected String getFlashVersion()
	{
		String version = null;
		try
		{
			version = getPackageManager().getPackageInfo("com.adobe.flashplayer", 0).versionName;
		}
		catch(Exception e)
		{
		}
		
		return version;
	}
	
	/**
	 * Not cancelable by back or outside taps; the user must choose install or cancel.
	 */
	protected void showFlashDialog()
	{
        LayoutInflater inflater = getLayoutInflater();  
        View view_dialog = inflater.inflate(R.layout.flash_dialog,  (ViewGroup)findViewById(R.id.dialog));  
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.flash_info_title);
		builder.setCancelable(false);
		builder.setView(view_dialog);
		
		mMarket = (RadioButton)view_dialog.findViewById(R.id.flash_install_market);
		mMaqiu = (RadioButton)view_dialog.findViewById(R.id.flash_install_maqiu);
		
		builder.setPositiveButton(R.string.down_tip, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Log.d("mochi", "down load flash player ");
				
				Intent intent = new Intent();
				
				// The store link is used for the first option and also when neither option is
				// checked; the second option opens a direct download link in a browser.
				if( mMarket.isChecked()  )
				{					
		        	intent.setData(Uri.parse("market://details?id=com.adobe.flashplayer")); 
				}
				else if( mMaqiu.isChecked() )
				{
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse("http://cdn.gamestore.example/mstatic/apk/Adobe_Flash_Player.apk"));
					intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");   
				}
				else
				{
					intent.setData(Uri.parse("market://details?id=com.adobe.flashplayer")); 
				}
				try
				{
					// The second option pins the stock browser; if that activity is missing, the
					// retry clears the component so any browser can handle the link.
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// no stock browser: any browser opens the link
					startActivity(intent.setComponent(null));
				}
			}
			
		});
		
		builder.setNegativeButton(R.string.cancle_tip, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Each call creates a new task, because a task can run only once; it is registered by tag so
	 * other screens and onResume can find it.
	 */
	private void beginDownload()
	{
    	mloader = new SwfHttpTask();
    	mloader.setHasDownLoadString(getResources().getString(R.string.download_has));
    	mloader.setProgressBar(progressbar, probar, tag);
    	mloader.setHandler(responseHandler);		  
    	// The task receives the game URL and the tag, which names the saved file.
    	mloader.execute(url,tag);	    
    	AppContent.addToLoadList(tag, mloader);
    	addToMyGame();
    	MLog.a(MLog.ACTIONCODE.DOWNGAME,tag);
	}
	public void onClick(View v) 
	{
		int id = v.getId();
		
		switch(id)
		{
		case R.id.btn_pause:
			// While paused the tap restarts with a new task; otherwise it cancels a running task
			// and records state 1 so the partial download is kept as loading.
			if(isPause)
			{
				beginDownload();
			}
			else
			{
				if( mloader != null && mloader.getStatus() == AsyncTask.Status.RUNNING)
				{
					// Interrupts the running task; the handler is not relied on here, so the
					// database is updated directly below.
					mloader.cancel(true);
				}
				
				AppContent.removeSwfHttpTask(tag);
				
				AppContent.sqlhelp.upDateGameDb(tag, 1, "gamelist");
				AppContent.sqlhelp.deleteGame(tag, "favoritelist");
			}
			
			// The flag flips after either branch, and the icon shows pause while running and start
			// while paused.
			isPause = !isPause;
			btnPause.setBackgroundResource(!isPause?R.drawable.icon_pause:R.drawable.icon_start);
			break;
			
		// Cancel drops everything: the task, its temp file, the favorites row, and sets state and
		// progress in "gamelist" back to 0.
		case R.id.btn_cancel:
			mLoadState = 0;
			isPause = false;
			
			// Any task not yet finished is cancelled, including one that is pending.
			if( mloader != null && mloader.getStatus() != AsyncTask.Status.FINISHED)
			{
				mloader.cancel(true);
			}
			
			AppContent.removeTmpFile(tag);

			AppContent.removeSwfHttpTask(tag);
			AppContent.sqlhelp.upDateGameDb(tag, 0, "gamelist");
			AppContent.sqlhelp.deleteGame(tag, "favoritelist");
			AppContent.sqlhelp.upDateGameLoadedProgress(tag, 0,"gamelist");
			
			downloadLayout.setVisibility(View.GONE);
			playnow.setVisibility(View.VISIBLE);
    		playnow.setText(R.string.download);
    		
    		MLog.a(MLog.ACTIONCODE.CANCELDOWNGAME, tag);
			break;
			default:
				break;
		}
	}
}
