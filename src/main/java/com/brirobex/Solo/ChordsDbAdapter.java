package com.brirobex.Solo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Wraps the GuitarData SQLite database. The Chords table holds the full chord library. The Layout
 * table holds exactly LAYOUT_SIZE slots, each storing group, title and signature as text rather
 * than a chord id.
 */
public class ChordsDbAdapter {
    
    public static final String KEY_ROWID = "_id";
    public static final String KEY_GROUP = "ChordGroup";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_SIG = "Signature";
    public static final String KEY_ROWPOS = "Pos";
    
    /**
     * This is the number of Layout rows. clearLayout always writes this many, and save/load read
     * or write this many lines.
     */
    public static final int LAYOUT_SIZE = 20;

    
    /**
     * These indexes match the projection order used by the fetch methods. COL_ROWPOS only exists
     * in the result of fetchChordByTitle.
     */
    public static final int COL_ROWID = 0;
    public static final int COL_GROUP = 1;
    public static final int COL_TITLE = 2;
    public static final int COL_SIG = 3;
    public static final int COL_ROWPOS = 4;
        
    private static final String TAG = "ChordsDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database names and creation sql statements
     */
    private static final String DATABASE_NAME = "GuitarData";
    private static final String DATABASE_TABLE_CHORDS = "Chords";
    private static final String DATABASE_TABLE_LAYOUT = "Layout";
    /**
     * Raising this runs onUpgrade, which discards both tables.
     */
    private static final int DATABASE_VERSION = 2;
    
    private static final String DATABASE_CREATE_CHORDS =
        "create table Chords (_id integer primary key autoincrement, "
        + "ChordGroup text not null, Title text not null, Signature text not null);";

    private static final String DATABASE_CREATE_LAYOUT =
            "create table Layout (_id integer primary key autoincrement, "
            + "ChordGroup text not null, Title text not null, Signature text not null);";
    
