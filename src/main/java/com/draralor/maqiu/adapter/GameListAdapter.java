/*
 * Binds game rows from a cursor to list rows, reading columns by index. Column 1 is the name, 2
 * the thumbnail state, 6 the tag and file name, 7 the category, 13 the favorite flag, 15 the
 * download state, 17 the rating, 19 the new flag, and column 20 is also read. A thumbnail that is
 * not on disk, or whose file fails to decode, is queued once per file name in pics_todo. Only
 * while AppContent.mNeedReLoadThumbnail is set is it also sent as a what=0 message to the handler
 * given by setHandler. removeMap takes a name off the queue so a later bind can request it again.
 */
package com.draralor.maqiu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.R;

import java.util.HashMap;
import java.util.Map;

public class GameListAdapter extends SimpleCursorAdapter {
	public GameListAdapter(Context context, int layout,
			Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
	
	/**
	 * File names already sent for loading, so repeated binds of the same row do not send duplicate
	 * requests.
	 */
	private Map<String, String> pics_todo = new HashMap<String, String>();
	private Handler responseHandler;
	
	public void bindView(View view, Context context,
			Cursor cursor) {
		TextView mName = (TextView) view
				.findViewById(R.id.name);
		TextView mCategory = (TextView) view
				.findViewById(R.id.category);
		ImageView mThumb = (ImageView) view
				.findViewById(R.id.game_thumbnailurl);
		ImageView micon = (ImageView) view
				.findViewById(R.id.icon_favorite);
		ImageView mNew = (ImageView) view
				.findViewById(R.id.icon_new);
		ProgressBar mRating = (ProgressBar) view
				.findViewById(R.id.remark_list_rating);
		TextView mDownStatus = (TextView) view
				.findViewById(R.id.down_status);
		
		// The rating text is scaled by 20 onto a bar of 100, e.g. 3.5 gives progress 70.
		float rating = Float.valueOf(cursor.getString(17));
		mRating.setMax(100);
		mRating.setProgress((int) (rating*20));
		// 设置游戏下载状态
		String tag = cursor.getString(6);
		int down = cursor.getInt(15);
		// A state of 0 hides the status. A state of 1 shows it only when column 20 is above 0: red
		// "pause" when AppContent has no running task for the tag, green "doing" otherwise. Any
		// other state shows blue "done".
		if (down == 0) {
			mDownStatus.setVisibility(View.GONE);
		} else if (down == 1) {
			if(cursor.getInt(20)>0){
				mDownStatus.setVisibility(View.VISIBLE);
			if (AppContent.getSwfHttpTask(tag) == null) {
				mDownStatus.setText(R.string.down_status_pause);
				mDownStatus.setTextColor(Color.RED);
			} else {
				mDownStatus.setText(R.string.down_status_doing);
				mDownStatus.setTextColor(Color.rgb(0x00, 0xcc,
						0x33));
			}
			}else{
				mDownStatus.setVisibility(View.GONE);
			}
		} else {
			mDownStatus.setVisibility(View.VISIBLE);
			mDownStatus.setText(R.string.down_status_done);
			mDownStatus.setTextColor(Color.rgb(0x1c, 0xc0,
					0xf4));
		}

		int newg = cursor.getInt(19);
		// The new icon shows when column 19 is 0.
		if (newg == 0) {
			mNew.setVisibility(View.VISIBLE);
		} else {
			mNew.setVisibility(View.INVISIBLE);
		}
		int fav = cursor.getInt(13);
		if (fav == 1) {
			micon.setVisibility(View.VISIBLE);
		} else {
			micon.setVisibility(View.INVISIBLE);
		}

		mName.setText(cursor.getString(1));
		mCategory.setText(cursor.getString(7));
		if (cursor.getString(2).startsWith("done")) {
			Bitmap bm = BitmapFactory.decodeFile(AppContent.mFilePath
					.concat("/") + cursor.getString(6));
			if (bm != null) {
				mThumb.setImageBitmap(bm);
			} else {
				mThumb.setImageResource(R.drawable.default_thumb);
				// For a "done" entry, the URL is column 2 with its first four characters cut off,
				// e.g. "doneabc" gives "abc".
				addThumbnailToLoad(cursor.getString(6), cursor
						.getString(2).substring(4));
			}
		} else {
			mThumb.setImageResource(R.drawable.default_thumb);
			addThumbnailToLoad(cursor.getString(6), cursor
					.getString(2));
		}
	}

	private void addThumbnailToLoad(String fileName, String picUrl) {
		Log.d("mochi","mNeedReLoadThumbnail "+AppContent.mNeedReLoadThumbnail);
		if (AppContent.mNeedReLoadThumbnail) {
			Log.d("mochi","ReLoadThumbnail "+responseHandler+fileName+picUrl);
			// Queued only once per file name until removeMap drops it.
			if (!pics_todo.containsKey(fileName)) {
				pics_todo.put(fileName, picUrl);
				// The message carries a one-entry map so the handler gets only this file, not the
				// whole queue.
				Map<String, String> pics_todo_temp = new HashMap<String, String>();
				pics_todo_temp.put(fileName, picUrl);
				Message m = new Message();
				m.obj = pics_todo_temp;
				m.what = 0;
				Log.d("mochi","ReLoadThumbnail "+responseHandler+fileName);
				// setHandler must have been called before any row needs a thumbnail.
				responseHandler.sendMessage(m);
			}
		}
	}
	
	public void setHandler(Handler handler) {
		this.responseHandler = handler;
	}
	
	public void removeMap(String key, String value) {
		// Only the key matters; value is not read.
		if (!pics_todo.isEmpty()) {
			if(pics_todo.containsKey(key))
				pics_todo.remove(key);
		}
	}

}
