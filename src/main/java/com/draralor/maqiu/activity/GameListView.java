/*
 * Runs the main screen of a game catalogue: a list of all games that can be filtered by category,
 * a grid of favourite games and an about panel. A radio group switches between them by toggling
 * three children of one FrameLayout. onCreate builds a GameSqliteHelper shared through AppContent
 * and binds cursor adapters to it. It then starts a JsonHttpTask whose results come back as
 * numbered messages on responseHandler, which start thumbnail downloads, rating queries, category
 * spinner setup, the retry button and the update prompt. Most refreshes just swap in a new cursor
 * for the tab and category held in AppContent.tab and mCategory, while a separate path downloads a
 * newer APK with progress in a notification and hands it to the package installer.
 */
package com.draralor.maqiu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.ant.liao.GifView.GifImageType;
import com.google.gson.JsonParseException;
import com.draralor.maqiu.ApkHttpTask;
import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.ImageHttpTask;
import com.draralor.maqiu.JsonHttpTask;
import com.draralor.maqiu.R;
import com.draralor.maqiu.adapter.GameGridAdapter;
import com.draralor.maqiu.adapter.GameListAdapter;
import com.draralor.maqiu.exception.BizException;
import com.draralor.maqiu.model.GameInfo;
import com.draralor.maqiu.model.RanksInfo;
import com.draralor.maqiu.model.RatingInfo;
import com.draralor.maqiu.service.ServiceAsynTask;
import com.draralor.maqiu.service.ServiceHelper;
import com.draralor.maqiu.service.ServiceHost;
import com.draralor.maqiu.sqlitehelper.GameSqliteHelper;
import com.draralor.maqiu.util.MLog;
import com.draralor.maqiu.util.MLog.ACTIONCODE;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the selected category in mCategory (null for all games, "fav" for favourites, otherwise a
 * category name from the spinner) and the visible tab in the shared AppContent.tab (0 list, 1
 * favourites, 2 about), and reads both whenever it rebuilds a cursor.
 */
public class GameListView extends Activity {
    public ListView gamelist;
    public GameListAdapter gameadapter;

    public LinearLayout btns;
    public GridView favoritelist;
    public GameGridAdapter favoriteadapter;

    private RadioButton listRadio, favoriteRadio, aboutRadio;

    /**
     * Edit toggle for the favourite grid; while it is checked, tapping a grid item asks to delete
     * that game instead of opening it. It is looked up in onCreate only after the radio group
     * listener has been installed.
     */
    private CheckBox cb = null;
    private String mCategory = null;
    private Handler responseHandler;
    private static NotificationManager mNm;
    private static Notification mNotification;
    /**
     * Static so other screens can post DOWNLOAD or DOWNLOADFAILED codes here; it is replaced each
     * time onCreate runs.
     */
    public static Handler downloadHandler;
    private Handler handler;

    private GifView mLoadingGif;
    private RadioGroup buttonGroup;
    private FrameLayout viewGroup;

    private TextView mFavoTip = null;
    private ArrayAdapter<String> mAdapter;
    private View mAddFavoTip = null;
    /**
     * False until the spinner's first selection, so the automatic selection of position 0 after
     * setup shows no count toast; the retry button resets it so the reload stays silent too.
     */
    private boolean flag_Spinner = false;

    /**
     * Set together in loadNewApkDialog and read later by loadNewApk and installApk, so the
     * download and the install use the same file name.
     */
    private String newApkUrl, newApkName;

