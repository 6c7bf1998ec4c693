/*
 * Holds one named image size (name, width, height, URL) and stores it in a SQLite table named
 * after the class. Instances come from a JSON object, from a table row by record id, or as a copy
 * with new dimensions. insert and delete then write or remove the row, and sqlCreate and sqlDrop
 * give the table's schema.
 */
package com.brirofen.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class ImageSize {
    /**
     * getSimpleName yields the class name, so renaming the class renames the table.
     */
    private static final String tblName = ImageSize.class.getSimpleName();
    private static final String fldRecId = "recId";
    private static final String fldSizeName = "sizeName";
    private static final String fldWidth = "width";
    private static final String fldHeight = "height";
    private static final String fldUrl = "url";
    private static final String typeText = " TEXT";
    private static final String typeInt = " INTEGER";

    /**
     * recId is an INTEGER PRIMARY KEY, so SQLite assigns it when insert leaves it out.
     */
    static final String sqlCreate = 
    		"CREATE "
    		+ "TABLE "
    		+ tblName
    		+ " ("
    		+ fldRecId + " INTEGER PRIMARY KEY" + ", "
    		+ fldSizeName + typeText + ", "
    		+ fldWidth + typeInt + ", "
    		+ fldHeight + typeInt + ", "
    		+ fldUrl + typeText
    		+ ")"
    		;

    static final String sqlDrop = 
    		"DROP "
    		+ "TABLE "
    		+ "IF EXISTS "
    		+ tblName
    		;

    private long recId;
    private String sizeName;
    private int width;
    private int height;
    private String url;

    /**
     * The copy keeps name and URL but not recId, so it stands for no stored row until inserted.
     */
    private ImageSize(ImageSize imageSize,
			int newWidth, int newHeight) {
		sizeName = imageSize.sizeName;
		width = newWidth;
		height = newHeight;
		url = imageSize.url;
	}

	ImageSize(JSONObject jsonObject) {
       	try {
    		sizeName = jsonObject.getString(fldSizeName);
    		url = jsonObject.getString(fldUrl);
    		// Entries named Original carry no width or height here; both stay 0.
    		if (!sizeName.equals("Original")) {
    			width = jsonObject.getInt(fldWidth);
    			height = jsonObject.getInt(fldHeight);
    		}
		} catch (JSONException e) {
			// Fields read before the failure keep their values; the rest stay at their defaults.
			Log.e(getClass().getName(), e.getMessage()+" json="+jsonObject.toString());
		}
	}

	ImageSize(SQLiteDatabase db, int sizeRecId) {
		String[] columns = {
				fldRecId,
				fldSizeName,
				fldWidth,
				fldHeight,
				fldUrl
		};
		String selection =fldRecId + " = ?";
		String[] selectionArgs = { String.valueOf(sizeRecId) };
		Cursor cursor = db.query(tblName, columns, selection , selectionArgs, null, null, null);
		// When no row matches, every field stays at its default.
		if (cursor.moveToFirst()) {
			recId = cursor.getLong(0);
			sizeName = cursor.getString(1);
			width = cursor.getInt(2);
			height = cursor.getInt(3);
			url = cursor.getString(4);
		}
		cursor.close();
	}

	String getSizeName() {
		return sizeName;
	}

	String getUrl() {
		return url;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}
	
	ImageSize makeCopy(int maxWidth, int maxHeight) {
		return new ImageSize(this, maxWidth, maxHeight);
	}
	
	long insert(SQLiteDatabase db) {
		ContentValues contentValues = new ContentValues ();
		contentValues.put(fldSizeName, sizeName);
		contentValues.put(fldWidth, width);
		contentValues.put(fldHeight, height);
		contentValues.put(fldUrl, url);
		// recId becomes the new row id, or -1 if the insert fails, and delete later selects by it.
		recId = db.insert(tblName, null, contentValues);
		return recId;
	}

	int delete(SQLiteDatabase db) {
		String selection =fldRecId + " = ?";
		String[] selectionArgs = { String.valueOf(recId) };
		return db.delete(tblName, selection, selectionArgs);
	}
}
