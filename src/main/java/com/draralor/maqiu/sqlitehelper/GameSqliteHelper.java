/*
 * Keeps a local SQLite catalogue of games in two tables with identical columns: gamelist for all
 * known games and favoritelist for the games saved as favourites. Nearly all lookups, updates and
 * deletes key rows by the game_tag text column rather than by _id. Writes are upserts by tag, or
 * single-column updates for the favourite flag, the download state, progress and rating.
 * checkLocalGameFile links favoritelist to .swf files on disk: it removes favourites whose file is
 * gone and resets their loaded flag in gamelist. Rating data is written to both tables so they
 * stay in step.
 */
package com.draralor.maqiu.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.model.GameInfo;
import com.draralor.maqiu.model.RatingInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * The database is opened lazily by the inherited getReadableDatabase/getWritableDatabase calls, so
 * onCreate or onUpgrade runs on the first such call made by any method here.
 */
public class GameSqliteHelper extends SQLiteOpenHelper {
	
	/**
	 * Table names are concatenated straight into SQL by the methods below; callers pass one of
	 * these two constants as the table argument.
	 */
	public final static String FAVORITELIST = "favoritelist";
	public final static String GAMELIST = "gamelist";
	
	public GameSqliteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables share one schema; size, rating and comments are text columns even though
		// GetGameInfo parses them as numbers.
		db.execSQL("create table if not exists "+ GAMELIST +"(_id integer primary key autoincrement,name text(50),"+
				  "thumbnail_url text(100),swf_url text(100),tips text(20),tags text(20),"+
				  "game_tag text(30),category text(20),description text(250),recommendation integer(4),feature_type integer(4),"+
				  "play_count integer(8),created text(40),favorite integer(1),rotation integer(1),loaded integer(1),"+
				  "size text(20),rating text(20),comments text(20),new integer(1),loadedprogress integer(4)"+
				  " )");
		
