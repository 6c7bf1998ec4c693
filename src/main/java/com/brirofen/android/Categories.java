/*
 * Parses the catalog's category reply: the root's id and name and maxDepth from metadata, then one
 * Category per entry of the categories array. The raw text is kept unchanged for getJsonString.
 * Parsing stops at the first missing key, so an incomplete metadata block leaves the list empty,
 * and getCategories never returns null.
 */
package com.brirofen.android;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Categories {
	private String json;
	private String id;
	private String name;
	private String maxDepth;
	private ArrayList<Category> categories = new ArrayList<Category>();

	Categories(String json) {
		this.json = json;
		// A failed request gives no text at all, which leaves the list empty like bad JSON does.
		if (json == null)
			return;

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			JSONObject metadata = jsonObject.getJSONObject("metadata");
			JSONObject root = metadata.getJSONObject("root");
			this.id = root.getString("id");
			this.name = root.getString("name");
			this.maxDepth = metadata.getString("maxDepth");
			JSONArray jsonCategories = jsonObject.getJSONArray("categories");
			int n = jsonCategories.length();
			// Category catches its own key errors, so a malformed entry is still added with null
			// fields.
			for (int i = 0; i < n; i++) {
				categories.add(new Category(jsonCategories.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(getClass().getName(), "json=" + json);
			e.printStackTrace();
		}
	}

	ArrayList<Category> getCategories() {
		return categories;
	}

	String getJsonString() {
		return json;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getMaxDepth() {
		return maxDepth;
	}
}
