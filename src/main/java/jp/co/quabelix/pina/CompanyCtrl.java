/*
 * Keeps the app-wide company list parsed from JSON, the adapter that shows it, and a few settings
 * saved to SharedPreferences: priority on or off, filter on or off, the priority company id and a
 * data version. setCompanyListData builds two partial lists, then posts a task that swaps them
 * into the shared list and either refreshes the adapter or asks the map fragment to open the
 * company list. All state is static, so every caller shares one list, one adapter and one set of
 * settings. Each setter saves all four settings at once through saveData.
 */
package jp.co.quabelix.pina;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.assault_cording_package.ST_Application;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyCtrl {
	private static final String PREF_NAME = "company_pref";

	/**
	 * The adapter wraps this very list object, so it must be changed in place with clear and
	 * addAll rather than replaced, or the adapter would keep showing the old list.
	 */
	private static ArrayList<CompanyItem> list = new ArrayList<CompanyItem>();
	private static CompanyAdapter adapter = new CompanyAdapter(list, CompanyAdapter.MODE_NAME_LIST);

	/**
	 * Static fields are initialized in order and priorityId is declared later, so this item starts
	 * with a null id.
	 */
	private static CompanyItem selectedCompany = new CompanyItem(CompanyCtrl.priorityId, null);
	
	private static boolean enabledPriority;
	private static boolean enabledFilter;
	private static String priorityId;
	private static int dataVer;

	/**
	 * Not persisted. It is read both while sorting the list and while inflating rows.
	 */
	private static boolean priorityMode = false;

	public static ArrayAdapter<CompanyItem> getAdapter() {
		return adapter;
	}

	/**
	 * Rebuilds the shared list in place from a JSON object keyed by company id. A null or empty
	 * string, or a JSON error, leaves the current list as it is.
	 */
	public static void setCompanyListData(final String jsonStr) {
		try {
			if (jsonStr == null || jsonStr.length() == 0) {
				return;
			}
			// Two buckets keep the priority company ahead of the rest. With keys a, b, c and
			// priorityId b, in priority mode with priority enabled, b goes first and a, c go last,
			// giving b, a, c. Otherwise every entry lands in the first bucket, in key iteration
			// order.
			final ArrayList<CompanyItem> listPriorityLast = new ArrayList<CompanyItem>();
			final ArrayList<CompanyItem> listPriorityFirst = new ArrayList<CompanyItem>();
			JSONObject json = new JSONObject(jsonStr);
			Iterator<String> it = json.keys();
			String id;
			while (it.hasNext()) {
				id = it.next();
				// Only id and name are copied. A non-object entry or a missing name throws
				// JSONException, which ends the whole update before anything is posted, so the old
				// list stays.
				JSONObject dataJS = new JSONObject();
				dataJS.put("id", id);
				dataJS.put("name", json.getJSONObject(id).get("name"));
				// In priority mode, every company except the priority one is listed last
				if (priorityMode
						&& enabledPriority
						&& id.equals(priorityId) == false) {
					listPriorityLast.add(new CompanyCtrl.CompanyItem(dataJS));
				} else {
					listPriorityFirst.add(new CompanyCtrl.CompanyItem(dataJS));
				}

			}

			// The list change, the adapter refresh and the fragment call are posted rather than
			// run here, so this method may be called off the UI thread.
			ST_Application.post(new Runnable() {
				@Override
				public void run() {
					list.clear();
					list.addAll(listPriorityFirst);
					list.addAll(listPriorityLast);
					// On this path the fragment is asked to open the list, and the adapter is not
					// notified here.
					if (priorityMode) {
						FragmentMap.getInstance().openBusCompanyList();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void loadData() {
		final SharedPreferences pref = ST_ResManager.context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		// A stored value wins. When a key is absent, the current in-memory value is kept, except
		// data_ver, which falls back to 0.
		enabledPriority = pref.getBoolean("enabled_priority", enabledPriority);
		enabledFilter = pref.getBoolean("enabled_filter", enabledFilter);
		priorityId = pref.getString("priority_id", priorityId);
		dataVer = pref.getInt("data_ver", 0);
	}

	public static void saveData() {
		final SharedPreferences pref = ST_ResManager.context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		// commit writes synchronously, so the values are stored by the time the setter returns.
		edit.putBoolean("enabled_priority", enabledPriority)
		.putBoolean("enabled_filter", enabledFilter)
		.putString("priority_id", priorityId)
		.putInt("data_ver", dataVer)
		.commit();
	}

	public static CompanyCtrl.CompanyItem getItem(final int index) {
		// Only an index at or past the end yields null, so callers must check the result.
		if (list.size() > index) {
			return list.get(index);
		} else {
			return null;
		}
	}

	public static void setEnabledPriority(final boolean enabled) {
		enabledPriority = enabled;
		saveData();
	}

	public static boolean enabledPriority() {
		return enabledPriority;
	}

	public static void setEnabledFilter(final boolean enabled) {
		enabledFilter = enabled;
		saveData();
	}

	public static boolean enabledFilter() {
		return enabledFilter;
	}

	public static void setPriorityId(final String id) {
		priorityId = id;
		saveData();
	}

	public static String getPriorityId() {
		return priorityId;
	}

	public static void setSelectedCompany(final CompanyItem selectedCompany) {
		CompanyCtrl.selectedCompany = selectedCompany;
	}

	public static CompanyItem getSelectedCompany() {
		return selectedCompany;
	}

	/**
	 * Setting priorityMode switches both the list ordering and the row layout used by the
	 * adapter.
	 */
	public static void enablePriorityMode() {
		priorityMode = true;
	}

	public static void disablePriorityMode() {
		priorityMode = false;
	}

	/**
	 * ArrayAdapter over the shared list. Each row's layout is picked from the static priorityMode
	 * when the row is inflated: a plain text row in priority mode, or a row with a check image
	 * otherwise.
	 */
	public static class CompanyAdapter extends ArrayAdapter<CompanyItem> {

		public static final int MODE_NAME_LIST = 0;
		public static final int MODE_CHECK_LIST = 1;
		private int mode;

		public CompanyAdapter(ArrayList<CompanyItem> list, int mode) {
			super(ST_ResManager.context, R.id.text, list);
			this.mode = mode;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				CompanyAdapterHolder holder;

				if (view == null) {
					// The check image is looked up only for the non-priority layout, so
					// holder.check stays null in priority mode.
					boolean useCheck = priorityMode == false;
					if (priorityMode) {
						view = View.inflate(ST_ResManager.context,
								R.layout.list_cell_text, null);
					} else {
						view = View.inflate(ST_ResManager.context,
								R.layout.list_cell_priority_company, null);
					}
					holder = new CompanyAdapterHolder(view, useCheck);
					view.setTag(holder);
				} else {
					holder = (CompanyAdapterHolder) (view.getTag());
				}

				CompanyCtrl.CompanyItem item = getItem(position);

				holder.text.setText(item.name);

				// The check shows on for the row whose id equals priorityId, and off for every row
				// when no priority id is set.
				if (priorityMode == false) {
					if (holder.check != null) {
						if (priorityId != null) {
							holder.check.setImageResource(getCheckDrawable(item.id
									.equals(priorityId)));
						} else {
							holder.check.setImageResource(getCheckDrawable(false));
						}
						holder.check.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception ex) {
				// Any binding failure is only printed, and the view is returned as far as it was
				// bound.
				ex.printStackTrace();
			}

			return view;
		}

		private int getCheckDrawable(final boolean value) {

			return value ? R.drawable.ic_check_on : R.drawable.ic_check_off;
		}

	}

	private static class CompanyAdapterHolder {
		private ImageView check;
		private TextView text;

		private CompanyAdapterHolder(View view, final boolean useCheck) {
			if (useCheck) {
				check = (ImageView) view.findViewById(R.id.list_cell_img);
			}
			text = (TextView) view.findViewById(R.id.list_cell_text);
		}
	}

	/**
	 * The JSON constructor fills both id and companyId from "id", and both name and company from
	 * "name". A missing key throws JSONException to the caller.
	 */
	public static class CompanyItem extends SENAData.SENAItem {
		public String company;

		public CompanyItem(String id, String value) {
			super(id, value);
		}

		public CompanyItem(JSONObject json) throws JSONException {
			id = json.getString("id");
			name = json.getString("name");
			companyId = json.getString("id");
			company = json.getString("name");
			ST_Log.i("SET >> " + id + " " + name);
		}

	}
}
