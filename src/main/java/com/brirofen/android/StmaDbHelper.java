/*
 * Opens the local SQLite database StmaDb.db at schema version 1, creating the product, image size,
 * brand, favorites and prize tables from each class's create statement.
 */
package com.brirofen.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class StmaDbHelper extends SQLiteOpenHelper {
	private static final String NAME = "StmaDb.db";
	private static final int VERSION = 1;
	
	/**
	 * The leading spaces let these be appended straight after a column name: "name" + typeText
	 * gives "name TEXT".
	 */
	final static String typeText = " TEXT";
	final static String typeInt = " INTEGER";

	StmaDbHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Product.sqlCreate);
		db.execSQL(ImageSize.sqlCreate);
		db.execSQL(Brand.sqlCreate);
		db.execSQL(Favorites.sqlCreate);
		db.execSQL(Prizes.sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From version 1 every table is dropped before onCreate rebuilds them, so stored rows are
		// lost on upgrade.
		switch (oldVersion) {
		case 1:
			db.execSQL(Product.sqlDrop);
			db.execSQL(ImageSize.sqlDrop);
			db.execSQL(Brand.sqlDrop);
			db.execSQL(Favorites.sqlDrop);
			db.execSQL(Prizes.sqlDrop);
		}
		onCreate(db);
	}
}
