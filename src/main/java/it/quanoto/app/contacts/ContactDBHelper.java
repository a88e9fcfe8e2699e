/*
 * Defines the SQLite schema for the contacts store: a Contacts table keyed by phone number, and
 * Contacts_view, which exposes the same rows with number renamed to _id. onCreate builds both on a
 * fresh install. onUpgrade runs only when the stored version is lower and adds just the view.
 */
package it.quanoto.app.contacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDBHelper extends SQLiteOpenHelper {

	private static final String CREATE_TABLE = "CREATE TABLE Contacts (number TEXT PRIMARY KEY, name TEXT, friend_id TEXT);";
	/**
	 * Aliasing number as _id gives the view the column name that Android cursor adapters look for.
	 */
	private static final String CREATE_VIEW = "CREATE VIEW Contacts_view AS SELECT number AS _id, name, friend_id FROM Contacts";
	private static final int DATABASE_VERSION = 2;

	public static final String DATABASE_NAME = "quanoto.db";

	public static final String CONTACT_TABLE = "Contacts";
	public static final String CONTACT_VIEW = "Contacts_view";

	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String FRIEND_ID = "friend_id";

	public ContactDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_VIEW);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade from version 1 creates the view; an upgrade from any other older version
		// changes nothing.
		if(oldVersion == 1) {
			db.execSQL(CREATE_VIEW);
		}
	}

}