    private final Context mCtx;

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        	db.execSQL(DATABASE_CREATE_CHORDS);
        	db.execSQL(DATABASE_CREATE_LAYOUT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        
            // All data is lost here. The Chords table is refilled by initDataBase because its row
            // count no longer matches. Layout is reset by open() because it no longer has 20 rows.
            db.execSQL("DROP TABLE IF EXISTS Chords");
            db.execSQL("DROP TABLE IF EXISTS Layout");
            
            onCreate(db);
        }
    }    
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public ChordsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the guitar database, creating it if needed. Errors are logged
     * and otherwise ignored.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     */
    
    public synchronized ChordsDbAdapter open() throws SQLException {

    	// Any failure is only logged, so this can return with mDb null or unopened. Use isOpen()
    	// to check.
    	try {
    		
    		// Copy the default chords file across if not exists
    		copyDBFromAssets();    		
    		
            // This creates the database file if it doesn't exist
            // (will use the SQL at start of file)
            mDbHelper = new DatabaseHelper(mCtx);
            mDb = mDbHelper.getWritableDatabase();
            
            // Fewer or more than 20 slots is treated as corrupt. The layout is reset to
            // placeholders, then filled from the bundled "Hotel California" asset.
            Cursor layout = this.fetchAllChordsInLayout();
            int slots = layout.getCount();
            layout.close();
            if (slots!=20)
            {  
            	clearLayout();
            	loadLayoutFromFile(mCtx,"Hotel California",true); // Load up a default set
            }
            
            // This starts a background thread and returns at once. The thread's calls on this
            // adapter wait until open() releases the lock.
            initDataBase();
            
         } catch (Exception e) {
        	Log.v("DB", "Error opening DB!");
        	e.printStackTrace();
        }
        return this;
    }

   public synchronized boolean isOpen() {
		return (mDb!= null)?mDb.isOpen():false;
	}
    
    public synchronized void close() {
        if (mDbHelper != null)
        	mDbHelper.close();
    }

    private synchronized void initDataBase() {
      
    	final Thread t = new Thread(new Runnable() 
    	{
    		public void run() 
    		{
    			try {

    				final Cursor currentChords = fetchAllChords();
    				int noOfChords = 0;
    				
    				// The expected count is the total across all groups. For example, groups of 12
    				// and 8 chords expect 20 rows.
    				for (String[][] s : ChordsData.AllChords) {
    					noOfChords += s.length;
    				}	        			

    				Log.v("CHORDS", "Current no of chords = " + noOfChords);


    				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);

    				SharedPreferences.Editor editor = settings.edit();


		        	
    				if (currentChords.getCount() != noOfChords)
    				{
		    			editor.putBoolean("Initialized", false);
		    			editor.commit();

    					Log.v("CHORDS", "Clearing chords, creating new ones");	        				

    					mDb.delete(DATABASE_TABLE_CHORDS, null, null);

    					// This is indexed in parallel with ChordsData.AllChords, so it needs at
    					// least as many entries as there are groups.
    					final String[] groupName = LayoutEditorActivity.mGroupNames;
    					final int noOfGroups =   ChordsData.AllChords.length;

    					for (int i = 0; i < noOfGroups; i++) 
    					{        		
    						final int maxChords = ChordsData.AllChords[i].length;  

    						for (int j=0; j< maxChords; j++)
    						{
    							// Each chord entry is {title, signature}.
    							String title = ChordsData.AllChords[i][j][0];
    							String sig   = ChordsData.AllChords[i][j][1];

    							createChord(groupName[i], title, sig);
    						}	
    					}	    					
    				}

    				// When the count already matches, nothing is rewritten, but "Initialized" is
    				// still set to true.
    				currentChords.close();

    				//Save the fact the db has initialized
    				editor.putBoolean("Initialized", true);
    				editor.commit();
    			}	
    			catch (Exception e)
    			{
    				Log.v("DB", "Database not fully initialised yet, will try again next time");
    				e.printStackTrace();
    			}	
    		}
    	});
    	t.start();        		    		 
    }
    
    /**
     * Create a new chord using the title and signature provided. If the chord is
     * successfully created return the new rowId for that note, otherwise return
     * a -1 to indicate failure.
     * 
     * @param group the group this chord will belong to
     * @param title the title for the chord
     * @param signature the signature for the chord
     * @return rowId or -1 if failed
     */
    public synchronized long createChord(String group, String title, String signature) {
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_GROUP, group); 
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_SIG, signature);

        // SQLiteDatabase.insert returns -1 on failure.
        return mDb.insert(DATABASE_TABLE_CHORDS, null, initialValues);
    }

    /**
     * Delete the chord with the given rowId
     * 
     * @param rowId id of note to delete
     * @return true if deleted, false otherwise
     */
    public synchronized boolean deleteChord(long rowId) {

        return mDb.delete(DATABASE_TABLE_CHORDS, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all chords
     * 
     * @return Cursor over all chords
     */
    public synchronized Cursor fetchAllChords() {
                
    	return mDb.query(DATABASE_TABLE_CHORDS, new String[] {KEY_ROWID, KEY_GROUP,KEY_TITLE ,KEY_SIG }, 
    			null, null, null, null, null);

    }

    public synchronized Cursor fetchAllChordsInLayout() {

    	return mDb.query(DATABASE_TABLE_LAYOUT, new String[] {KEY_ROWID, KEY_GROUP,KEY_TITLE ,KEY_SIG }, 
    			null, null, null, null, null);

    }
    
    public synchronized Cursor fetchAllChordsInGroup(String group) {

    	return mDb.query(DATABASE_TABLE_CHORDS, new String[] {KEY_ROWID, KEY_GROUP,KEY_TITLE ,KEY_SIG }, 
                "ChordGroup=?", new String[] {group}, null, null, null);

    }
    
    /**
     * Pos is the chord's 1-based position within its group, ordered by _id. For example, if a
     * group has ids 5, 9 and 12, the chord with id 9 gets Pos 2. The group is bound twice, once
     * for the subquery and once for the outer filter.
     */
    public synchronized Cursor fetchChordByTitle(String group, String Title) {
    	
    	Cursor mCursor = null;
    	
    	// This requires a sub select to count the number of rows that occur as may not be
    	 //continuous allId numbers for a group in the chords table
    	 String sqlString = "SELECT "+ KEY_ROWID + ", " + KEY_GROUP + "," + KEY_TITLE + "," + KEY_SIG + 
    			 ", (SELECT COUNT(*) FROM Chords c2 WHERE c2." + KEY_ROWID  +" <=" + " c." + KEY_ROWID + 
    			 " AND " + KEY_GROUP + " = ?)" + " AS " + KEY_ROWPOS + 
    			 " FROM Chords c WHERE " + KEY_GROUP + " = ?" + 
    			 " AND " + KEY_TITLE + " = ? ORDER BY " +  KEY_ROWID;
    	
    	mCursor = mDb.rawQuery(sqlString, new String[] {group, group, Title});
        if (mCursor != null) {
        	// If no chord matches, the cursor is empty and moveToFirst returns false, so callers
        	// should check getCount().
        	mCursor.moveToFirst();
          }
    	
    	return mCursor;
    }
    
    /**
     * Return a Cursor positioned at the chord that matches the given rowId
     * 
     * @param rowId id of chord to retrieve
     * @return Cursor positioned to matching note, if found
     * @throws SQLException if chord could not be found/retrieved
     */
    public synchronized Cursor fetchChord(long rowId) throws SQLException {
    
        // rowId is the primary key, so this returns at most one row.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE_CHORDS, new String[] {
                    KEY_ROWID, KEY_GROUP, KEY_TITLE, KEY_SIG}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public synchronized Cursor fetchChordInLayout(long rowId) throws SQLException {
        
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE_LAYOUT, new String[] {
                    KEY_ROWID, KEY_GROUP, KEY_TITLE, KEY_SIG}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the chord using the details provided. The chord to be updated is
     * specified using the rowId, and it is altered to use the signature and title
     * values passed in
     * 
     * @param rowId id of chord to update
     * @param Title value to set chord title to
     * @param Signature value to set chord signature to
     * @return true if the chord was successfully updated, false otherwise
     */
    public synchronized boolean updateChord(long rowId, String Title, String Signature) {

        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, Title);
        args.put(KEY_SIG, Signature);

        return mDb.update(DATABASE_TABLE_CHORDS, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public synchronized boolean updateLayout(long rowId, String Group, String Title, String Signature) {

        ContentValues args = new ContentValues();
        args.put(KEY_GROUP, Group);
        args.put(KEY_TITLE, Title);
        args.put(KEY_SIG, Signature);

        return mDb.update(DATABASE_TABLE_LAYOUT, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Dropping the table removes its AUTOINCREMENT sequence as well, so the recreated slots always
     * get ids 1 to LAYOUT_SIZE. loadLayoutFromFile relies on this.
     */
    public synchronized void clearLayout() {
    
    	mDb.execSQL("DROP TABLE IF EXISTS Layout");
    	mDb.execSQL(DATABASE_CREATE_LAYOUT);
    
    	ContentValues initialValues = new ContentValues();
    	// Every slot starts with the same placeholder values.
    	initialValues.put(KEY_GROUP, "X"); 
    	initialValues.put(KEY_TITLE, mCtx.getString(R.string.disabled_strings));
    	initialValues.put(KEY_SIG, "xxxxxx");

    	for (int i=0; i< LAYOUT_SIZE;i++)
    		mDb.insert(DATABASE_TABLE_LAYOUT, null, initialValues);
    }
    
    public synchronized void saveLayoutToFile(Context c, String fileName)
    {
    	try {

    		Cursor chordLayout = fetchAllChordsInLayout();
    		chordLayout.moveToFirst();

    		// Mode 0 (MODE_PRIVATE) replaces any existing file of the same name.
    		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(c.openFileOutput(fileName,0),"UTF-8"));

    		String line = "";
    		int noOfCols = chordLayout.getColumnCount();

    		for (int i=0; i < LAYOUT_SIZE ;i++)
    		{
    			line = "";

    			// Column 0 (_id) is skipped. Each line is "group title signature " followed by a
    			// newline. Fields must contain no spaces, or loadLayoutFromFile will split them
    			// wrongly.
    			for (int col=1; col<noOfCols; col++) {
    				line += chordLayout.getString(col) + " ";
    			}

    			line += '\n';
    			bw.write(line);

    			chordLayout.moveToNext();
    		}

    		bw.flush();
    		bw.close();

    		chordLayout.close();
    	}
    	catch (Exception  e)
		{
			e.printStackTrace();
		}
    }
    
    public synchronized void loadLayoutFromFile(Context c, String fileName,boolean useAssets)
    {
    	try {

    		InputStream fis;
    		
    		if (useAssets)
    		{
    			AssetManager am = c.getAssets();   		
    			fis = am.open(fileName);
    		}
    		else
    		{
    			fis = c.openFileInput(fileName);
    		}
    		
    		BufferedReader br = new BufferedReader(new InputStreamReader(fis,"UTF-8"));

    		String line = "";

    		// Line i updates row id i+1. If the file has fewer than LAYOUT_SIZE lines, readLine
    		// returns null and the exception is swallowed. Slots not reached yet keep their
    		// previous values.
    		for (int i=0; i< LAYOUT_SIZE ;i++)
    		{
    			line = br.readLine();

    			String[] tokens =line.trim().split(" ");
    			
    			
    			updateLayout(i + 1 , tokens[0], tokens[1], tokens[2]);
    		}
    		br.close();

    	}
    	catch (Exception  e)
		{
			e.printStackTrace();
		}
    }
    
    public synchronized CharSequence[] listLayoutFiles()
    {
        // File.list returns null if this directory does not exist.
        File f = new File("data/data/com.brirobex.Solo/files");
        return f.list();
    }
    
    /**
     * The copy only happens when the databases directory is missing, normally on first run. The
     * directory is created before the asset is opened. If the copy fails, the directory still
     * exists and the copy is never retried.
     */
    public synchronized void copyDBFromAssets() {

    	String DB_PATH = "data/data/com.brirobex.Solo/databases/";

    	try {

    		File fs = new File(DB_PATH);
    		if (!fs.exists())
    		{
    			Log.v("CHORDS", "Copying chords db");

    			fs.mkdirs();

    			InputStream is = this.mCtx.getAssets().open(DATABASE_NAME);
    			OutputStream os = new FileOutputStream(DB_PATH + DATABASE_NAME);

    			byte[] buffer = new byte[1024];
    			int length;
    			// read returns -1 at end of stream, which ends the loop.
    			while ((length = is.read(buffer))>0){
    				os.write(buffer, 0, length);
    			}

    			os.close();
    			is.close();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}        		 

    } 

  }
