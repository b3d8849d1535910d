package com.telvalia.rs.msgpush;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemlateMsgPush {
	public JSONObject sendTarget(JSONArray params){
		JSONObject jsonObj;
		// i runs from 1 to length, so index i-1 covers every element from 0 onward.
		for(int i = 1 ; i<= params.length() ; i++){
			jsonObj = params.getJSONObject(i-1);
		}
		return null;
	}
}
