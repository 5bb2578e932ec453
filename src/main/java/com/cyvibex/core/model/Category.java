/*
 * A category is an Activity fixed at numeric id 0 that carries its own string id, and getJson
 * serializes it to {"id", "name", "color"}.
 */
package com.cyvibex.core.model;

import org.json.JSONObject;

public class Category extends Activity {
	private String mId;
	
	public Category(String id, String name, String color) {
		super(0, name, color);
		mId = id;
	}
	
	public String getStringId() {
		return mId;
	}
	
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", mId);
			json.put("name", this.getName());
			json.put("color", this.getColor());
		} catch (Exception e) {
			
		}
		return json;
	}
}
