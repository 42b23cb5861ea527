/*
 * Binds game rows from a cursor to grid cells. Column 1 gives the name. When column 2 starts with
 * "done", the thumbnail is decoded from the file under AppContent.mFilePath named by column 6;
 * otherwise the cell shows a default image. A delete icon on each cell follows flag_del, which
 * setIsDelFav sets.
 */
package com.draralor.maqiu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.R;

public class GameGridAdapter extends SimpleCursorAdapter {
	private boolean flag_del=false;
	public GameGridAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
	
	public void bindView(View view, Context context, Cursor cursor) {
		TextView mName = (TextView) view.findViewById(R.id.grid_name);
		ImageView mThumb = (ImageView) view.findViewById(R.id.grid_image);
		ImageView del=(ImageView)view.findViewById(R.id.del_favo);
		if(flag_del){
			del.setVisibility(View.VISIBLE);
		}else{
			del.setVisibility(View.INVISIBLE);
		}
		
		mName.setText(cursor.getString(1));
		// A "done" prefix marks a thumbnail already saved to disk; if decoding that file fails,
		// the default image is used instead.
		if (cursor.getString(2).startsWith("done")) {
			Bitmap bm = BitmapFactory.decodeFile(AppContent.mFilePath
					.concat("/") + cursor.getString(6));
			if (bm != null) {
				mThumb.setImageBitmap(bm);
			} else {
				mThumb.setImageResource(R.drawable.default_thumb);
			}
		} else {
			mThumb.setImageResource(R.drawable.default_thumb);
		}
	}
	/**
	 * 设置是否显示删除按钮
	 * @param isDel true表示显示删除按钮，false表示隐藏删除按钮
	 */
	public void setIsDelFav(boolean isDel){
		// Takes effect in the next bindView, so cells already drawn keep the old icon until the
		// list is rebound.
		this.flag_del=isDel;
	}

}
