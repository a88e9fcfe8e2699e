/*
 * Keeps the phone contacts table and links its rows to friend user ids through one shared
 * SQLiteDatabase, obtained via the singleton getInstance. getInstance also reopens the database
 * after close(), so callers should fetch the instance through it before each use. insertNumbers
 * stores rows with friend_id "0". insertFriend then writes real ids onto rows whose number
 * matches, and getFriends reads back only the rows no longer at "0". Most failures are printed and
 * swallowed, and the method returns its default value.
 */
package it.quanoto.app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.quanoto.app.beans.Friend;
import it.quanoto.app.beans.SimpleFriend;
import it.quanoto.app.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactDBManager {

	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static ContactDBManager mInstance = null;

	private Context context;
	private ContactDBHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 *     Singleton
	 */
	public static synchronized ContactDBManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ContactDBManager(context);
		}
		
		// Reopens a database left closed by close(), so the same instance keeps working.
		if (!mInstance.isDbOpen())
			mInstance.open();
			
		return mInstance;
	}

	/**
	 * Only sets the context; the database field stays null until open() runs, which happens in
	 * getInstance.
	 */
	public ContactDBManager(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new helper; getWritableDatabase runs onCreate or onUpgrade when needed.
	 * On an exception, database keeps its previous value.
	 */
	private ContactDBManager open () {

		try {
			dbHelper = new ContactDBHelper(context);
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	public synchronized void close (){
		try {
			database.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isDbOpen() {
		if (database != null && database.isOpen()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every number is stored with friend_id "0". Returns the row id from the last insert, -1 if
	 * that insert failed (for example, a duplicate number key), or 0 for an empty map. HashMap
	 * order decides which insert counts as last.
	 */
	public synchronized long insertNumbers(HashMap<String, String> contacts){
		long res = 0;

		Set<String> set = contacts.keySet();
		Iterator<String> iterator = set.iterator();

		ArrayList<ContentValues> listValues = new ArrayList<ContentValues>();

		while (iterator.hasNext()){
			String num = iterator.next();
			String name = contacts.get(num);
			ContentValues initialValues = createContentValues(num, name, "0");
			listValues.add(initialValues);
		}

		try {
			// If anything throws before setTransactionSuccessful, endTransaction rolls back all
			// inserts in the batch.
			database.beginTransaction();
			for (ContentValues entry : listValues) {
				res = database.insert(ContactDBHelper.CONTACT_TABLE,
						null, entry);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				database.endTransaction();
			} catch (Exception e) {}
		}

		return res;
	}

	/**
	 * Create the content values object to be inserted into the table.
	 *
	 * @param num
	 * @param name
	 * @param friendId
	 * @return ContentValues
	 */
	private ContentValues createContentValues(String num, String name, String friendId) {
		ContentValues values = new ContentValues();
		values.put(ContactDBHelper.NUMBER, num);
		values.put(ContactDBHelper.NAME, name);
		values.put(ContactDBHelper.FRIEND_ID, friendId);

		return values;
	}

	public synchronized void emptyTable (){
		// Clears every row; Contacts_view shows the same empty result since it reads this table.
		database.execSQL("DELETE FROM " + ContactDBHelper.CONTACT_TABLE + ";");
	}

	public synchronized int getTableCount(){
		int res = 0;

		Cursor cursor = null;
		try {
			String[] columns ={"COUNT(*)"};
			// COUNT(*) yields exactly one row, so reading column 0 of the first row gives the
			// total; on any error the result stays 0.
			cursor = database.query(ContactDBHelper.CONTACT_TABLE,
					columns, null, null, null, null, null);
			if (cursor != null){
				cursor.moveToFirst();
				res = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				cursor.close();
			} catch (Exception e) {}
		}

		return res;
	}

	public synchronized String getName(String number){
		String name = null;

		Cursor cursor = null;
		try {
			String[] columns ={ContactDBHelper.NAME};
			String selection = ContactDBHelper.NUMBER + "=?";
			String[] selectionArgs = { number };
			// When no row matches, moveToFirst fails, getString throws, and the catch leaves name
			// null.
			cursor = database.query(ContactDBHelper.CONTACT_TABLE,
					columns, selection, selectionArgs, null, null, null);
			if (cursor != null){
				cursor.moveToFirst();
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				cursor.close();
			} catch (Exception e) {}
		}

		return name;
	}

	public synchronized List<String> getNumbers(){
		List<String> list = new ArrayList<String>();

		Cursor cursor = null;
		try {
			String[] columns = { ContactDBHelper.NUMBER };
			cursor = database.query(
					ContactDBHelper.CONTACT_TABLE, columns, null,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// Reads every number in query order; an empty table or an error returns an empty
				// list.
				while (!cursor.isAfterLast()) {
					String num = cursor.getString(0);
					list.add(num);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

		return list;
	}

	public synchronized void insertFriend(List<SimpleFriend> friendList){

		try {
			for (int i = 0; i < friendList.size(); i++){
				// Keeps only digits and '+', so "+39 333-123" becomes "+39333123". The update
				// needs an exact match with the stored number, and unmatched numbers change
				// nothing.
				String number = friendList.get(i).getTel().replaceAll("[^0-9+]", "");

				ContentValues values = new ContentValues();
				values.put(ContactDBHelper.FRIEND_ID, friendList.get(i).getUserID());

				String selection = ContactDBHelper.NUMBER + "=?";
				String[] selectionArgs = { number };
				database.update(ContactDBHelper.CONTACT_TABLE, values, selection, selectionArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized List<Friend> getFriends(String myId){
		List<Friend> list = new ArrayList<Friend>();

		Cursor cursor = null;
		try {
			String selection = ContactDBHelper.FRIEND_ID + "<>?";
			String[] selectionArgs = { "0" };
			// A null projection returns every column in CREATE_TABLE order, so indexes 0, 1 and 2
			// are number, name and friend_id.
			cursor = database.query(ContactDBHelper.CONTACT_TABLE,
					null, selection, selectionArgs, null, null, null);

			if (cursor != null){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					Friend f = new Friend();
					String userID = cursor.getString(2);
					// Skips the caller's own id. A null myId throws here, and the catch returns
					// the friends collected so far.
					if(!myId.equals(userID)){
						String num = cursor.getString(0);
						f.setTel(num);
						String name = cursor.getString(1);
						f.setName(name);
						f.setUserID(userID);
						f.setImageUrl(Constants.getUSER_IMAGE_BASE_URL() + userID + ".jpg");

						list.add(f);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				cursor.close();
			} catch (Exception e) {}
		}

		return list;
	}

}
