/*
 * Keeps a most-recent-first history of searched facilities and free keywords in a static list. The
 * list is saved as a JSON array string under the "log_data" key of the settings preferences and
 * shown through an ArrayAdapter for a ListView. loadLog rebuilds the list from preferences. addLog
 * and addLastKeyword move an entry to the head or insert one there, then rewrite the stored array.
 * clearLog empties both the list and the stored array. The adapter is built over the same
 * ArrayList instance, so a refreshed list view shows each change made to logs.
 */
package jp.co.quabelix.pina;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCtrl {
	/** 記録できる最大数 **/
	private static final int MAX_LOG = 20;
	
	/** ログデータ **/
	private static ArrayList<LogData> logs = new ArrayList<LogData>();
	
	/** リスト管理用アダプタ **/
	private static ArrayAdapter<LogData> adapter = new LogAdapter();
	
	/** 直前に更新されたキーワード **/
	private static String lastKeyword;
	

	/**
	 * 保存されたログを読み込む
	 * @return ログが1件以上ある場合はtrue
	 */
	public static boolean loadLog() {
		// Null means nothing was ever saved; after clearLog the stored value is "[]", which parses
		// to no entries and returns false at the size check instead.
		String json = ApplicationMain.getSettingPrefs().getString("log_data", null);
		if (json == null) {
			ST_Log.i("Log data is empty");
			return false;
		}
		
		try {
			ST_Log.i("LOAD LOG >> " + json);
			// Cleared before parsing so that a reload replaces the history rather than appending
			// to it.
			logs.clear();
			
			JSONArray array = new JSONArray(json);
			int size = array.length();
			for (int i = 0; i < size; i++) {
				LogData data = new LogData(array.getJSONObject(i));
				logs.add(data);
			}
			
		} catch (JSONException e) {
			// If parsing fails partway, the entries read before the bad element stay in logs, and
			// the return value reflects them.
			e.printStackTrace();
		}
		
		return logs.size() > 0 ? true : false;
	}
	
	
	
	//----------------------------------------------------------------------
	// Getter / Setter
	//----------------------------------------------------------------------
	/**
	 * LogDataを取得する
	 * @return ログデータ
	 */
	public static ArrayList<LogData> getLogs() {
		return logs;
	}
	
	/**
	 * ListViewに設定するためのarrayAdapterを取得する
	 * @return ArrayAdapter<LogData>
	 */
	public static ArrayAdapter<LogData> getAdapter() {
		return adapter;
	}
	
	/**
	 * 最後に履歴に残したいキーワードをセットする
	 * @param keyword 履歴に残したキーワード
	 */
	public static void setLastKeywrod(String keyword) {
		lastKeyword = keyword;
	}
	
	
	
	//----------------------------------------------------------------------
	// データ保存
	//----------------------------------------------------------------------
	/**
	 * 直前にセットされたキーワードを履歴に追加する
	 */
	public static void addLastKeyword() {
		// Null or empty keywords are ignored, so an empty search leaves the history unchanged.
		if (lastKeyword != null && lastKeyword.length() > 0) {
			addLog(null, lastKeyword);
		}
	}
	
	/**
	 * ログを記録する
	 * @param id 施設のID、フリーワードの場合はnull
	 * @param nameOrKeyword 施設名もしくはフリーワード
	 */
	public static void addLog(String id, String nameOrKeyword) {
		
		// すでにある場合は先頭に移動
		boolean found = false;
		// An entry matches on an equal non-null id or on an equal name. A keyword entry, whose id
		// is null, can therefore only match by name, and a facility with a different id but the
		// same name is moved rather than added.
		int size = logs.size();
		for (int i = 0; i < size; i++) {
			LogData data = logs.get(i);
			if (data != null) {
				if ((data.id != null && data.id.equals(id))
						|| (data.nameOrKeyword != null && data.nameOrKeyword.equals(nameOrKeyword))) {
					
					// remove(i) returns the element, which is reinserted at index 0, so the size
					// is unchanged. The break is needed because the indices have shifted.
					logs.add(0, logs.remove(i));
					found = true;
					break;
				}
			}
		}
		if (!found) {
			logs.add(0, new LogData(id, nameOrKeyword));
		}
		
		
		// 情報を保持
		int overFlow = MAX_LOG;
		try {
			JSONArray array = new JSONArray();
			for (LogData result : logs) {
				array.put(result.getJson());
				
				if (--overFlow <= 0) {
					break;
				}
			}
			
			// commit writes synchronously, so the stored array matches logs once this returns.
			ApplicationMain.getSettingPrefs().edit().putString("log_data", array.toString()).commit();
			ST_Log.i("SAVE LOG >> " + array.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * ログ登録情報をクリアする
	 */
	public static void clearLog() {
		logs.clear();
		
		JSONArray array = new JSONArray();
		// Stores an empty array instead of removing the key, so loadLog parses it and returns
		// false through the size check.
		ApplicationMain.getSettingPrefs().edit().putString("log_data", array.toString()).commit();
	}
	
	
	
	//----------------------------------------------------------------------
	// インナークラス
	//----------------------------------------------------------------------
	/**
	 * 履歴管理クラス
	 */
	public static class LogData {
		
		/** nullの場合はただのキーワード **/
		public String id;
		public String nameOrKeyword;
		
		private LogData(String id, String nameOrKeyword) {
			this.id = id;
			this.nameOrKeyword = nameOrKeyword;
		}
		
		/**
		 * JSONObjectから生成する
		 * @param obj 保存されていた履歴
		 * @throws JSONException
		 */
		private LogData(JSONObject obj) throws JSONException {
			// org.json drops a key whose value is put as null, so a keyword entry is saved without
			// "id". optString then returns "", which is turned back into null below, so null ids
			// survive a save and reload.
			this.id = obj.optString("id");
			this.nameOrKeyword = obj.optString("name");
			
			if (this.id.isEmpty()) {
				this.id = null;
			}
		}
		
		/**
		 * JSONObjectを取得
		 * @return JSONObject
		 * @throws JSONException 
		 */
		private JSONObject getJson() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("name", nameOrKeyword);
			
			return obj;
		}
		
		/**
		 * 履歴が施設を検索したものかどうか判断する
		 * @return 施設の場合はtrue
		 */
		public boolean isFacility() {
			// Only ids containing "_fa_" count as facilities; a non-null id without it is neither
			// a facility nor a keyword.
			return id != null && id.contains("_fa_");
		}
		
		/**
		 * 履歴がフリーワードを検索したものかどうか判断する
		 * @return フリーワード検索の場合はtrue
		 */
		public boolean isKeyword() {
			// Treats an empty id like null, covering values that were never normalised by the JSON
			// constructor.
			return id == null || id.isEmpty(); 
		}
	}
	
	
	/**
	 * 履歴リストを管理する
	 */
	public static class LogAdapter extends ArrayAdapter<LogData> {
		public LogAdapter() {
			// Passes logs itself as the backing list, so the adapter's getItem and count read the
			// shared history directly.
			super(ST_ResManager.context, R.id.text, logs);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// A recycled cell is reused as is; only a missing view is inflated from list_cell_log.
			if (view == null) {
				view = View.inflate(ST_ResManager.context, R.layout.list_cell_log, null);
			}
			
			LogData data = getItem(position);
			
			((TextView) view.findViewById(R.id.text)).setText(data.nameOrKeyword);
			
			return view;
		}
	}
}
