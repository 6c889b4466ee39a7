/*
 * Holds app-wide static state for route search results and for the routes drawn on the map,
 * together with their stations. Search responses become RouteItem lists grouped by company id plus
 * name and are shown through one shared adapter. Route responses become RouteData objects, whose
 * constructors queue a polyline and camera move and build StationData markers. Both route loaders
 * clear the old routes through resetRouteData and rebuild the route list, the comma-separated id
 * strings handed to BusCtrl and Network, and the station markers in its callback. Later station
 * detail responses fill in coordinates of stations already held, and lookups map markers, buses
 * and ids back to routes and stations.
 */
package jp.co.quabelix.pina;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.quabelix.pina.network.Network;
import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.acp_map.ST_MapMaker;
import jp.nortetro.acp_map.ST_MapView2;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteCtrl {

	/**
	 * A search result entry; adds the company display name to the shared id, name, company id and
	 * info fields.
	 */
	public static class RouteItem extends SENAData.SENAItem {
		public String company;
		public RouteItem(String id, String name) {
			super(id, name);
		}
		public RouteItem(String companyId, String id, String name) {
			super(companyId, id, name);
		}
		/**
		 * Requires id, name, company_id and company, so a missing key throws JSONException; info
		 * is optional and stays null when absent or JSON null.
		 */
		public RouteItem(JSONObject js) throws JSONException {
			this.id = js.getString("id");
			this.name = js.getString("name");
			this.companyId = js.getString("company_id");
			this.company = js.getString("company");
			if (!js.isNull("info")) {
				this.info = js.getString("info");
			}
			ST_Log.i("SET >> " + this.id + " " + this.name);
		}
		/**
		 * Writes the same keys the JSON constructor reads, so its output can be parsed back into
		 * an equal item.
		 */
		public JSONObject makeJS() throws JSONException {
			JSONObject js = new JSONObject();
			js.put("id", this.id);
			js.put("name", this.name);
			js.put("company_id", this.companyId);
			js.put("company", this.company);
			js.put("info", this.info);
			return js;
		}
	}

	@Deprecated
	public static class TimeData {
		public String hour;
		public String mins;
		private TimeData(String hour, String mins) {
			this.hour = hour;
			this.mins = mins;
		}

		/**
		 * Splits comma-separated "hour:minute" entries and merges minutes of consecutive entries
		 * with the same hour into one row, e.g. "7:05,7:35,8:10" gives rows (7, "05 , 35") and (8,
		 * "10"). Empty entries and entries without exactly one colon are skipped. Rows go to
		 * everydayTimes when isEveryDay is true, otherwise to holydayTimes.
		 */
		private static void setCsv(String csv, boolean isEveryDay) {
			String[] time_csv_array = csv.split(",");
			int time_csv_array_len = time_csv_array.length;
			TimeData row = null;
			for (int i=0; i<time_csv_array_len; i++) {
				if (time_csv_array[i].length() == 0) {
					continue;
				}
				String time_array[] = time_csv_array[i].split(":");
				if (time_array.length == 2) {
					String hour = time_array[0];
					// row is the last row added, so a repeated hour after a different hour starts
					// a new row.
					if (row != null && hour.equals(row.hour)) {
						row.mins = row.mins + " , " + time_array[1]; //分だけ追加
						continue;
					}
					row = new TimeData(hour, time_array[1]);
					if (isEveryDay) {
						everydayTimes.add(row);
					} else {
						holydayTimes.add(row);
					}
				}
			}
		}
	}

	/**
	 * A station on a route plus its map marker; lat and lon default to -1.0 when the JSON lacks
	 * them, which initMarker treats as having no position.
	 */
	public static class StationData {
		public String id;
		public String name;
		public String mode;
		public double lat;
		public double lon;
		public ST_MapMaker marker;
		private StationData(JSONObject js) throws JSONException {
			this.id = js.optString("id");
			this.name = js.optString("name");
			this.mode = js.optString("mode");
			this.lat = js.optDouble("lat", -1.0);
			this.lon = js.optDouble("lon", -1.0);
			initMarker();
		}
		/**
		 * Unlike the constructor, this requires lat and lon and throws JSONException when either
		 * is missing.
		 */
		private void setDetailData(JSONObject js) throws JSONException {
			this.lat = js.getDouble("lat");
			this.lon = js.getDouble("lon");
			initMarker();
		}

		/**
		 * A coordinate of exactly 0.0 or -1.0 counts as unknown; any marker already made is then
		 * taken off the map but kept, so a later call with real coordinates reuses it.
		 */
		private void initMarker() {
			if (this.lat == 0.0 || this.lon == 0.0 || this.lat == -1.0 || this.lon == -1.0) {
				if (marker != null) {
					marker.removeFromMap();
				}
				return;
			}

			if (marker == null) {
				marker = new ST_MapMaker();
			}
			marker.setPosition(this.lat, this.lon);
			Bitmap src = BitmapFactory.decodeResource(ST_ResManager.res, R.drawable.marker);
			// Scales the icon to 60 px wide and keeps the aspect ratio, e.g. a 120x160 source
			// becomes 60x80; the source bitmap is recycled right after, since only the scaled copy
			// is used.
			Bitmap bitmap = Bitmap.createScaledBitmap(src, 60, src.getHeight() * 60 / src.getWidth(), false);
			src.recycle();
			BitmapDescriptor descriptor = ST_MapView2.createBitmapDescriptor(bitmap);
			if (null != descriptor) {
				// Anchor (0.5, 1.0) puts the bottom centre of the icon on the station position.
				marker.setIcon(descriptor, 0.5f, 1.0f);
			}
		}

	}

	/**
	 * A route drawn on the map; line is expected to be filled in by MapCtrl.addLine, which
	 * receives this object.
	 */
	public static class RouteData {
		public String id;
		public String companyId;
		public String name;
		public ArrayList<StationData> stations = new ArrayList<StationData>();
		public Polyline line;

		private RouteData(JSONObject js) throws JSONException {
			this.id = js.getString("id");
			this.companyId = js.getString("company_id");
			this.name = js.getString("name");
			// Missing colour components default to 0, so a route without colour keys draws black.
			int color = Color.rgb(js.optInt("color_r", 0x00),
					js.optInt("color_g", 0x00),
					js.optInt("color_b", 0x00));
			// route_csv is a flat list of alternating latitude and longitude values, so an even
			// count of values is expected.
			String[] node_array = js.getString("route_csv").split(",");
			final PolylineOptions opts = new PolylineOptions().width(6.0f).color(color).geodesic(true);
			final LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// A value that is not a number aborts the whole loop, so no line is drawn and the
			// camera is not moved; an empty route_csv ends up here too, because parsing its single
			// empty entry fails.
			try {
				for (int i=0, len=node_array.length; i<len; i += 2) {
					double lat = Double.parseDouble(node_array[i]);
					double lon = Double.parseDouble(node_array[i + 1]);
					LatLng pos = new LatLng(lat, lon);
					builder.include(pos);
					opts.add(pos);
				}
				// Drawing and the camera fit run 300 ms later on the application's handler; the
				// bounds of every parsed point are framed with 60 px padding.
				ApplicationMain.postDelayed(new Runnable() {
					@Override
					public void run() {
						MapCtrl.addLine(opts, RouteData.this);
						MapCtrl.moveLocation(CameraUpdateFactory.newLatLngBounds(builder.build(), 60), true);
					}
				}, 300);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			ST_Log.d("ADD ROUTE LINE " + this.id);

			// station_js holds a JSON array encoded as a string, so it is parsed a second time; a
			// malformed entry is skipped and the remaining ones are still added.
			if (!js.isNull("station_js")) {
				JSONArray station_array = new JSONArray(js.getString("station_js"));
				int station_array_len = station_array.length();
				ST_Log.i(station_array.toString());
				for (int i=0; i<station_array_len; i++) {
					try {
						JSONObject st_js = station_array.getJSONObject(i);
						StationData station = new StationData(st_js);
						this.stations.add(station);
						// Collects each distinct mode across all loaded routes into the shared
						// modeKeys list in first-seen order.
						if (station.mode != null && !modeKeys.contains(station.mode)) {
							modeKeys.add(station.mode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				ST_Log.w("STATION IS NULL");
			}
		}

		/**
		 * Markers must be taken off the map before the list is cleared, because afterwards nothing
		 * refers to them.
		 */
		private void clearStations() {
			for (StationData station : stations) {
				if (station.marker != null) {
					station.marker.removeFromMap();
				}
			}
			stations.clear();
		}

	}

	/**
	 * searchData is the list behind searchAdapter, so changing it changes what the adapter shows;
	 * searchDataMap groups items under the key companyId + name.
	 */
	private static final ArrayList<RouteItem> searchData = new ArrayList<RouteItem>();
	private static final HashMap<String, ArrayList<RouteItem>> searchDataMap = new HashMap<String, ArrayList<RouteItem>>();
	private static final ArrayAdapter<RouteItem> searchAdapter = new FavoriteCtrl.FavoriteAdapter(searchData, 0);
	public static ArrayAdapter<RouteItem> getSearchAdapter() {
		return searchAdapter;
	}

	public static ArrayList<RouteItem> getSearchDataGroup(RouteItem item) {
		return searchDataMap.get(item.companyId + item.name);
	}

	/**
	 * Unlike resetRouteData, this leaves station markers, modes and bus state as they are.
	 */
	public static void resetData() {
		MapCtrl.clear(null);
		routes.clear();
	}

	/**
	 * Parses the array under key into grouped search results and opens the search list if the map
	 * fragment is attached. With the filter or priority option on and a priority company id set,
	 * items of that company go to first and the rest to list; otherwise everything goes to first.
	 * Returns true only when the filter is on and no item matched the priority company, so the
	 * other companies' results are shown instead; parse errors return false.
	 */
	public static Boolean setSearchResultListData(String str, String key) {
		Boolean result = false;
		try {
			JSONObject js = new JSONObject(str);
			JSONArray routeArray = js.getJSONArray(key);
			searchData.clear();
			searchDataMap.clear();
			final int len = routeArray.length();
			final ArrayList<RouteItem> first = new ArrayList<RouteItem>();
			final ArrayList<RouteItem> list = new ArrayList<RouteItem>();
			final HashMap<String, ArrayList<RouteItem>> firstMap = new HashMap<String, ArrayList<RouteItem>>();
			final HashMap<String, ArrayList<RouteItem>> map = new HashMap<String, ArrayList<RouteItem>>();
			CompanyCtrl.getSelectedCompany();
			for (int i=0; i<len; i++) {
				JSONObject itemJs = routeArray.getJSONObject(i);
				RouteItem data = new RouteItem(itemJs);
				String key_id = data.companyId + data.name;
				// An existing group is looked up in firstMap before map, so an item joins the
				// group of an earlier item with the same key.
				ArrayList<RouteItem> dataList = firstMap.containsKey(key_id) ? firstMap.get(key_id) : map.get(key_id);
				if (dataList == null) {
					dataList = new ArrayList<RouteItem>();
				}
				if ((CompanyCtrl.enabledFilter() || CompanyCtrl.enabledPriority())
						&& CompanyCtrl.getPriorityId() != null) {
					if (CompanyCtrl.getPriorityId().equals(data.companyId)) {
						first.add(data);
						firstMap.put(key_id, dataList);
					} else {
						list.add(data);
						map.put(key_id, dataList);
					}
				} else {
					first.add(data);
					firstMap.put(key_id, dataList);
				}
				ST_Log.i("ROUTE : " + data.id + " " + data.name);
				// Every item is added to searchData, not just one per group, unlike
				// setSearchResultListDataForParse.
				dataList.add(data);
			}
			if (CompanyCtrl.enabledFilter()) {
				if (first.size() != 0) {
					searchData.addAll(first);
					searchDataMap.putAll(firstMap);
				} else {
					result = true;
					searchData.addAll(list);
					searchDataMap.putAll(map);
				}
			} else if (CompanyCtrl.enabledPriority()) {
				searchData.addAll(first);
				searchDataMap.putAll(firstMap);
				searchData.addAll(list);
				searchDataMap.putAll(map);
			} else {
				searchData.addAll(first);
				searchDataMap.putAll(firstMap);
			}
			if (len > 0) {
				LogCtrl.addLastKeyword();
			}
			if (FragmentMap.getInstance() != null && FragmentMap.getInstance().isAdded()) {
				FragmentMap.getInstance().openSearchList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads an object whose keys are route ids and whose values carry a name, and assigns every
	 * item the currently selected company. Unlike setSearchResultListData, only the first item of
	 * each group goes into searchData. Null or empty input returns early, leaving the previous
	 * results in place.
	 */
	public static void setSearchResultListDataForParse(String str, String key) {
		try {
			if (str == null || str.length() == 0) {
				return;
			}
			JSONObject js = new JSONObject(str);
			final Iterator<String> keys = js.keys();
			searchData.clear();
			searchDataMap.clear();

			final CompanyCtrl.CompanyItem companyItem = CompanyCtrl.getSelectedCompany();
			while (keys.hasNext()) {
				final String routeKey = keys.next();
				JSONObject itemJs = new JSONObject();
				itemJs.put("id", routeKey);
				itemJs.put("name", String.valueOf(js.getJSONObject(routeKey).get("name")));
				itemJs.put("company_id", String.valueOf(companyItem.companyId));
				itemJs.put("company", String.valueOf(companyItem.company));
				RouteItem data = new RouteItem(itemJs);
				String key_id = data.companyId + data.name;
				ArrayList<RouteItem> dataList = searchDataMap.get(key_id);
				if (dataList == null) {
					dataList = new ArrayList<RouteItem>();
					searchDataMap.put(key_id, dataList);
					searchData.add(data);
				}
				ST_Log.i("ROUTE : " + data.id + " " + data.name);
				dataList.add(data);
			}

			if (FragmentMap.getInstance() != null && FragmentMap.getInstance().isAdded()) {
				FragmentMap.getInstance().openSearchList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returning null means no mode filter, so every branch below that checks a mode falls through
	 * to showing all stations.
	 */
	public static String getMode() {
		return null;
	}

	private static ArrayList<RouteData> routes = new ArrayList<RouteData>();
	private static ArrayList<RouteData> companyRoutes = new ArrayList<RouteData>();
	/**
	 * Comma-separated ids of the loaded routes, kept with a trailing comma, e.g. "r1,r2,";
	 * isSelectedRoute searches this text.
	 */
	private static StringBuilder routeIdCSV = new StringBuilder();
	private static ArrayList<String> modeKeys = new ArrayList<String>();
	/**
	 * Index into modeKeys; -1 while no modes are known.
	 */
	private static int modeIndex = -1;

	/**
	 * Station markers are removed through the routes before routes is cleared, since the list is
	 * the only path to them. The callback is handed to MapCtrl.clear; exceptions are only printed.
	 */
	public static void resetRouteData(final Runnable r) {
		try {
			for (RouteData route : routes) {
				route.clearStations();
			}
			modeKeys.clear();
			modeIndex = -1;
			BusCtrl.removeFromMap();
			MapCtrl.clear(r);

			routes.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds routes from a JSON array once the map has been cleared, then hands the joined route
	 * and company ids to BusCtrl and asks Network for details of the stations.
	 */
	public static void setRouteData(final String result) {
		resetRouteData(new Runnable() {
			@Override
			public void run() {
				try {
					routeIdCSV.delete(0, routeIdCSV.length());
					StringBuilder companyIdCSV = new StringBuilder();
					StringBuilder stationIdCSV = new StringBuilder();
					JSONArray routeArray = new JSONArray(result);
					for (int i=0, len=routeArray.length(); i<len; i++) {
						JSONObject itemJs = routeArray.getJSONObject(i);
						RouteData route = new RouteData(itemJs);
						routes.add(route);
						// Ends up as the last route of the array.
						lastRouteItem = new RouteItem(route.companyId, route.id, route.name);
						routeIdCSV.append(route.id).append(",");
						companyIdCSV.append(route.companyId).append(",");
						for (StationData station : route.stations) {
							if (station.id == null || station.id.length() <= 0) {
								continue;
							}
							// A station id already contained anywhere in the CSV text is not
							// appended again.
							if (stationIdCSV.indexOf(station.id) == -1) {
								stationIdCSV.append(station.id).append(",");
							}
						}
						if (modeKeys.size() > 0) {
							modeIndex = 0;
						}
						// Markers are added only when station display is enabled; otherwise they
						// stay built but off the map.
						if (route.stations.size() > 0 && ApplicationMain.isEnabledStation()) {
							String filterMode = getMode();
							if (filterMode == null) {
								for (StationData station : route.stations) {
									MapCtrl.addMarker(station.marker);
								}
							} else {
								for (StationData station : route.stations) {
									if (filterMode.equals(station.mode)) {
										MapCtrl.addMarker(station.marker);
									}
								}
							}
						}
					}
					if (routeIdCSV.length() > 0) {
						// The trailing comma is cut off, e.g. "r1,r2," becomes "r1,r2"; with no
						// routes both parameters are null.
						BusCtrl.setParams(routeIdCSV.substring(0, routeIdCSV.length() - 1),
								(companyIdCSV.length() > 0 ? companyIdCSV.substring(0, companyIdCSV.length() - 1) : null));
					} else {
						BusCtrl.setParams(null, null);
					}
					Network.getStations(stationIdCSV.length() > 0 ? stationIdCSV.substring(0, stationIdCSV.length() - 1) : null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Same rebuild as setRouteData except that lastRouteItem is not set and no station details are
	 * requested. The first parse only prints an exception and does not stop the reset.
	 */
	public static void setCompanyRouteData(final String result) {
		try {
			new JSONArray(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetRouteData(new Runnable() {
			@Override
			public void run() {
				try {
					routeIdCSV.delete(0, routeIdCSV.length());
					StringBuilder companyIdCSV = new StringBuilder();
					StringBuilder stationIdCSV = new StringBuilder();
					JSONArray routeArray = new JSONArray(result);
					for (int i=0, len=routeArray.length(); i<len; i++) {
						JSONObject itemJs = routeArray.getJSONObject(i);
						RouteData route = new RouteData(itemJs);
						routes.add(route);
						routeIdCSV.append(route.id).append(",");
						companyIdCSV.append(route.companyId).append(",");
						for (StationData station : route.stations) {
							if (station.id == null || station.id.length() <= 0) {
								continue;
							}
							if (stationIdCSV.indexOf(station.id) == -1) {
								stationIdCSV.append(station.id).append(",");
							}
						}
						if (modeKeys.size() > 0) {
							modeIndex = 0;
						}
						if (route.stations.size() > 0 && ApplicationMain.isEnabledStation()) {
							String filterMode = getMode();
							if (filterMode == null) {
								for (StationData station : route.stations) {
									MapCtrl.addMarker(station.marker);
								}
							} else {
								for (StationData station : route.stations) {
									if (filterMode.equals(station.mode)) {
										MapCtrl.addMarker(station.marker);
									}
								}
							}
						}
					}
					if (routeIdCSV.length() > 0) {
						BusCtrl.setParams(routeIdCSV.substring(0, routeIdCSV.length() - 1),
								(companyIdCSV.length() > 0 ? companyIdCSV.substring(0, companyIdCSV.length() - 1) : null));
					} else {
						BusCtrl.setParams(null, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Applies station detail entries to every held station with a matching id, giving each its
	 * coordinates and marker and updating the marker on the map when station display is enabled.
	 */
	public static void setStationData(String str) {
		try {
			JSONArray array = new JSONArray(str);
			for (int i=0, len=array.length(); i<len; i++) {
				final JSONObject stationData = array.getJSONObject(i);
				final String stationId = stationData.getString("id");
				for (RouteData route : routes) {
					for (StationData station : route.stations) {
						if (station.id.equals(stationId)) {
							station.setDetailData(stationData);
							ST_Log.i("ADD STATION >> " + station.name);
							if (ApplicationMain.isEnabledStation()) {
								MapCtrl.updateMarker(station.marker);
							}
							// Leaves only the current route's loop, so the same station id in
							// several routes is updated in each of them.
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Only the first route is searched; throws when the station is not found in it
	public static ArrayList<StationData> getNotifyStation(StationData focusStation) throws Exception {
		final ArrayList<StationData> result = new ArrayList<RouteCtrl.StationData>();
		for (RouteData route : routes) {
			ST_Log.i("Station " + route.name);
			final int len = route.stations.size();
			// Matching begins at index 3, so a station at index 0 to 2 is never found. StationData
			// does not override equals, so this is identity. A match at index 5 returns stations 3
			// through the last one.
			for (int i=3; i<len; i++) {
				StationData station = route.stations.get(i);
				if (station.equals(focusStation)) {
					int startIdx = i - 2;
					for (i=Math.max(0, startIdx); i<len; i++) {
						station = route.stations.get(i);
						ST_Log.i("NOTIFY STATIONS : " + station.name);
						result.add(station);
					}
					return result;
				}
			}
			throw new ArrayIndexOutOfBoundsException();
		}
		return result;
	}

	/**
	 * Finds the station whose marker is the tapped one, or null; a match also empties both
	 * timetable lists.
	 */
	public static StationData getStation(Marker marker) {
		StationData station = null;
		for (RouteData route : routes) {
			ST_Log.i("Station " + route.name);
			for (StationData st : route.stations) {
				if (st == null || st.marker == null) {
					continue;
				}
				ST_Log.i("  " + st.name);
				if (st.marker.isSameMarker(marker)) {
					station = st;
					everydayTimes.clear();
					holydayTimes.clear();
					break;
				}
			}
			if (station != null) {
				break;
			}
		}
		return station;
	}

	public static RouteData getRoute(BusCtrl.BusData focusBus) {
		if (focusBus == null) {
			return null;
		}
		for (RouteData route : routes) {
			if (route.id.equals(focusBus.routeId)) {
				return route;
			}
		}
		return null;
	}

	/**
	 * Only the first route with this id is changed.
	 */
	public static void setVisibleStation(String routeId, boolean visible) {
		for (RouteData route : routes) {
			if (!route.id.equals(routeId)) {
				continue;
			}
			for (StationData station : route.stations) {
				if (visible) {
					MapCtrl.addMarker(station.marker);
				} else {
					if (station.marker != null) {
						station.marker.removeFromMap();
					}
				}
			}
			break;
		}
	}

	/**
	 * When showing, markers are refreshed through MapCtrl.updateMarker; when hiding, every marker
	 * is removed from the map.
	 */
	public static void setVisibleAllStation(boolean visible) {
		if (visible) {
			String filterMode = getMode();
			if (filterMode == null) {
				for (RouteData route : routes) {
					for (StationData station : route.stations) {
						if (station != null && station.marker != null) {
							MapCtrl.updateMarker(station.marker);
						}
					}
				}
			} else {
				for (RouteData route : routes) {
					for (StationData station : route.stations) {
						if (station != null && station.marker != null) {
							if (filterMode.equals(station.mode)) {
								MapCtrl.updateMarker(station.marker);
							} else {
								station.marker.removeFromMap();
							}
						}
					}
				}
			}
		} else {
			for (RouteData route : routes) {
				for (StationData station : route.stations) {
					if (station != null && station.marker != null) {
						station.marker.removeFromMap();
					}
				}
			}
		}
	}

	/**
	 * A plain substring test on routeIdCSV, so any text contained in the joined ids counts as
	 * selected.
	 */
	protected static boolean isSelectedRoute(String id) {
		return routeIdCSV.indexOf(id) != -1;
	}

	protected static RouteData getRouteFromId(String id) {
		for (RouteData route : routes) {
			if (route.id.equals(id)) {
				return route;
			}
		}
		return null;
	}

	/**
	 * Steps cyclically through modeKeys: with 3 modes, -1 becomes 0 and 2 becomes 0, since (2 + 1
	 * + 3) % 3 = 0.
	 */
	private static void modeChange() {
		int len = modeKeys.size();
		if (len > 0) {
			modeIndex = (modeIndex + 1 + len) % len;
		} else {
			modeIndex = -1;
		}
	}

	/**
	 * Needs at least two modes; the mode from getMode is then applied to buses and to station
	 * markers.
	 */
	public static void changeMode() {
		if (modeKeys.size() <= 1) {
			ST_Log.w("MODE SIZE IS " + modeKeys.size());
			return;
		}
		modeChange();
		String mode = getMode();
		if (mode == null) {
			ST_Log.w("MODE IS NULL");
			return;
		}
		BusCtrl.updateVisibleState(mode);
		setVisibleAllStation(ApplicationMain.isEnabledStation());
	}

	/**
	 * Loads routes only when the "app" extra has the expected value; comparing from the constant
	 * side keeps a missing extra from throwing.
	 */
	public static void openFromIntent(Intent intent) {
		String appName = intent.getStringExtra("app");
		String routeIds = intent.getStringExtra("route_ids_csv");
		ST_Log.i(appName + ":" + routeIds);
		if ("RAKU-PINA".equals(appName)) {
			Network.getRouteFromIds(routeIds);
		}
	}

	/**
	 * Filled by TimeData.setCsv and emptied when getStation finds a station; the getters return
	 * these lists directly, not copies.
	 */
	private static ArrayList<TimeData> everydayTimes = new ArrayList<RouteCtrl.TimeData>();
	private static ArrayList<TimeData> holydayTimes = new ArrayList<RouteCtrl.TimeData>();
	public static ArrayList<TimeData> getEverydayArray() {
		return everydayTimes;
	}
	public static ArrayList<TimeData> getHolydayArray() {
		return holydayTimes;
	}

	private static RouteItem lastRouteItem = null;
	public static RouteItem getLastRouteItem() {
		return lastRouteItem;
	}
}
