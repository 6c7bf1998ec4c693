/*
 * Parses one page of products from JSON: a metadata object with offset, limit and total, and a
 * products array whose items each become a Product built with a shared writable database. Products
 * without image sizes are dropped. A parse error is logged and leaves the object with whatever was
 * read before it. deleteProducts, a separate static step, removes stored products that Prizes no
 * longer reports and that are not favorites.
 */
package com.brirofen.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * Set of products.
 ******************************************************************************/

class Products
{
    private int offset; // required; page offset
    private int limit; // required; page limit
    /**
     * Stays 0 when the JSON is null or the error comes before the metadata is read.
     */
    private int total;
    /**
     * Never null; it is empty on a null input or an early parse error.
     */
    private ArrayList<Product> products = new ArrayList<Product>();

    Products(
        Context context,
        String json )
    {
        // A failed request gives no text at all, which leaves the page empty like bad JSON does.
        if ( json == null )
            return;
        final StmaDbHelper dbHelper = new StmaDbHelper( context );
        // One writable connection serves every Product constructor in the loop, and the finally
        // block closes it on both success and error.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
	try
	{ 
            final JSONObject root = new JSONObject( json );
            // A missing metadata object or key throws JSONException, which skips the rest of the
            // parsing.
            final JSONObject jmetadata = root.getJSONObject( "metadata" );
            offset = jmetadata.getInt( "offset" );
            limit = jmetadata.getInt( "limit" );
            total = jmetadata.getInt( "total" );
            final JSONArray jproducts  = root.getJSONArray( "products" );
            final int count = jproducts.length();
            for ( int i = 0; i < count; i++ )
            {
                final JSONObject jproduct = jproducts.getJSONObject( i );
                final Product product = new Product( jproduct, db );
                // A product without its image sizes cannot be shown, so it is left out.
                if ( product.getSizes() != null )
                    products.add( product );
            }
        }
	catch ( JSONException e )
	{
            // Logs the raw JSON and the message; products added before the error stay, so a
            // failure at the third item keeps the first two that had sizes.
            final String tag = this.getClass().getName();
            Log.e( tag, "json=" + json );
            Log.e( tag, e.getMessage() );
	}
	finally
	{
            db.close();
	}
    }

    int getOffset()
    {
        return offset;
    }

    int getLimit()
    {
        return limit;
    }

    int getTotal()
    {
        return total;
    }

    ArrayList<Product> getProducts()
    {
        // Returns the field itself, so callers' changes to the list show up here.
        return products;
    }

    static void deleteProducts( Context context )
    {
        SQLiteDatabase db;
        StmaDbHelper dbHelper = new StmaDbHelper( context );
        // Prizes and Favorites are both built over this readable connection, which is closed
        // before the deletions open a writable one.
        db = dbHelper.getReadableDatabase();
        Prizes prizes = new Prizes( db );
        Favorites favorites = new Favorites( db );
        db.close();

        ArrayList<Product> toDelete = new ArrayList<Product>();
        // get candidates for delete
        ArrayList<Product> saved = prizes.getSavedPrizes();
        int c = saved.size();
        for ( int i = 0; i < c; i++ )
        {
            Product p = saved.get( i );
            if ( !prizes.exists( p ) )
                toDelete.add( p );
        }
        // exclude favorites 
        for ( int i = toDelete.size() - 1; i >= 0; i-- )
        {
            if ( favorites.exists( toDelete.get( i ) ) )
                toDelete.remove( i );
        }
        c = toDelete.size();
        // delete
        db = dbHelper.getWritableDatabase();
        for ( int i = c-1; i >= 0; i-- )
        {
            final Product p = toDelete.get( i );
            p.delete( db );
        }
        db.close();
    }
}
