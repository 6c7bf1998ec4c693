/*
 * Maps one brand between a JSON object, a row in a local SQLite table and plain fields. A brand
 * built from JSON is stored with insert, which keeps the row id SQLite assigns, and the database
 * constructor reads a row back by that id. The delete method removes rows by brand id instead.
 */
package com.brirofen.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a brand, stored in a local database table
 */

class Brand
{
	
	/**
	 * The recId column is declared INTEGER PRIMARY KEY, so SQLite fills it with the row id that
	 * insert returns.
	 */
	static final String fldRecId = "recId";
	static final String fldId = "brandId";
	static final String fldName = "name";
	static final String fldUrl = "url";
	static final String typeText = " TEXT"; 
	static final String typeInt = " INTEGER"; 
	
	final static String tblName = Brand.class.getSimpleName();
	final static String sqlCreate = 
			"CREATE TABLE " + tblName + " (" +
					fldRecId + typeInt + " PRIMARY KEY" + ", " +
					fldId + typeInt + ", " +					
					fldName + typeText + ", " +
					fldUrl + typeText + ")";
	final static String sqlDrop = "DROP TABLE IF EXISTS " + tblName;
	
    String id;
    String name;
    String url;
    long recId;
    
    Brand(){}
    
    /**
     * Create from a JSON object
     */
    Brand(JSONObject jBrand) {
        // A missing key throws JSONException, which is only logged; fields read before the failure
        // keep their values and the rest stay null.
        try {
			id = jBrand.getString("id");
	        name = jBrand.getString("name");
	        url = jBrand.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Retrieve from the local database by the row id that insert returned
     */
    Brand(SQLiteDatabase db, String recId) {
    	// This column order fixes the cursor indices 0 to 3 read below.
    	String[] cols = new String[] {fldRecId, fldId, fldName, fldUrl};
    	String sWhere = fldRecId + " = ?";
        String[] whereArgs = new String[] {recId};  
        String groupBy = null;
        String having = null;
        String order = null;  
        Cursor cursor = db.query(tblName, cols, sWhere, whereArgs, groupBy, having, order);
        boolean hasItem = cursor.moveToFirst();
        // When no row matches, the fields keep their defaults: null strings and a recId of 0.
        if(hasItem) {
        	this.recId = cursor.getLong(0); // recId
        	this.id = cursor.getString(1); //id
        	this.name = cursor.getString(2);
        	this.url = cursor.getString(3);        	
        }
        cursor.close();
    }

    String getId() {
	    return id;
	}
     
    String getName() {
    	return name;
	}
    
    String getUrl(){
    	return url;
    }
    
    long insert(SQLiteDatabase db) {
    	ContentValues cv = new ContentValues();
    	cv.put(fldId, id);
    	cv.put(fldName, name);
    	cv.put(fldUrl, url);
    	// SQLiteDatabase.insert returns -1 on failure, and that value is then kept in recId too.
    	recId = db.insert(tblName, null, cv);
    	return recId;
    }
    
    int delete(SQLiteDatabase db) {
        // Matching on brandId rather than recId removes every row stored with that id; the count
        // of deleted rows is returned.
        String sWhere = fldId + " = ?";
        String[] whereArgs = new String[] {id};  
        return db.delete(Brand.tblName, sWhere, whereArgs);
    	
    }
}
