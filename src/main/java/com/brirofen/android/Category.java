/*
 * Holds one catalog category read from JSON. The keys are read in order inside one try, so a
 * missing key leaves that field and every later one null: a missing shortName nulls name and
 * parentId too.
 */
package com.brirofen.android;

import org.json.JSONException;
import org.json.JSONObject;

class Category {
	private String id;
	private String shortName;
	private String name;
	private String parentId;

	Category(JSONObject jsonObject) {
		try {
			this.id = jsonObject.getString("id");
			this.shortName = jsonObject.getString("shortName");
			this.name = jsonObject.getString("name");
			this.parentId = jsonObject.getString("parentId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	String getId() {
		return id;
	}

	String getShortName() {
		return shortName;
	}

	String getName() {
		return name;
	}

	String getParentId() {
		return parentId;
	}
}
