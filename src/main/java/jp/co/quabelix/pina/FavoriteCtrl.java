/*
 * Manages three route lists, each with its own adapter: the user's favorites, routes returned for
 * registered codes, and the registered codes themselves shown as setting rows. loadData creates
 * the adapters on its first call and rebuilds favorites and settings from SharedPreferences.
 * setRegistedData fills the registered list from a JSON result and labels matching setting rows
 * with company names. Favorite changes go through toggle, addData or removeData, each of which
 * saves favorites and registered codes together. The adapter getters record which adapter was
 * fetched last, so getActiveAdapter can return it.
 */
package jp.co.quabelix.pina;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteCtrl {

	private static final String PREF_NAME = "favo_pref";
	private static final String PREF_KEY_FAVORITE = "favorite";
	private static final String PREF_KEY_REGISTED = "registed";

	private static ArrayList<RouteCtrl.RouteItem> list = new ArrayList<RouteCtrl.RouteItem>();
	private static ArrayList<RouteCtrl.RouteItem> registedList = new ArrayList<RouteCtrl.RouteItem>();
	private static ArrayList<RouteCtrl.RouteItem> settingList = new ArrayList<RouteCtrl.RouteItem>();
	/**
	 * These stay null until loadData first runs, and every method that notifies an adapter relies
	 * on that call having happened.
	 */
	private static ArrayAdapter<RouteCtrl.RouteItem> listAdapter = null;
	private static ArrayAdapter<RouteCtrl.RouteItem> registedAdapter = null;
	private static ArrayAdapter<RouteCtrl.RouteItem> settingAdapter = null;

	private static final int ACTIVE_ADAPTER_LIST = 0;
	private static final int ACTIVE_ADAPTER_REGISTED = 1;
	private static final int ACTIVE_ADAPTER_SETTING = 2;
	/**
	 * Set only by the three adapter getters. Its default of 0 makes getActiveAdapter return the
	 * favorites adapter.
	 */
	private static int activeAdapter;

	/**
	 * A JSON array of objects, each mapping an id to a code. saveData writes it back exactly as it
	 * is held.
	 */
	private static JSONArray registedCodeJS = new JSONArray();

	public static void loadData() {
		if (listAdapter == null) {
			listAdapter = new FavoriteAdapter(list, FavoriteAdapter.MODE_DEFUALT);
			registedAdapter = new FavoriteAdapter(registedList, FavoriteAdapter.MODE_REGISTED);
			settingAdapter = new FavoriteAdapter(settingList, FavoriteAdapter.MODE_SETTING);
		}
		// Favorites are cleared first, so a missing preference leaves the list empty. A parse
		// error partway through the array keeps the items read before it.
		list.clear();
		final SharedPreferences pref = ST_ResManager.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String ids;
		String companyIds;
		try {
			String favoriteJsonStr = pref.getString(PREF_KEY_FAVORITE, null);
			ST_Log.i("FAVORITE >> " + favoriteJsonStr);
			if (favoriteJsonStr != null) {
				JSONArray json = new JSONArray(favoriteJsonStr);
				int length = json.length();
				JSONObject jsonObject;
				RouteCtrl.RouteItem item;
				ids = "";
				companyIds = "";
				for (int i = 0; i < length; i++) {
					jsonObject = json.getJSONObject(i);
					item = new RouteCtrl.RouteItem(jsonObject);
					ids += item.id + ",";
					companyIds += item.companyId + ",";
					list.add(item);
				}
			}

			String registedCodeString = pref.getString(PREF_KEY_REGISTED, null);
			ST_Log.i("REGISTED >> " + registedCodeString);
			// An absent or empty preference keeps the array already in memory, so the setting rows
			// are rebuilt from that.
			if (registedCodeString != null && registedCodeString.length() > 0) {
				registedCodeJS = new JSONArray(registedCodeString);
			}

			settingList.clear();
			int length = registedCodeJS.length();
			RouteCtrl.RouteItem item;
			JSONObject jsonObject;
			Iterator<String> it;
			String code;
			String codeStr;
			// Every key of every object becomes one setting row. For example,
			// {"r1":"123456789012"} yields a row with id r1 and code 1234-5678-9012.
			for (int i = 0; i < length; i++) {
				jsonObject = registedCodeJS.getJSONObject(i);
				it = jsonObject.keys();
				while (it.hasNext()) {
					String id = it.next();
					// Each code must be at least 12 characters long, because substring throws
					// otherwise, and only JSONException is caught here.
					code = jsonObject.getString(id);
					// Format the 12-digit code as XXXX-XXXX-XXXX
					codeStr = code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8, 12);
					ST_Log.i("SETTING DATA >> " + id + " " + codeStr);
					item = new RouteCtrl.RouteItem(id, null, codeStr);
					settingList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class so concurrent saves don't interleave. Null entries are skipped,
	 * and favorites and registered codes are written in one commit.
	 */
	public static synchronized void saveData() {
		try {
			JSONArray favoriteJS = new JSONArray();
			RouteCtrl.RouteItem item;
			for (int i = 0; i < list.size(); i++) {
				item = list.get(i);
				if (item == null) {
					continue;
				}
				favoriteJS.put(item.makeJS());
			}
			ST_Log.i("SAVE FAVORITE >> " + favoriteJS.toString());
			ST_Log.i("SAVE REGISTED >> " + registedCodeJS.toString());
			final SharedPreferences pref = ST_ResManager.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			pref.edit().putString(PREF_KEY_FAVORITE, favoriteJS.toString()).putString(PREF_KEY_REGISTED, registedCodeJS.toString())
					.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an object with a "route" array. Each entry becomes a RouteItem in registedList, and
	 * the first setting row with the same companyId gets that entry's "company" text as its info.
	 * A null result only empties the list. On any failure the error is printed and the registered
	 * adapter refreshed, and entries parsed before the failure are kept.
	 */
	public static void setRegistedData(final String registedResult) {
		try {
			registedList.clear();
            if (registedResult == null) {
                ST_Log.w("REGISTED RESULT IS NULL");
                registedAdapter.notifyDataSetChanged();
                return;
            }
			JSONArray routeJS = new JSONObject(registedResult).getJSONArray("route");
			int length = routeJS.length();
			RouteCtrl.RouteItem item;
			JSONObject jsonObject;
			int settingSize = settingList.size();
			RouteCtrl.RouteItem targetItem;
			for (int i = 0; i < length; i++) {
				jsonObject = routeJS.getJSONObject(i);
				item = new RouteCtrl.RouteItem(jsonObject);
				registedList.add(item);
				for (int j = 0; j < settingSize; j++) {
					targetItem = settingList.get(j);
					if (targetItem.companyId.equals(item.companyId)) {
						targetItem.info = jsonObject.getString("company");
						break;
					}
				}
			}
			registedAdapter.notifyDataSetChanged();
			// Setting rows may have gained info text, so that adapter is refreshed too.
			settingAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			registedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan by id. id must not be null, since equals is called on it.
	 */
	public static boolean isFavorited(final String id) {
		for (RouteCtrl.RouteItem item : list) {
			if (item == null) {
				continue;
			}
			if (id.equals(item.id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the favorite with the same id if one exists, and otherwise puts the item at the
	 * front. Then it saves and refreshes the favorites adapter.
	 */
	public static void toggle(final RouteCtrl.RouteItem data) {
		if (data == null) {
			return;
		}
		int i;
		if (isFavorited(data.id)) {
			i = 0;
			for (RouteCtrl.RouteItem item : list) {
				if (item != null && data.id.equals(item.id)) {
					// Removing by index and breaking at once means the for-each iterator is never
					// advanced after the change, which would throw
					// ConcurrentModificationException.
					list.remove(i);
					break;
				}
				i++;
			}
		} else {
			if (list.size() > 0) {
				list.add(0, data);
			} else {
				list.add(data);
			}
		}
		saveData();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * For an id already in favorites this removes it instead, so repeated calls flip the state.
	 * Unlike toggle, it notifies no adapter. data must be non-null.
	 */
	public static void addData(final RouteCtrl.RouteItem data) {
		if (isFavorited(data.id) == false) {
			if (list.size() > 0) {
				list.add(0, data);
			} else {
				list.add(data);
			}
			saveData();
		} else {
			removeData(data);
		}
	}

	/**
	 * Removes only the first match, and saves even when nothing matched.
	 */
	public static void removeData(final RouteCtrl.RouteItem data) {
		int i = 0;
		for (RouteCtrl.RouteItem item : list) {
			if (item != null && data.id.equals(item.id)) {
				list.remove(i);
				break;
			}
			i++;
		}
		saveData();
	}

	public static boolean hasData() {
		return list.size() > 0;
	}

	public static boolean hasRegistedData() {
		if (registedList.size() > 0) {
			ST_Log.i("EXISTS REGISTED DATA");
			return true;
		} else {
			ST_Log.i("EMPTY REGISTED DATA");
			return false;
		}
	}

    public static boolean hasSettingData() {
        if (settingList.size() > 0) {
            ST_Log.i("EXISTS SETTING DATA");
            return true;
        } else {
            ST_Log.i("EMPTY SETTING DATA");
            return false;
        }
	}

	/**
	 * Each getter records its adapter as the active one before returning it.
	 */
	public static ArrayAdapter<RouteCtrl.RouteItem> getAdapter() {
		activeAdapter = ACTIVE_ADAPTER_LIST;
		return listAdapter;
	}

	public static ArrayAdapter<RouteCtrl.RouteItem> getRegistedAdapter() {
		activeAdapter = ACTIVE_ADAPTER_REGISTED;
		return registedAdapter;
	}

	public static ArrayAdapter<RouteCtrl.RouteItem> getSettingAdapter() {
		activeAdapter = ACTIVE_ADAPTER_SETTING;
		return settingAdapter;
	}

	public static ArrayAdapter<RouteCtrl.RouteItem> getActiveAdapter() {
		if (activeAdapter == ACTIVE_ADAPTER_REGISTED) {
			return registedAdapter;
		} else if (activeAdapter == ACTIVE_ADAPTER_SETTING) {
			return settingAdapter;
		} else {
			return listAdapter;
		}
	}

	/**
	 * One row layout serves all three lists. The mode decides whether the star is clickable
	 * (favorites) or hidden (registered routes and settings), and what the info line shows.
	 */
	public static class FavoriteAdapter extends ArrayAdapter<RouteCtrl.RouteItem> implements View.OnClickListener {
		protected static final int MODE_DEFUALT = 0;
		protected static final int MODE_REGISTED = 1;
		protected static final int MODE_SETTING = 2;
		private int mode;

		public FavoriteAdapter(final ArrayList<RouteCtrl.RouteItem> list, final int mode) {
			super(ST_ResManager.context, R.id.text, list);
			this.mode = mode;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			FavoriteAdapterHolder holder;
			if (view == null) {
				view = View.inflate(ST_ResManager.context, R.layout.list_cell_favorite, null);
				holder = new FavoriteAdapterHolder(view);
				view.setTag(holder);
				// The listener and visibility are set only at inflate time. That is enough because
				// each adapter keeps a fixed mode, so the rows it recycles already have the same
				// setup.
				if (mode == MODE_DEFUALT) {
					holder.star.setOnClickListener(this);
				} else if (mode == MODE_REGISTED) {
					holder.star.setVisibility(View.GONE);
				} else if (mode == MODE_SETTING) {
					holder.star.setVisibility(View.GONE);
				}
				holder.img.setVisibility(View.GONE);
			} else {
				holder = (FavoriteAdapterHolder) view.getTag();
			}

			try {
				final RouteCtrl.RouteItem item = getItem(position);
				holder.text.setText(item.name);
				// Info text wins. Without it, favorites fall back to the company name and the
				// other lists hide the line.
				if (item.info != null && item.info.length() != 0) {
					holder.info.setVisibility(View.VISIBLE);
					holder.info.setText(item.info);
				} else {
					if (mode == MODE_DEFUALT) {
						holder.info.setVisibility(View.VISIBLE);
						holder.info.setText(item.company);
					} else {
						holder.info.setVisibility(View.GONE);
					}
				}

				if (mode == MODE_DEFUALT) {
					holder.star.setSelected(isFavorited(item.id));
					// The star carries its item so onClick can toggle it without knowing the row
					// position.
					holder.star.setTag(item);
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return view;
		}

		@Override
		public void onClick(final View view) {
			toggle((RouteCtrl.RouteItem) view.getTag());
			// Flips the star at once. toggle has already notified the favorites adapter, whose
			// next rebind sets the same state from isFavorited.
			view.setSelected(view.isSelected() == false);
		}

	}

	private static class FavoriteAdapterHolder {
		private ImageView img;
		private ImageView star;
		private TextView text;
		private TextView info;

		/**
		 * Views are looked up once per inflated row and reused for every rebind.
		 */
		private FavoriteAdapterHolder(final View view) {
			img = (ImageView) view.findViewById(R.id.img);
			star = (ImageView) view.findViewById(R.id.star);
			text = (TextView) view.findViewById(R.id.text);
			info = (TextView) view.findViewById(R.id.info);
		}

	}

}
