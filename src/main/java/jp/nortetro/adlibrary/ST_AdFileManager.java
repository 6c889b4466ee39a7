/*
 * Keeps one static JSON object mapping each ad id to a stored version and an expiry time, saved as
 * a string in private shared preferences. isNeedLoad and deleteCheck load it lazily. isNeedLoad
 * compares and records versions. deleteCheck removes resource files of expired ids. save writes
 * the object back.
 */
package jp.nortetro.adlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.nortetro.adlibrary.ST_AdView2.Data;

public class ST_AdFileManager {
	private static final String PREF_NAME = "st_ad_manager";
	private static final String PREF_KEY_JSON_ARRAY = "js_array";
	/**
	 * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which fits in int before widening
	 * to long.
	 */
	private static final long KEEP_TIME = 1000 * 60 * 60 * 24 * 7;
	private static JSONObject js;
	
	/**
	 * A missing or unparsable stored string leaves js as an empty object, so callers never see it
	 * null afterwards.
	 */
	private static void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String val = sp.getString(PREF_KEY_JSON_ARRAY, null);
		
		if(val != null) {
			try {
				js = new JSONObject(val);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(js == null)
			js = new JSONObject();
	}
	
	
	
	protected static boolean isNeedLoad(Context context, String id, String ver) {
		if(js == null)
			load(context);
		
		JSONObject entry;
		boolean res = true;
		
		try {
			entry = js.optJSONObject(id);
			if(entry == null) {
				entry = new JSONObject();
				entry.put("ver", ver);
				ST_AdLog.i("Need Download (NEW): " + id);
			}
			else {
				
				String storedVer = entry.optString("ver");
				
				if (storedVer == null || !storedVer.equals(ver)) {
					entry.put("ver", ver);
					ST_AdLog.i("Need Download (UPDATE): " + id);
				}
				else
					res = false;	
			}
			
			
			// Every call, including one that returns false, moves the expiry to now plus
			// KEEP_TIME, so an id's files survive deleteCheck until seven days after its latest
			// check.
			entry.put("date", System.currentTimeMillis() + KEEP_TIME);
			
			js.putOpt(id, entry);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	protected static void deleteCheck(Context context) {
		if(js == null)
			load(context);
		
		//ファイルを検索してKEEPTIMEが切れてるファイルは削除する
		try {
			File[] fileList = new File(Data.getResDir()).listFiles();
			if(fileList == null)
				return;
			
			
			Iterator<String> it = js.keys();
			
			String key;
			long time = System.currentTimeMillis();
			
			while(it.hasNext()) {
				key = it.next();
				
				if(js.getJSONObject(key).getLong("date") < time) {
					int index = 0;
					for(File file : fileList) {
						if(file != null && file.getName().indexOf(key) != -1) {
							// Nulling the slot stops a file matched by several expired ids from
							// being deleted twice; matching is by substring, so id "12" also hits
							// a file named "a123".
							fileList[index] = null;
							ST_AdLog.i("Delete: " + file.getPath());
							file.delete();
						}
						
						index++;
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads js directly, so it must run after isNeedLoad or deleteCheck has loaded it; commit
	 * writes synchronously.
	 */
	protected static void save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		sp.edit().putString(PREF_KEY_JSON_ARRAY, js.toString()).commit();
	}
}
