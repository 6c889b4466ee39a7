/*
 * Copies the top-level entries of a JSON array or object into a caller's list or map, with the
 * String overloads parsing first and then delegating. A null, empty or unparsable string leaves
 * the collection untouched, and nested values stay JSONArray or JSONObject.
 */
package jp.nortetro.assault_cording_package;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON解析を助けるクラスです
 * 
 * 
 *
 */
public class ST_JSONHelper {
	
	/**
	 * リストに文字形式からJSONArrayに変換し設定します
	 * 
	 * @param list 結果として出力されるリスト
	 * @param src 解析する文字列
	 */
	public static void setList(ArrayList<Object> list,String src){
		
		if(src == null || src.length() == 0)
			return;
		
		try {
			setList(list,new JSONArray(src));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * リストにJSONArrayを設定します
	 * 
	 * @param list　結果として出力されるリスト
	 * @param src 解析に使うJSONArray
	 */
	public static void setList(ArrayList<Object> list,JSONArray src){
		
		int size = src.length();
		for (int i = 0; i < size; i++) {
			try {
				// Appends after any existing items; a failure stops the loop and keeps the
				// elements already added.
				list.add(src.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
		
	}
	

	/**
	 * マップに文字形式からJSONObjectに変換し設定します
	 * 
	 * @param map 結果として出力されるマップ
	 * @param src 解析する文字列
	 */
	public static void setMap(HashMap<String,Object> map,String src){
		
		if(src == null || src.length() == 0)
			return;
		
		try {
			setMap(map,new JSONObject(src));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * マップにJSONObjectを設定します
	 * 
	 * @param map　結果として出力されるマップ
	 * @param src 解析に使うJSONObject
	 */
	public static void setMap(HashMap<String,Object> map,JSONObject src){
		
		Iterator<String> it = src.keys();
		
		try {
			while(it.hasNext()){
				String key = it.next();
				// An existing map entry with the same key is overwritten.
				map.put(key, src.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
	}
}
