/*
 * Reads each element of the given JSON array as an object, then returns null.
 */
package com.telvalia.rs.msgpush;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemlateMsgPush {
	public JSONObject sendTarget(JSONArray params){
		JSONObject jsonObj;
		for(int i = 0 ; i< params.length() ; i++){
			// Any element that is not a JSON object makes getJSONObject throw a JSONException.
			jsonObj = params.getJSONObject(i);
		}
		return null;
	}
}
