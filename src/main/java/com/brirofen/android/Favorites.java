/*
 * Keeps the favorites both as productid rows in an SQLite table and as an in-memory list, which
 * the constructor loads. addToFavorites writes to both, while exists looks only at the list. Each
 * stored id is turned back into a Product by Product's own database constructor. sqlCreate and
 * sqlDrop are the table's create and drop statements.
 */
package com.brirofen.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The products saved as favorites. Only the product id is stored; each Product is read back from
 * its own table.
 */
class Favorites
{
	private static final String tblName=Favorites.class.getSimpleName();

	/**
	 * An INTEGER PRIMARY KEY column is SQLite's rowid, so it is the id that insert returns, and
	 * row order follows it.
	 */
	private static final String fldRecId="recId";

	private static final String fldProductId="productid";

	static final String sqlCreate = "CREATE TABLE " + tblName +
			" (" + fldRecId + " INTEGER PRIMARY KEY, " +
			fldProductId + " TEXT" +
			")";

	static final String sqlDrop = "DROP TABLE IF EXISTS " + tblName;

	private ArrayList<Product> savedFavorites = new ArrayList<Product>();

	/**
	 * Reads every favorite in table row order, so the oldest comes first.
	 */
	Favorites(SQLiteDatabase db)
	{
		Cursor cursor = db.query(tblName, new String[] {fldProductId}, null, null, null, null, null);
		// All ids are collected and the cursor is closed before any Product is built, so no
		// Product query runs while this cursor is open.
		ArrayList<String> productids = new ArrayList<String>();
		while (cursor.moveToNext())
			productids.add(cursor.getString(0));
		cursor.close();

		for (String productid : productids)
			savedFavorites.add(new Product(db, productid));
	}

	boolean exists(Product product)
	{
		for (Product favorite : savedFavorites)
			if (favorite.getId() == product.getId())
				return true;
		return false;
	}

	/**
	 * Stores the product id and appends the product to the list. The result is the new row id, or
	 * -1 if the insert failed.
	 */
	long addToFavorites(SQLiteDatabase db, Product product)
	{
		ContentValues values = new ContentValues();
		values.put(fldProductId, product.getId());
		// The product is added to the list before the insert and stays there even if the insert
		// returns -1. A product that is already present is added a second time.
		savedFavorites.add(product);
		return db.insert(tblName, null, values);
	}

	ArrayList<Product> getSavedFavorites()
	{
		return savedFavorites;
	}
}