		db.execSQL("create table if not exists "+ FAVORITELIST +"(_id integer primary key autoincrement,name text(50),"+
				  "thumbnail_url text(100),swf_url text(100),tips text(20),tags text(20),"+
				  "game_tag text(30),category text(20),description text(250),recommendation integer(4),feature_type integer(4),"+
				  "play_count integer(8),created text(40),favorite integer(1),rotation integer(1),loaded integer(1),"+
				  "size text(20),rating text(20),comments text(20),new integer(1),loadedprogress integer(4)"+
				  " )");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1 to 2 step migrates data. The old tables are renamed to temp_ names, the new
		// schema is created, and the sixteen old columns are copied. The five new columns are
		// filled with constants: size, rating and comments get 0, new gets 1 and loadedprogress
		// gets 0.
		if(oldVersion == 1 && newVersion == 2){
			String tmp = "temp_";
			String spl1,spl2;
			db.execSQL("alter table "+ FAVORITELIST +" rename to "+ tmp +FAVORITELIST);
			db.execSQL("alter table "+ GAMELIST +" rename to "+ tmp +GAMELIST);
			// Must run after the renames, or create table if not exists would see the old tables
			// and skip creating the new schema.
			onCreate(db);
			spl1 = " INSERT INTO "+ FAVORITELIST +" SELECT _id,name,thumbnail_url,swf_url,"+
							"tips,tags,game_tag,category,description,recommendation,feature_type,"+
							"play_count,created,favorite,rotation,loaded,0,0,0,1,0 FROM "+ tmp +FAVORITELIST;
			spl2 = " INSERT INTO "+ GAMELIST +" SELECT _id,name,thumbnail_url,swf_url,"+
							"tips,tags,game_tag,category,description,recommendation,feature_type,"+
							"play_count,created,favorite,rotation,loaded,0,0,0,1,0 FROM "+ tmp +GAMELIST;
			db.execSQL(spl1);
			db.execSQL(spl2);
		}else{
			// Any other version pair only runs the create statements, which do nothing for tables
			// that already exist.
			onCreate(db);
		}
		Log.d("mochi","onUpgrade");
		
	}
	
	//对象为数据表名，‘收藏list’or‘app list’
	public Cursor getCursor(String s){
		SQLiteDatabase mdb = this.getWritableDatabase();
		// Rows sort by new ascending, then by rating descending within each new value.
		Cursor mCursor = mdb.rawQuery("select * from "+ s +" order by new,rating desc", null);
		return mCursor;
	}
	
	//tag 为分类名，"fav" 表示收藏
	public Cursor getCursor(String s,String tag){
		SQLiteDatabase mdb = this.getWritableDatabase();
		Cursor mCursor;
		// tag must not be null, since equals is called on it; "fav" selects by the favorite flag
		// and any other value is bound as a category.
		if(tag.equals("fav")){
			mCursor = mdb.rawQuery("select * from " +s+" where favorite = '1' order by new,rating desc", null);
		}else{
			mCursor = mdb.rawQuery("select * from " +s+" where category = ? order by new,rating desc", new String[]{tag});
		}
		return mCursor;
	}
	
	public void modifyPictrue(String tag,String x,String t){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues args = new ContentValues();
		// The stored value is "done" followed by x, e.g. x "/a.png" gives "done/a.png", for every
		// row in table t whose game_tag matches.
		args.put("thumbnail_url", "done" + x);
		// String.valueOf on a null tag yields the text "null", so the update then matches only
		// rows tagged with that literal text.
		db.update(t, args, "game_tag = ?", new String[]{String.valueOf(tag)});
	}
	
	public void addFavorite(String tag){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("favorite", 1);
		// Only gamelist's favorite flag changes here; favoritelist rows are not touched.
		db.update(GameSqliteHelper.GAMELIST, args, "game_tag = ?", new String[]{String.valueOf(tag)});
	}
	
	public void removeFavorite(String tag){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("favorite", 0);
		db.update(GameSqliteHelper.GAMELIST, args, "game_tag = ?", new String[]{String.valueOf(tag)});
	}
	
	public void delete(String table){
		SQLiteDatabase mDb = this.getWritableDatabase();
		// A null where clause deletes every row in the table.
		mDb.delete(table, null, null);
	}
	
	public void deleteGame(long id, String table){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table, "_id=" + id, null);
	}
	
	public void deleteGame(String gameTag, String table){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table, "game_tag=?", new String[]{gameTag});
	}
	
	public boolean findGameByTag(String gameTag, String table){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = db.query(table, new String[] {
				"_id","name","thumbnail_url","swf_url","tips",
				"tags","game_tag","category","created","description",
				"recommendation","feature_type","play_count","favorite","rotation",
				"loaded","size","rating","comments","new","loadedprogress"}, 
				"game_tag=?", new String[]{gameTag}, null, null, null);
		// True when at least one row has the tag; the cursor is closed on both paths.
		if(mCursor !=null){
			if(mCursor.moveToFirst()){
				mCursor.close();
				return true;
			}
			mCursor.close();
		}
		return false;
	}
	
	public int getGameIsFavByTag(String gameTag, String table){
		// Stays -1 when no row has the tag, so callers can tell a missing game apart from a 0
		// flag.
		int favorite = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = db.query(table, new String[] {
				"_id","name","thumbnail_url","swf_url","tips",
				"tags","game_tag","category","created","description",
				"recommendation","feature_type","play_count","favorite","rotation",
				"loaded","size","rating","comments","new","loadedprogress"}, 
				"game_tag=?", new String[]{gameTag}, null, null, null);
		if(mCursor !=null){
			if(mCursor.moveToFirst()){
				// Index 13 is favorite in the projection above; only the first matching row is
				// read.
				favorite = mCursor.getInt(13);
			}
			mCursor.close();
		}
		return favorite;
	}
	
	public int upDateGameFav(String gameTag, int favorite, String table){
		ContentValues initialValues = new ContentValues();
		initialValues.put("favorite", favorite);
		SQLiteDatabase mDb = this.getWritableDatabase();
		// Returns the number of rows changed, which is 0 when no row has the tag.
		return mDb.update(table, initialValues, "game_tag=?", new String[]{gameTag});
	}
	
	public int upDateGameDb(String gameTag, int loaded, String table){
		ContentValues initialValues = new ContentValues();
		initialValues.put("loaded", loaded);
		SQLiteDatabase mDb = this.getWritableDatabase();
		return mDb.update(table, initialValues, "game_tag=?", new String[]{gameTag});
	}
	
	public int upDateGameLoadedProgress(String gameTag, int loadedprogress, String table){
		ContentValues initialValues = new ContentValues();
		initialValues.put("loadedprogress", loadedprogress);
		SQLiteDatabase mDb = this.getWritableDatabase();
		return mDb.update(table, initialValues, "game_tag=?", new String[]{gameTag});
	}
	
	public long addOrUpdateGameList(String name,String thumbnail, String swf, String tips,
			String tags, String game_tag, String category, String created, String description,
			int rec, int feature, int count, int fav, int rotation, int loaded,
			String size, String rating, String comments, int newg, int loadedprogress, String table){
		long result = -1;
		SQLiteDatabase mDb = this.getWritableDatabase();
		// Existence is decided by a query on game_tag alone. A tag with rows goes to
		// updateGameList, which returns the count of rows changed (2 if two rows share the tag). A
		// new tag goes to addGameList, which returns the new row id. The result stays -1 only if
		// the cursor is null.
		Cursor c = mDb.query(table,
				 new String[] {"game_tag"}, "game_tag=?", new String[]{String.valueOf(game_tag)},	null, null, null);
		if( c!= null ){
			 if (c.getCount() > 0) {
				 result = updateGameList(name,thumbnail, swf, tips, tags, game_tag, category, created, description, 
				 					rec, feature, count, fav, rotation, loaded, size, rating, comments, newg, loadedprogress, table);
			 } else {
				 result = addGameList(name,thumbnail, swf, tips, tags, game_tag, category, created, description, 
		 					rec, feature, count, fav, rotation, loaded, size, rating, comments, newg, loadedprogress, table);
			 }
			 c.close();
	     }
		return result;
	}
	
	public long updateGameList(String name,String thumbnail, String swf, String tips,
			String tags, String game_tag, String category, String created, String description,
			int rec, int feature, int count, int fav, int rotation, int loaded,
			String size, String rating, String comments, int newg, int loadedprogress, String table){
		// The loaded argument is not put here, so an update keeps the row's stored loaded value
		// while every other column is overwritten.
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("thumbnail_url", thumbnail);
		initialValues.put("swf_url", swf);
		initialValues.put("tips", tips);
		initialValues.put("tags", tags);
		initialValues.put("game_tag", game_tag);
		initialValues.put("category", category);
		initialValues.put("created", created);
		initialValues.put("description", description);
		initialValues.put("recommendation", rec);
		initialValues.put("feature_type", feature);
		initialValues.put("play_count", count);
		initialValues.put("favorite", fav);
		initialValues.put("rotation", rotation);
		initialValues.put("size", size);
		initialValues.put("rating", rating);
		initialValues.put("comments", comments);
		initialValues.put("new", newg);
		initialValues.put("loadedprogress", loadedprogress);
		
		SQLiteDatabase mDb = this.getWritableDatabase();
		return mDb.update(table, initialValues, 
				"game_tag=?", new String[]{String.valueOf(game_tag)});
	}

	public long addGameList(String name,String thumbnail, String swf, String tips,
			String tags, String game_tag, String category, String created, String description,
			int rec, int feature, int count, int fav, int rotation, int loaded,
			String size, String rating, String comments, int newg, int loadedprogress, String table){
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("thumbnail_url", thumbnail);
		initialValues.put("swf_url", swf);
		initialValues.put("tips", tips);
		initialValues.put("tags", tags);
		initialValues.put("game_tag", game_tag);
		initialValues.put("category", category);
		initialValues.put("created", created);
		initialValues.put("description", description);
		initialValues.put("recommendation", rec);
		initialValues.put("feature_type", feature);
		initialValues.put("play_count", count);
		initialValues.put("favorite", fav);
		initialValues.put("rotation", rotation);
		initialValues.put("loaded", loaded);
		initialValues.put("size", size);
		initialValues.put("rating", rating);
		initialValues.put("comments", comments);
		initialValues.put("new", newg);
		initialValues.put("loadedprogress", loadedprogress);
		
		SQLiteDatabase mDb = this.getWritableDatabase();
		// insert returns the new autoincrement _id, or -1 if the insert fails.
		return mDb.insert(table, null, initialValues);
	}
	
	/**
	 * Assumes a row with this _id exists, since moveToFirst's result is not checked before
	 * reading.
	 */
	public GameInfo GetGameInfo(long gameId, String table){
		GameInfo g = new GameInfo();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = db.query(table, new String[] {
				"_id","name","thumbnail_url","swf_url","tips",
				"tags","game_tag","category","created","description",
				"recommendation","feature_type","play_count","favorite","rotation",
				"loaded","size","rating","comments","new","loadedprogress"}, 
				"_id=?", new String[]{gameId + ""}, null, null, null);
		mCursor.moveToFirst();
		// Indices follow the projection, not the table, so created is 8 and description 9 here
		// although the table stores description first.
		g.setName(mCursor.getString(1));
		g.setThumbnail_Url(mCursor.getString(2));
		g.setSwf_Url(mCursor.getString(3));
		g.setTips(mCursor.getString(4));
		g.setTags(mCursor.getString(5));
		g.setGame_Tag(mCursor.getString(6));
		g.setCategory(mCursor.getString(7));
		g.setCreated(mCursor.getString(8));
		g.setDescription(mCursor.getString(9));
		g.setRecommendation(mCursor.getInt(10));
		g.setFeature_Type(mCursor.getInt(11));
		g.setPlay_count(mCursor.getInt(12));
		g.setFavorite(mCursor.getInt(13));
		g.setRotation(mCursor.getInt(14));
		g.setLoaded(mCursor.getInt(15));
		// size, rating and comments are text parsed into numbers. "0" from the upgrade parses to
		// 0, and a rating "4.0" gives 4.0f. Null or non-numeric text throws instead.
		g.setGameSize(Long.valueOf(mCursor.getString(16)));
		g.setGameRating(Float.valueOf(mCursor.getString(17)));
		g.setGameComments(Integer.valueOf(mCursor.getString(18)));
		g.setGameNew(mCursor.getInt(19));
		g.setLoadedProgress(mCursor.getInt(20));
		mCursor.close();
		return g;
	}
	
	public int checkLocalGameFile(){
		String path = AppContent.mFilePath;
		// select * returns columns in table order, so index 6 below is game_tag.
		Cursor c = getCursor(FAVORITELIST);
		// The count is taken before any deletions, so the returned value includes favourites
		// removed by this call, e.g. 3 when one of three is dropped.
		int favcount = c.getCount();
		if (c.moveToFirst()) {
			File file;
			for (int i = 0; i < c.getCount(); i++) {
				// The tag is read before advancing; the loop runs getCount times, so the last
				// moveToNext just steps past the end.
				String game_tag = c.getString(6);
				c.moveToNext();
				// A favourite tagged "abc" is expected at AppContent.mFilePath/abc.swf.
				file = new File(path,game_tag.concat(".swf"));
				if(file.exists() == false){
					// The missing game leaves favoritelist and is marked not loaded in gamelist,
					// while its gamelist row is kept.
					deleteGame(game_tag, FAVORITELIST);
					upDateGameDb(game_tag,0,GAMELIST);
					Log.d("mochi", "delete game :" + game_tag);
				}
			}
		}
		c.close();
		return favcount;
	}
	
	public String getGameIds(){
		String ids = "";
		Cursor c = getCursor(GAMELIST);
		String game_tag;
		if (c.moveToFirst()) {
			// Tags are joined in getCursor's sort order, each followed by a comma, e.g. "a,b," for
			// two rows.
			for (int i = 0; i < c.getCount(); i++) {
				game_tag = c.getString(6);
				c.moveToNext();
				ids += game_tag;
				ids += ",";
			}
		}
		c.close();
		// An empty table yields "" with no trailing comma to strip; otherwise the last comma is
		// cut, turning "a,b," into "a,b".
		if (ids.length() == 0) {
			return ids;
		}
		return ids.substring(0, ids.length() - 1);
	}
	
	public void updateGameRating(List<RatingInfo> ratinginfos){
		for(RatingInfo r : ratinginfos){
			// Always keeps one decimal place, with a point whatever the device's language. For
			// example, 4 gives "4.0" and 3.76 gives "3.8".
			DecimalFormat df=new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
			String rating = df.format(r.getGameRating()); //强制保留一位小数
			// The numeric game id is matched as text against game_tag, and the same rating and
			// comment count go to both tables.
			upDateDbRating(String.valueOf(r.getGameId()), rating , String.valueOf(r.getGameComments()), GAMELIST);
			upDateDbRating(String.valueOf(r.getGameId()), rating , String.valueOf(r.getGameComments()), FAVORITELIST);
		}
	}
	
	private int upDateDbRating(String gameTag, String rating, String comments, String table){
		ContentValues initialValues = new ContentValues();
		initialValues.put("rating", rating);
		initialValues.put("comments", comments);
		SQLiteDatabase mDb = this.getWritableDatabase();
		// comments is written as text, matching the text column that GetGameInfo later parses.
		return mDb.update(table, initialValues, "game_tag=?", new String[]{gameTag});
	}
	
	public int getGameLoadedProgress(String gameTag, String table){
		int progress = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = db.query(table, new String[] {
				"loadedprogress"}, 
				"game_tag=?", new String[]{gameTag}, null, null, null);
		if( mCursor != null ){
			// Only the first matching row's progress is returned.
			if( mCursor.moveToFirst() ){
				progress = mCursor.getInt(0);
				mCursor.close();
				return progress;
			}
			mCursor.close();
		}
		// A missing tag or null cursor returns 0, the same as a game with no progress.
		return 0;
	}

}