    /** set the gameinfo list listener */
    private AdapterView.OnItemClickListener mRecentOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Records that the detail screen was opened from the list, so onResume comes back to
            // tab 0.
            AppContent.tab = 0;
            // Looks up the full record by its row id in gamelist and opens the detail screen with
            // it.
            turnInfoView(id, AppContent.sqlhelp.GetGameInfo(id, "gamelist"));
        }
    };

    /** my favorite game grid listener */
    private AdapterView.OnItemClickListener mGirdOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // In edit mode a tap prompts deletion; otherwise the favourite's record is read from
            // favoritelist and opened, with tab 1 remembered for the return.
            if (cb.isChecked()) {
                delDialog(id);

            } else {
                AppContent.tab = 1;
                turnInfoView(id, AppContent.sqlhelp.GetGameInfo(id,
                        "favoritelist"));
            }
        }
    };

    /**
     * Id of the favourite picked in delDialog, read back by delFavGame when the user confirms.
     */
    private long mDelGameId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_list);
        // Must run before anything reads AppContent.mFilePath, such as delFavGame and installApk.
        initFilePath();
        MLog.a(ACTIONCODE.OPENAPP);

        /** play loading animation */
        mLoadingGif = (GifView) findViewById(R.id.loading_gif);
        mLoadingGif.setGifImage(R.drawable.update_b);
        mLoadingGif.setGifImageType(GifImageType.COVER);
        // The animation stays visible until the JSON load answers with code 0 or fails with code
        // 3.
        mLoadingGif.setVisibility(View.VISIBLE);
        gamelist = (ListView) findViewById(R.id.gamelist);
        favoritelist = (GridView) findViewById(R.id.favoritelist);
        gamelist.setOnItemClickListener(mRecentOnClickListener);
        favoritelist.setOnItemClickListener(mGirdOnClickListener);

        /** buttons */
        listRadio = (RadioButton) findViewById(R.id.btn_lst);
        favoriteRadio = (RadioButton) findViewById(R.id.btn_fvt);
        aboutRadio = (RadioButton) findViewById(R.id.btn_abo);
        listRadio.setSelected(true);
        mFavoTip = (TextView) findViewById(R.id.favotip);
        mAddFavoTip = findViewById(R.id.addfavotip);

        /** check status changed (all game and my favorite) */
        viewGroup = (FrameLayout) findViewById(R.id.viewgroup);

        /** button group */
        buttonGroup = (RadioGroup) findViewById(R.id.buttongroup);

        // Stored in the static AppContent so this screen, the tasks and other screens share one
        // helper; it has to exist before the cursor calls and the JsonHttpTask below use it.
        AppContent.sqlhelp = new GameSqliteHelper(GameListView.this, "mochibox",
                null, 2);// Version is 2

        // Adapters start with a null cursor; the listed columns map one to one onto the view ids,
        // and real cursors arrive later through changeCursor.
        gameadapter = new GameListAdapter(this, R.layout.item_game, null,
                new String[] { "name", "category", "thumbnail_url", "favorite" },
                new int[] { R.id.name, R.id.category, R.id.game_thumbnailurl,
                        R.id.icon_favorite });
        gamelist.setAdapter(gameadapter);
        gamelist.setItemsCanFocus(false);
        favoriteadapter = new GameGridAdapter(this, R.layout.item_favorite,
                null, new String[] { "name" }, new int[] { R.id.grid_name });
        favoritelist.setAdapter(favoriteadapter);

        downloadHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Both codes refresh the list when tab 0 is shown, honouring the current category;
                // only a successful DOWNLOAD also refreshes the favourite grid when tab 1 is
                // shown.
                if (msg.what == InfoView.DOWNLOAD) {

                    if (AppContent.tab == 0) {
                        if (mCategory == null) {
                            gameadapter.changeCursor(AppContent.sqlhelp
                                    .getCursor("gamelist"));
                        } else {
                            gameadapter.changeCursor(AppContent.sqlhelp
                                    .getCursor("gamelist", mCategory));
                        }
                    }
                    if (AppContent.tab == 1) {
                        favoriteadapter.changeCursor(AppContent.sqlhelp
                                .getCursor("favoritelist"));
                    }
                } else if (msg.what == InfoView.DOWNLOADFAILED) {
                    if (AppContent.tab == 0) {
                        if (mCategory == null) {
                            gameadapter.changeCursor(AppContent.sqlhelp
                                    .getCursor("gamelist"));
                        } else {
                            gameadapter.changeCursor(AppContent.sqlhelp
                                    .getCursor("gamelist", mCategory));
                        }
                    }
                }
                super.handleMessage(msg);
            }
        };

        responseHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // Code 0 means the game list load finished: the loading animation stops and
                // ratings are requested even when no image map arrived.
                if (msg.what == 0) {
                    loadRatingData();
                    mLoadingGif.setVisibility(View.GONE);
                    // Each map entry becomes one ImageHttpTask with its key and value as the two
                    // arguments, and each task reports back to this same handler; a two-entry map
                    // starts two tasks before the list cursor is rebuilt.
                    if (msg.obj != null) {
                        Map<String, String> map = (Map<String, String>) msg.obj;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            ImageHttpTask task = new ImageHttpTask();
                            task.setHandler(this);
                            task.setHelper(AppContent.sqlhelp);
                            task.execute(entry.getKey(), entry.getValue());
                        }
                        if (mCategory == null) {
                            gameadapter.changeCursor(AppContent.sqlhelp
                                    .getCursor("gamelist"));
                        } else {
                            gameadapter.changeCursor(AppContent.sqlhelp
                                    .getCursor("gamelist", mCategory));
                        }
                    }
                } else if (msg.what == 1) {
                    // notify to refresh the games list
                    if (mCategory == null) {
                        gameadapter.changeCursor(AppContent.sqlhelp
                                .getCursor("gamelist"));
                    } else {
                        gameadapter.changeCursor(AppContent.sqlhelp
                                .getCursor("gamelist", mCategory));
                    }
                } else if (msg.what == 2) {
                    /** save the json update version to shared preference */
                    SharedPreferences prefere = getSharedPreferences("slc", 0);
                    Editor editor = prefere.edit();
                    editor.putInt("version", msg.arg1);
                    editor.commit();
                } else if (msg.what == 3) {// if NetWork is disconnect
                    reTryJsonLoad();
                } else if (msg.what == 5) {// load apk for update now
                    loadNewApkDialog(msg.arg1);
                } else if (msg.what == 6) {// remove map
                    if (msg.obj != null) {
                        Map<String, String> map = (Map<String, String>) msg.obj;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            // Code 6 hands each key and value of the map to the list adapter's
                            // removeMap.
                            gameadapter.removeMap(entry.getKey(),
                                    entry.getValue());
                        }
                    }
                } else if (msg.what == 7) {// category list
                    if (msg.obj != null) {
                        // Code 7 carries the category names that fill the spinner.
                        List<String> arraylist = (List<String>) msg.obj;
                        initSpinner(arraylist);
                    }
                }
            }
        };
        // Gives the list adapter the same handler, so the adapter can post these codes as well.
        gameadapter.setHandler(responseHandler);
        buttonGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Each branch shows one of the FrameLayout's three children (0 list, 1
                        // favourites, 2 about), mirrors the choice in the buttons' selected state
                        // and stores it in AppContent.tab.
                        if (checkedId == listRadio.getId()) {
                            viewGroup.getChildAt(0).setVisibility(View.VISIBLE);
                            viewGroup.getChildAt(1).setVisibility(View.GONE);
                            viewGroup.getChildAt(2).setVisibility(View.GONE);
                            if (mCategory == null) {
                                gameadapter.changeCursor(AppContent.sqlhelp
                                        .getCursor("gamelist"));
                            } else {
                                gameadapter.changeCursor(AppContent.sqlhelp
                                        .getCursor("gamelist", mCategory));
                            }
                            // Posting code 1 rebuilds the list cursor once more after this
                            // callback returns.
                            responseHandler.sendEmptyMessage(1);
                            listRadio.setSelected(true);
                            favoriteRadio.setSelected(false);
                            aboutRadio.setSelected(false);
                            AppContent.tab = 0;
                        }

                        /** 我喜欢列表 */
                        else if (checkedId == favoriteRadio.getId()) {
                            viewGroup.getChildAt(0).setVisibility(View.GONE);
                            viewGroup.getChildAt(1).setVisibility(View.VISIBLE);
                            viewGroup.getChildAt(2).setVisibility(View.GONE);
                            // Leaving edit mode on entry means a tap on the grid opens a game
                            // instead of prompting deletion.
                            if (cb.isChecked()) {
                                cb.setChecked(false);
                            }
                            Cursor c = AppContent.sqlhelp
                                    .getCursor("favoritelist");
                            // An empty favourites cursor shows the empty-list tip and hides the
                            // edit toggle, since there is nothing to delete.
                            if (c.getCount() == 0) {
                                mFavoTip.setVisibility(View.VISIBLE);
                                cb.setVisibility(View.GONE);

                            } else {
                                mFavoTip.setVisibility(View.GONE);
                                cb.setVisibility(View.VISIBLE);
                            }
                            favoriteadapter.changeCursor(c);

                            listRadio.setSelected(false);
                            favoriteRadio.setSelected(true);
                            aboutRadio.setSelected(false);
                            AppContent.tab = 1;
                        }

                        /** 关于我们 */
                        else if (checkedId == aboutRadio.getId()) {
                            viewGroup.getChildAt(0).setVisibility(View.GONE);
                            viewGroup.getChildAt(1).setVisibility(View.GONE);
                            viewGroup.getChildAt(2).setVisibility(View.VISIBLE);
                            listRadio.setSelected(false);
                            favoriteRadio.setSelected(false);
                            aboutRadio.setSelected(true);
                            AppContent.tab = 2;
                        }
                    }
                });
        /** get game list from network */
        Integer version = getSharedPreferences("slc", 0).getInt("version", 0);
        JsonHttpTask jsontask = new JsonHttpTask();
        jsontask.setHelper(AppContent.sqlhelp);
        jsontask.setHandler(responseHandler);
        jsontask.setContext(this);
        jsontask.execute(version);

        // Its listener only forwards the new state to setCheckBoxCheckedChaneged.
        cb = (CheckBox) findViewById(R.id.edit_fav);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                setCheckBoxCheckedChaneged(cb.isChecked());

            }
        });
        addLink();
        // A result of 0 forces the list tab; otherwise the tab left in AppContent.tab, such as the
        // 1 set by the exit dialog, is restored by onResume.
        if (AppContent.sqlhelp.checkLocalGameFile() == 0) {
            AppContent.tab = 0;
        }
    }

    /** 初始化下拉列表 */
    protected void initSpinner(List<String> arraylist) {
        Spinner dropdown = (Spinner) findViewById(R.id.chose_category);
        // Two fixed entries come first, so three categories yield five items with the categories
        // at positions 2 to 4; DropdownSelectedListener depends on this order.
        String categorys_str[] = new String[arraylist.size() + 2];
        categorys_str[0] = getResources().getString(R.string.all_games);
        categorys_str[1] = getResources().getString(R.string.my_fav);
        int i = 2;
        for (String string : arraylist) {
            categorys_str[i] = string;
            i++;
        }
        mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categorys_str);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(mAdapter);
        // Selecting position 0 here makes the listener fire once with the all-games entry, and
        // flag_Spinner keeps that first call silent.
        dropdown.setSelection(0);
        dropdown.setOnItemSelectedListener(new DropdownSelectedListener());
    }

    private void initFilePath() {

        // Games go to a mochigames folder on mounted external storage, else to the app's private
        // files directory; the folder is created if it is absent.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            AppContent.mFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath().concat("/mochigames");
        } else {
            AppContent.mFilePath = this.getFilesDir().getAbsolutePath();
        }
        Log.d("mochi", "the file path :" + AppContent.mFilePath);
        File folder = new File(AppContent.mFilePath);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        // The screen size is stored in AppContent for use by other code.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppContent.widthPixels = dm.widthPixels;
        AppContent.heightPixels = dm.heightPixels;
    }

    private void addLink() {
        // Lets the about panel's text views open the links in their text when tapped, and shows
        // the user id from MLog.
        TextView mochi_in = (TextView) findViewById(R.id.mochi_in);
        mochi_in.setMovementMethod(LinkMovementMethod.getInstance());
        TextView flash = (TextView) findViewById(R.id.help_in_five);
        flash.setMovementMethod(LinkMovementMethod.getInstance());
        TextView website = (TextView) findViewById(R.id.website);
        website.setMovementMethod(LinkMovementMethod.getInstance());
        TextView bbs = (TextView) findViewById(R.id.bbs);
        bbs.setMovementMethod(LinkMovementMethod.getInstance());

        TextView contact = (TextView) findViewById(R.id.contact);
        contact.setMovementMethod(LinkMovementMethod.getInstance());
        TextView userid = (TextView) findViewById(R.id.uid);
        userid.setText("UID:" + MLog.getUserId());
    }

    /** show the retry button after the game list failed to load */
    protected void reTryJsonLoad() {
        Log.d("mochi", "reTryJsonLoad");
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.network_warning),
                Toast.LENGTH_SHORT).show();
        // Replaces the loading animation with a retry button whose click repeats the same
        // JsonHttpTask start used in onCreate.
        mLoadingGif.setVisibility(View.GONE);
        Button retry = (Button) findViewById(R.id.retry);
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer version = getSharedPreferences("slc", 0).getInt(
                        "version", 0);
                JsonHttpTask jsontask = new JsonHttpTask();
                jsontask.setHelper(AppContent.sqlhelp);
                jsontask.setHandler(responseHandler);
                jsontask.setContext(GameListView.this);
                jsontask.execute(version);
                // Hides the button and restarts the animation until the new request answers.
                VisibleFalseRetry();
                flag_Spinner = false;
            }
        });
    }

    /**
     * load data from rating services;
     * 
     */
    private void loadRatingData() {
        // Sends the ids of the stored games as the game_ids form field to the ranks service and
        // parses the reply as RanksInfo.
        Log.d("mochi", "loadRatingData gameIds");
        new ServiceAsynTask<RanksInfo>(this) {
            @Override
            protected RanksInfo callService() throws IOException,
                    JsonParseException, BizException {
                // query the ratings of the listed games
                String gameIds = AppContent.sqlhelp.getGameIds();
                Map<String, String> parms = new HashMap<String, String>();
                parms.put("game_ids", gameIds);
                return ServiceHelper.getInstance().postData(
                        ServiceHost.getInstance().getRanksURL(),
                        ServiceHost.getInstance().encodeUrl(parms),
                        RanksInfo.class);
            }

            @Override
            protected void runWithResult(RanksInfo result) throws Exception {
                // Only a non-empty rating list is written back; after the table is updated, code 1
                // makes the list show the new ratings.
                if (result != null && result.getRatingInfos().size() > 0) {
                    List<RatingInfo> ratingInfolistInfos = result
                            .getRatingInfos();
                    AppContent.sqlhelp.updateGameRating(ratingInfolistInfos);
                    responseHandler.sendEmptyMessage(1);
                } else {
                    Log.d("mochi", "get rating and comments error");
                }
            }
        }.execute();

    }

    /**
     * Undoes reTryJsonLoad's screen state while a new request runs.
     */
    protected void VisibleFalseRetry() {
        Button retry = (Button) findViewById(R.id.retry);
        retry.setVisibility(View.GONE);
        mLoadingGif.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** notify to refresh the persent list */
        if (mCategory == null) {
            // Rebuilds the list cursor for the current category, because another screen may have
            // changed the data, then restores the stored tab.
            gameadapter.changeCursor(AppContent.sqlhelp.getCursor("gamelist"));
        } else {
            gameadapter.changeCursor(AppContent.sqlhelp.getCursor("gamelist",
                    mCategory));
        }
        onViewChange();
    }

    /** show the tab stored in AppContent.tab */
    private void onViewChange() {
        // Checking the tab's radio button lets the group listener show the matching panel; the
        // cursor set beforehand fills that panel.
        switch (AppContent.tab) {
        case 0:
            if (mCategory == null) {
                gameadapter.changeCursor(AppContent.sqlhelp
                        .getCursor("gamelist"));
            } else {
                Cursor c = AppContent.sqlhelp.getCursor("gamelist", mCategory);
                // With the favourites filter and no favourites, the add-favourite tip is shown.
                if (mCategory.equals("fav") && c.getCount() == 0)
                    mAddFavoTip.setVisibility(View.VISIBLE);
                gameadapter.changeCursor(c);
            }
            buttonGroup.check(listRadio.getId());
            break;
        case 1:
            favoriteadapter.changeCursor(AppContent.sqlhelp
                    .getCursor("favoritelist"));
            buttonGroup.check(favoriteRadio.getId());
            break;
        case 2:
            buttonGroup.check(aboutRadio.getId());
            break;

        default:
            break;
        }
    }

    /** delete favorite game select dialog */
    protected void delDialog(long id) {
        // The id is kept in a field because the dialog's callback runs later.
        mDelGameId = id;
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                GameListView.this);
        builder.setTitle(res.getString(R.string.app_name));
        builder.setMessage(res.getString(R.string.del_tip));
        builder.setPositiveButton(res.getString(R.string.yes_tip),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        delFavGame();
                    }
                });
        builder.setNegativeButton(res.getString(R.string.no_tip),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void delFavGame() {
        // Tag and name are read before deleteGame removes the favourite row that holds them.
        String tag = AppContent.sqlhelp
                .GetGameInfo(mDelGameId, "favoritelist").getGame_Tag();
        String name = AppContent.sqlhelp.GetGameInfo(mDelGameId,
                "favoritelist").getName();
        // Cancels any pending file download for the tag, writes 0 for the tag in gamelist and,
        // after deleting the favourite, resets its loaded progress in gamelist as well.
        AppContent.removeSwfHttpTask(tag);
        AppContent.sqlhelp.upDateGameDb(tag, 0, "gamelist");
        AppContent.sqlhelp.deleteGame(mDelGameId, "favoritelist");
        // also set progress to 0 of gamelist
        AppContent.sqlhelp.upDateGameLoadedProgress(tag, 0, "gamelist");
        Cursor c = AppContent.sqlhelp.getCursor("favoritelist");
        if (c.getCount() == 0) {
            mFavoTip.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
        }
        favoriteadapter.changeCursor(c);
        showToast(false, name);
        MLog.a(ACTIONCODE.DELEGAME, tag);
        // The downloaded game file is named after its tag, so tag abc maps to abc.swf in
        // AppContent.mFilePath, and it is removed if present.
        File file = new File(AppContent.mFilePath, tag.concat(".swf"));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Passes the game record to InfoView as a Serializable extra under the key detail.
     */
    protected void turnInfoView(long id, GameInfo g) {
        Intent intent = new Intent();
        intent.setClass(GameListView.this, InfoView.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", g);
        intent.putExtras(bundle);
        GameListView.this.startActivity(intent);
    }

    private void setCheckBoxCheckedChaneged(boolean isChecked) {
        if (cb != null) {
            // The adapter redraws every cell in delete mode or normal mode, and the toggle swaps
            // between the done and edit icons.
            favoriteadapter.setIsDelFav(isChecked);
            favoriteadapter.notifyDataSetChanged();
            if (isChecked) {
                cb.setButtonDrawable(R.drawable.done);
            } else {
                cb.setButtonDrawable(R.drawable.edit);
            }
        }
    }

    private void showToast(boolean idAdd, String name) {
        // idAdd chooses between the add tip and the delete tip followed by the game name, shown in
        // the custom mytoast layout.
        Toast toast = new Toast(getApplicationContext());
        LayoutInflater inflaters = getLayoutInflater();
        TextView vi = (TextView) inflaters.inflate(R.layout.mytoast, null);
        if (idAdd) {
            vi.setText(getResources().getString(R.string.add_fav_tip));
        } else {
            vi.setText(getResources().getString(R.string.del_gam_tip) + name);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(vi);
        toast.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by a confirm dialog whose wording changes while AppContent
        // still counts running game downloads.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    GameListView.this);
            builder.setTitle(res.getString(R.string.app_name));
            String exitString;
            if (AppContent.getSwfHttpTaskNum() == 0) {
                exitString = res.getString(R.string.exit_tip);
            } else {
                exitString = res.getString(R.string.exit_down_tip);
            }
            builder.setMessage(exitString);
            builder.setPositiveButton(res.getString(R.string.yes_tip),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MLog.a(ACTIONCODE.EXITAPP);
                            dialog.dismiss();
                            // Before finishing, tab 1 is stored for the next launch, thumbnails
                            // are flagged for reload and game downloads are paused.
                            AppContent.tab = 1;
                            AppContent.mNeedReLoadThumbnail = true;
                            AppContent.pauseDownLoadGame();
                            finish();
                        }
                    });
            builder.setNegativeButton(res.getString(R.string.no_tip),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** dialog for user to download the new apk */
    protected void loadNewApkDialog(int version) {
        // No prompt is shown while an update download is already in progress.
        if (!AppContent.mIsUpdateNow) {
            String versionStr = String.valueOf(version);
            String base_url = getResources().getString(R.string.base_url)
                    .concat("/apk/");
            // The version's digits are split as the first digit, the next two and the rest: 1234
            // with channel ch gives mochi_android_v1_23_4_ch.apk, which is appended to the
            // base_url resource plus /apk/. The version needs at least three digits for these
            // substrings.
            newApkName = "mochi_android_v" + versionStr.substring(0, 1) + "_"
                    + versionStr.substring(1, 3) + "_"
                    + versionStr.substring(3) + "_" + MLog.getChannelId()
                    + ".apk";
            newApkUrl = base_url + newApkName;
            Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    GameListView.this);
            builder.setMessage(res.getString(R.string.new_tip));
            builder.setPositiveButton(res.getString(R.string.update_tip),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showNotification();
                            loadNewApk();
                        }
                    });
            Log.d("mochi", "loadNewApkDialog  " + versionStr);
            builder.setNegativeButton(res.getString(R.string.later_tip),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /* show notification of download update apk */
    protected void showNotification() {

        /** show the notification in system navigation bar */
        mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Must run before refreshNotification, which reads the static notification and manager
        // created here; it also sets mIsUpdateNow so no second prompt appears, and tapping the
        // notification reopens this screen.
        mNotification = new Notification(R.drawable.icon, getResources()
                .getString(R.string.update_title), System.currentTimeMillis());
        mNotification.contentView = new RemoteViews(getPackageName(),
                R.layout.notification);
        Intent notificationIntent = new Intent(this, GameListView.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        mNotification.contentIntent = contentIntent;
        AppContent.mIsUpdateNow = true;
        refreshNotification(0);
    }

    /* refresh notification of download update apk */
    protected void refreshNotification(int prog) {
        // The bar's maximum is 100, so prog is a percentage: 40 fills two fifths. Posting again
        // under the same id replaces the notification already shown.
        mNotification.contentView.setProgressBar(R.id.pb, 100, prog, false);
        mNm.notify(AppContent.notification_id, mNotification);
    }

    /* remove notification of download update apk */
    protected void removeNotification() {
        // Clears the flag so a later code 5 can prompt again.
        mNm.cancel(AppContent.notification_id);
        AppContent.mIsUpdateNow = false;
    }

    /** download the new apk */
    private void loadNewApk() {

        // Handles ApkHttpTask codes: failure removes the notification, success removes it and
        // starts installation, and progress passes arg1 to the bar.
        ApkHttpTask apkloader = new ApkHttpTask();
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case ApkHttpTask.FAILED:// download failed
                    removeNotification();
                    break;
                case ApkHttpTask.LOADED:// download apk success now install
                    removeNotification();
                    installApk();
                    break;
                case ApkHttpTask.PROGRESS:

                    refreshNotification(msg.arg1);
                    break;
                default:
                    break;

                }
                super.handleMessage(msg);
            }

        };

        apkloader.setHandler(handler);
        // Starts the download with the URL and file name built in loadNewApkDialog.
        apkloader.execute(newApkUrl, newApkName);
    }

    /** install the apk after download it */
    protected void installApk() {
        // Builds the path from AppContent.mFilePath and newApkName, so it expects the APK there
        // under the name chosen in loadNewApkDialog, and asks the system to open it as an Android
        // package.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(AppContent.mFilePath
                        + "/" + newApkName)),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            }
        });

    }

    /**
     * Maps spinner positions to filters: 0 means all games, 1 the fav filter, and 2 onward the
     * category name itself; each choice replaces the list cursor and shows a count toast.
     */
    class DropdownSelectedListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // The add-favourite tip is hidden first and shown again only for an empty favourites
            // filter.
            mAddFavoTip.setVisibility(View.GONE);
            if (position == 0) {
                Cursor c = AppContent.sqlhelp.getCursor("gamelist");
                gameadapter.changeCursor(c);
                // The count toast is skipped on the first, automatic selection; afterwards the
                // flag stays true until a retry.
                if (flag_Spinner)
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.allgames_num)
                                    + c.getCount(), Toast.LENGTH_SHORT).show();
                mCategory = null;
                if (flag_Spinner == false) {
                    flag_Spinner = true;
                }
            } else if (position == 1) {
                mCategory = "fav";
                Cursor c = AppContent.sqlhelp.getCursor("gamelist", mCategory);
                gameadapter.changeCursor(c);
                if (c.getCount() == 0)
                    mAddFavoTip.setVisibility(View.VISIBLE);
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.fav_num)
                                + c.getCount(), Toast.LENGTH_SHORT).show();
            } else {
                // Positions 2 and up read the label from the adapter, and that label is the
                // category name passed to getCursor.
                mCategory = mAdapter.getItem(position);
                Cursor c = AppContent.sqlhelp.getCursor("gamelist", mCategory);
                gameadapter.changeCursor(c);
                Toast.makeText(
                        getApplicationContext(),
                        mCategory + getResources().getString(R.string.gory_num)
                                + c.getCount(), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
}
