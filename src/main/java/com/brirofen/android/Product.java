/*
 * Holds one product with its six image sizes and its brand, built either from a JSON object or
 * from a row of its SQLite table found by product id. Each ImageSize and the Brand live in their
 * own tables: insert writes them first and stores their returned row ids in this row, and the
 * database constructor reads those ids back to rebuild them. The JSON text is stored in the row
 * too and parsed again on load. getMaxSize chooses which image to show for a given column width.
 */
package com.brirofen.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

class Product
{
	//static fields
	private static final String tblName=Product.class.getSimpleName();

    private static final String fldRecId="recId";
    private static final String fldJson="json";
    static final String fldId="productid";
    private static final String fldName="name";
    private static final String fldClickUrl="clickUrl";
    private static final String fldSmallId =
                                    "SmallId";
    private static final String fldMediumId =
                                    "MediumId";
    private static final String fldLargeId =
                                    "LargeId";
    private static final String fldOriginalId =
                                    "OriginalId";
    private static final String fldIPhoneSmallId =
                                    "IPhoneSmallId";
    private static final String fldIPhoneId =
                                    "IPhoneId";
    private static final String fldBrandId =
                                    "BrandId";
    private static final String fldPrice="Price";

	static final String sqlCreate = "CREATE TABLE " + tblName +
			" (" + fldRecId + " INTEGER PRIMARY KEY, " +
			fldJson + " TEXT, " +
			fldId + " INTEGER, " +
			fldName + " TEXT, " +
			fldClickUrl + " TEXT, " +
			fldSmallId + " INTEGER, " +
			fldMediumId + " INTEGER, " +
			fldLargeId + " INTEGER, " +
			fldOriginalId + " INTEGER, " +
			fldIPhoneSmallId + " INTEGER, " +
			fldIPhoneId + " INTEGER, " +
			fldBrandId + " INTEGER, " +
			fldPrice + " INTEGER)";

	static final String sqlDrop = "DROP TABLE IF EXISTS " + tblName;

	private long recId;

	private JSONObject object;

    private long id;

    private String name;

    private String clickUrl;

    /**
     * Holds the same six objects as the fields below, in the order Small, Medium, Large, Original,
     * IPhoneSmall, IPhone; getMaxSize starts from index 0. It stays null when parsing stopped
     * early or no row was found.
     */
    private ImageSize[] sizes;

    private Brand brand;

    private int price;

    //these are local references
    private ImageSize Small;
    
    private ImageSize Medium;

    private ImageSize Large;

    private ImageSize Original;

    private ImageSize IPhoneSmall;

    private ImageSize IPhone;

	Product(JSONObject object)
	{
		parse(object);
	}

	/**
	 * Parses the object and immediately writes it to the database, unless its image sizes could
	 * not be read.
	 */
	Product(JSONObject object, SQLiteDatabase db)
	{
		parse(object);
		if (sizes != null)
			insert(db);
	}
    
    /**
     * Column indexes below follow the order of cols. When no row has this product id, every field
     * keeps its default, so sizes and brand are null. The brand id is read as text, unlike the
     * image ids.
     */
    Product(SQLiteDatabase db, String productid)
    {
		String[] cols={fldRecId,
						fldJson,
						fldId,
						fldName,
						fldClickUrl,
						fldSmallId,
						fldMediumId,
						fldLargeId,
						fldOriginalId,
						fldIPhoneSmallId,
						fldIPhoneId,
						fldBrandId,
						fldPrice};
						
		String[] params={productid};

		Cursor cursor = db.query(tblName,cols, "productid = ?",
                   params, null, null, null);

		try
		{
            if(cursor.moveToFirst())
            {                       
                recId=cursor.getLong(0);
                String jsonString=cursor.getString(1);
                object=new JSONObject(jsonString);

                id=cursor.getLong(2);                        
                name=cursor.getString(3);
                clickUrl=cursor.getString(4);
                
                int SmallId=cursor.getInt(5);
                int MediumId=cursor.getInt(6);
                int LargeId=cursor.getInt(7);
                int OriginalId=cursor.getInt(8);
                int IPhoneSmallId=cursor.getInt(9);
                int IPhoneId=cursor.getInt(10);
                
                String BrandId=cursor.getString(11);
                
                price=cursor.getInt(12);
                
                //these are local companion objects
                Small=new ImageSize(db, SmallId);
                Medium=new ImageSize(db,MediumId);
                Large=new ImageSize(db,LargeId);
                Original=new ImageSize(db,OriginalId);
                IPhoneSmall=new ImageSize(db,IPhoneSmallId);
                IPhone=new ImageSize(db,IPhoneId);
                
                sizes=new ImageSize[]
                        {Small,
                                Medium,
                                Large,
                                Original,
                                IPhoneSmall,
                                IPhone};                        

                brand=new Brand(db,BrandId);
            }
        }
        catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
        {
            cursor.close();
        }
    }

