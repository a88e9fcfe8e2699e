package it.quanoto.app.friends.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import it.quanoto.app.beans.FriendGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's friend groups between starts: one row per group, the group as Gson JSON, in
 * the order they were given.
 */
public class GroupDBManager {

	private static final String DATABASE_NAME = "groups.db";
	private static final int DATABASE_VERSION = 1;
	private static final String GROUP_TABLE = "Groups";

	private static GroupDBManager mInstance = null;

	private GroupDBHelper dbHelper;
	private Gson gson = new Gson();

	public static synchronized GroupDBManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new GroupDBManager(context.getApplicationContext());
		return mInstance;
	}

	private GroupDBManager(Context context) {
		dbHelper = new GroupDBHelper(context);
	}

	/**
	 * Never null: an empty list when nothing is stored or the database cannot be read.
	 */
	public synchronized List<FriendGroup> getGroups() {
		List<FriendGroup> groups = new ArrayList<FriendGroup>();
		Cursor c = null;
		try {
			c = dbHelper.getReadableDatabase().query(GROUP_TABLE, new String[] { "json" }, null, null, null, null, "pos");
			while (c.moveToNext()) {
				FriendGroup g = gson.fromJson(c.getString(0), FriendGroup.class);
				if (g != null)
					groups.add(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return groups;
	}

	/**
	 * Replaces the stored groups with the given list.
	 */
	public synchronized void setGroups(List<FriendGroup> groups) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete(GROUP_TABLE, null, null);
			for (int i = 0; i < groups.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("_id", groups.get(i).getId());
				values.put("pos", i);
				values.put("json", gson.toJson(groups.get(i)));
				db.insertWithOnConflict(GROUP_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {}
		}
	}

	private static class GroupDBHelper extends SQLiteOpenHelper {

		GroupDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + GROUP_TABLE + " (_id TEXT PRIMARY KEY, pos INTEGER, json TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
