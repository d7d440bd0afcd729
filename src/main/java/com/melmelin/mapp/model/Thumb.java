/*
 * Turns the url array of a JSON object into a list of image entries, each holding an original and
 * a thumb string.
 */
package com.melmelin.mapp.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Thumb {
	
	public static final String URL = "url";
	public static final String ORIGINAL = "original";
	public static final String THUMB = "thumb";
	
	public String original;
	public String thumb;

	/**
	 * A missing url array gives an empty list; elements that are not objects are skipped, so list
	 * positions can differ from array positions, and missing inner keys become empty strings.
	 */
	public static ArrayList<Thumb> parseData(JSONObject object) {
		ArrayList<Thumb> list = new ArrayList<Thumb>();
		JSONArray array = object.optJSONArray(URL);
		if (array != null && array.length() > 0) {
			for (int idx = 0; idx < array.length(); idx++) {
				JSONObject subObject = array.optJSONObject(idx);
				if (subObject != null) {
					Thumb data = new Thumb();
					data.original = subObject.optString(Thumb.ORIGINAL);
					data.thumb = subObject.optString(Thumb.THUMB);

					list.add(data);
				}
			}
		}
		return list;
	}
}