	/**
	 * A missing or wrongly typed key stops parsing at that point: earlier fields keep their values
	 * and later ones stay at defaults. So sizes is null when any size node is missing, while a
	 * missing price leaves sizes and brand set with price 0.
	 */
	private void parse(JSONObject object)
    {
        this.object = object;

        try
        {
            id = object.getLong("id");
            name = object.getString("name");
            clickUrl = object.getString("clickUrl");

            JSONObject image = object.getJSONObject("image");
            JSONObject sizesNode = image.getJSONObject("sizes");

            //these are local companion objects
            Small = new ImageSize(sizesNode.getJSONObject("Small"));
            Medium = new ImageSize(sizesNode.getJSONObject("Medium"));
            Large = new ImageSize(sizesNode.getJSONObject("Large"));
            Original = new ImageSize(sizesNode.getJSONObject("Original"));
            IPhoneSmall = new ImageSize(sizesNode.getJSONObject("IPhoneSmall"));
            IPhone = new ImageSize(sizesNode.getJSONObject("IPhone"));

            sizes = new ImageSize[]
                    {Small,
                     Medium,
                     Large,
                     Original,
                     IPhoneSmall,
                     IPhone};

            //always keep a brand, so it can be saved to db
            JSONObject brandObject = object.optJSONObject("brand");
            if (brandObject != null)
                brand = new Brand(brandObject);
            else
                brand = new Brand();

            price = object.getInt("price");
        }
        catch (JSONException e)
		{
			e.printStackTrace();
		}

    }

    long getId()
    {
        return id;
    }
    
    long getRecId()
    {
        return recId;
    }

    String getName()
    {
        return name;
    }

    String getClickUrl()
    {
        return clickUrl;
    }
    
    ImageSize [] getSizes()
    {
        return sizes;
    }

    Brand getBrand()
    {
        return brand;
    }

    int getPrice()
    {
        return price;
    }

    String getLabel()
	{
		// Uses the brand's name whenever a brand exists, which is so for every parse that gets
		// past the sizes; the product name shows only when brand is null.
		return getBrand() != null ? getBrand().getName() : getName();
	}

    /**
     * Starts from sizes[0] and moves to a later size only when it is wider than the current pick
     * and at least reqWidth, so it ends on the widest size that meets reqWidth. Widths 100, 200,
     * 400, 1000, 150, 300 with reqWidth 250 go 100, 400, 1000 and return 1000. If no size meets
     * reqWidth, a copy of Original made with reqWidth for both arguments is returned instead.
     */
    ImageSize getMaxSize(int reqWidth)
    {        
    	int count = getSizes().length;
    	        
        ImageSize thisSize = getSizes()[0];
        
        for(int i = 1; i < count; i++)
        {
            int width = getSizes()[i].getWidth();
        	if(thisSize.getWidth() < width &&
                    width >= reqWidth)
        	{
        		thisSize = getSizes()[i];
        	}
        }

        if(thisSize.getWidth() < reqWidth)
        	thisSize = Original.makeCopy(reqWidth, reqWidth);

        return thisSize;
    }
    
    JSONObject getObject()
    {
    	return object;
    }

	/**
	 * Each companion insert runs first so that its returned row id can be stored in this row;
	 * returns the product row id, or -1 on failure.
	 */
	long insert(SQLiteDatabase db)
	{
        ContentValues values = new ContentValues();
        values.put(Product.fldJson, object.toString());
        values.put(Product.fldId, id);
        values.put(Product.fldName, name);
        values.put(Product.fldClickUrl, clickUrl);

        values.put(Product.fldSmallId, Small.insert(db));
        values.put(Product.fldMediumId, Medium.insert(db));
        values.put(Product.fldLargeId, Large.insert(db));
        values.put(Product.fldOriginalId, Original.insert(db));
        values.put(Product.fldIPhoneSmallId, IPhoneSmall.insert(db));
        values.put(Product.fldIPhoneId, IPhone.insert(db));
        values.put(Product.fldBrandId, brand.insert(db));
        values.put(Product.fldPrice, price);
        
        
        return db.insert(tblName, null, values);
	}

	/**
	 * Removes the six image rows and the brand row, then every product row carrying this product
	 * id, and returns how many product rows were deleted.
	 */
	int delete(SQLiteDatabase db)
	{
		int count = sizes.length;
		for(int i = 0; i < count; i++)
		{
			sizes[i].delete(db);
		}
		
		brand.delete(db);
				
		String[] params={String.valueOf(id)};
		return db.delete(tblName, fldId + " = ?", params);
	}

}
