/*
 * Keeps the list of saved prize products: its SQLite table holds only product ids, and
 * construction reads every id and rebuilds each Product from the Product table. addAll writes ids
 * through add and appends the same objects to the in-memory list, so list and table grow together.
 * The static delete clears the table but touches no instance, so callers build a new Prizes
 * afterwards to see it empty. createArray turns a JSON array into Products that are not saved.
 */
package com.brirofen.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

//Container Class
class Prizes
{

	private static final String tblName=Prizes.class.getSimpleName();

	private static final String fldRecId="recId";
	
	private static final String fldProductId ="productid";

	static final String sqlCreate = "CREATE TABLE " + tblName +
			" (" + fldRecId + " INTEGER PRIMARY KEY, " +
			fldProductId + " TEXT" +
			")";

	static final String sqlDrop = "DROP TABLE IF EXISTS " + tblName;

	private ArrayList<Product> savedPrizes;

	/**
	 * The ids are all collected and the cursor closed first; only then does each Product run its
	 * own query on db.
	 */
	Prizes(SQLiteDatabase db)
	{
		savedPrizes = new ArrayList<Product>();
		ArrayList<String> productids = new ArrayList<String>();
		String[] cols={Prizes.fldProductId};
						
		Cursor cursor = db.query(tblName,cols, null, null, null, null, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				productids.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		int count = productids.size();
		for(int i = 0; i < count; i++)
		{
			savedPrizes.add(new Product(db, productids.get(i)));
		}

	}
	
	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert. Only the id is written, so the
	 * Product table must already hold the rest for the constructor to rebuild it later.
	 */
	long add(SQLiteDatabase db, Product product)
	{
		ContentValues values = new ContentValues();
		values.put(Prizes.fldProductId, product.getId());
		return db.insert(tblName, null, values);
	}
	
	boolean exists(Product newproduct)
	{
		int count = savedPrizes.size();
		for(int i = 0; i < count; i++)
		{
			Product prize = savedPrizes.get(i);
			// Matches on the numeric product id, not object identity, so a copy parsed again from
			// JSON counts as present.
			if(prize.getId() == newproduct.getId())
				return true;
		}
		
		return false;
	}

	/**
	 * A JSONException stops the loop, so the list holds only the elements read before the bad one;
	 * input that is not a JSON array gives an empty list.
	 */
	static ArrayList<Product> createArray(String productJsonArray)
	{
		ArrayList<Product> products = new ArrayList<Product>();
		try
		{
			JSONArray prizesArray = new JSONArray(productJsonArray);
			int length = prizesArray.length();
			for(int i = 0; i < length; i++)
			{
				products.add(new Product(prizesArray.getJSONObject(i)));
			}
					
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return products;
	}

	static void delete(Context context)
	{
		SQLiteDatabase db = new StmaDbHelper(context).getWritableDatabase();
		db.delete(Prizes.tblName, null, null);
		db.close();
		
	}

	ArrayList<Product> getSavedPrizes()
	{
		return savedPrizes;
	}

	/**
	 * A failed insert is only logged: the product is still appended in memory, so the list can
	 * hold entries the table lacks until the next rebuild. Returns the instance's own list, not a
	 * copy.
	 */
	ArrayList<Product> addAll(Context context, ArrayList<Product> products)
	{
		SQLiteDatabase db = new StmaDbHelper(context).getWritableDatabase();
		int count = products.size();
		for(int i = 0; i < count; i++)
		{
			Product product = products.get(i);
			long rid = this.add(db, product);
			if(rid == -1)
			{
				Log.e(this.getClass().getName(), "Error inserting row");
			}
		}
		db.close();
		savedPrizes.addAll(products);
		
		return savedPrizes;
	}
	
}
