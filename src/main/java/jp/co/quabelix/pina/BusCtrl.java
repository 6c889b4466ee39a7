/*
 * Tracks live bus positions for the selected routes and shows each bus on the map as a colored
 * icon plus a text label. A background thread started by start() calls Network.getBusLocation with
 * the route and company IDs from setParams. setData parses a JSON array of routes and their buses
 * into BusData entries and posts dataUpdater. dataUpdater drops buses unseen for 60 seconds,
 * applies pending marker changes through checkUpdate and asks FragmentMap to refresh. A separate
 * 50 ms chain spins the selection ring around the bus chosen with selectBus, while the static data
 * list, the ID strings and hasFirstData are shared by all these paths.
 */
package jp.co.quabelix.pina;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.quabelix.pina.network.Network;
import jp.co.quabelix.pina.ui.FragmentMap;
import jp.nortetro.acp_map.ST_MapMaker;
import jp.nortetro.acp_map.ST_MapView2;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so there is a single bus tracker; BusData below holds one vehicle.
 */
public class BusCtrl {
	/**
	 * Poll intervals in ms: QUICK while no IDs are set, BOOST until the first setData after new
	 * IDs, then ApplicationMain's reload time.
	 */
	private static final long LOCATION_ACCESS_QUICK_TIME	= 1000;
	private static final long LOCATION_ACCESS_BOOST_TIME	= 3000;
	private static final long LOCATION_UPDATE_TIME			= 50;
	/**
	 * Assumed seconds between two position reports when BusData.setData turns a distance into a
	 * speed; only its whole-second value, 5, is used.
	 */
	private static final long LOCATION_ACCESS_TIME			= 5000;
	
	private static BitmapDescriptor markerBdZero;
	private static BitmapDescriptor markerBdMove;
	private static BitmapDescriptor markerBdCircle;
	
	/**
	 * run ends both loops; fetchThread marks the one fetch thread allowed to keep looping.
	 */
	private static volatile boolean run;
	private static volatile Thread fetchThread;
	/**
	 * Known buses in arrival order, changed by setData, dataUpdater and the public methods.
	 */
	private static ArrayList<BusData> data = new ArrayList<BusCtrl.BusData>();
	private static String selectedRouteIds = null;			//バスのルートID群
	private static String selectedCompanyIds = null;		//バス会社ID群
	
	/**
	 * Shared by every text label, so each call resets its style and color before drawing.
	 */
	private static final Paint markerStrPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Path markerStrPath = null;
	/**
	 * False until setData runs after the IDs were last set, which keeps the fetch loop on the
	 * faster interval.
	 */
	private static boolean hasFirstData = false;
	
	private static HashMap<String, BitmapDescriptor> markerBds = new HashMap<String, BitmapDescriptor>();
	
	/**
	 * The decodes run only once, since later calls find markerBdZero already set.
	 */
	public static void init() {
		if (markerBdZero == null) {
			markerBdZero = setBitmapDescriptor(R.drawable.target_2, ST_ResManager.res.getColor(R.color.base_color_1));
			markerBdMove = setBitmapDescriptor(R.drawable.target_00, ST_ResManager.res.getColor(R.color.base_color_1));
			markerBdCircle = setBitmapDescriptor(R.drawable.target_002, ST_ResManager.res.getColor(R.color.base_color_1));
		}
	}
	
	private static Runnable locationGetExe = new Runnable() {
		@Override public void run() {
			// 場所を検索し更新
			while (run && fetchThread == Thread.currentThread()) {
				try {
					// Both ID strings must be non-empty before any request; otherwise the loop
					// only waits a second and checks again, as after clear().
					if (selectedRouteIds != null && !selectedRouteIds.isEmpty() && selectedCompanyIds != null && !selectedCompanyIds.isEmpty()) {
						Network.getBusLocation(selectedRouteIds, selectedCompanyIds);
						Thread.sleep(hasFirstData ? ApplicationMain.getAccessReloadTime() : LOCATION_ACCESS_BOOST_TIME);
					} else {
						Thread.sleep(LOCATION_ACCESS_QUICK_TIME);
					}
				} catch (InterruptedException e) {
					// An interrupt only cuts the current sleep short; the loop goes on while run
					// is true and this thread is still fetchThread.
					e.printStackTrace();
				}
			}
		}
	};

	private static Runnable locationUpdateExe = new Runnable() {
		@Override public void run() {
			for (BusData b : data) {
				b.update();
			}
			// Re-posts itself every 50 ms until stop() clears run and removes the pending post.
			if (run) {
				ApplicationMain.postDelayed(locationUpdateExe, LOCATION_UPDATE_TIME);
			}
		}
	};

	private static Runnable dataUpdater = new Runnable() {
		@Override public void run() {
			
			// With route IDs set, stale buses are dropped and the rest get their pending changes
			// applied; with none set, every marker is removed and the list emptied.
			if (selectedRouteIds != null) {
				int cnt = data.size();
				// E.g. at now = 100000 ms the cut is 40000, so a bus last updated at 39999 is
				// removed.
				final long cuttime = System.currentTimeMillis() - 60000;
				for (int i = 0; i < cnt; i++) {
					BusData d = data.get(i);
					if (d.lastGetDataTime < cuttime) {
						//タイムアウトによる削除
						data.remove(i);
						d.removeFromMap();
						// Removal shifts later entries down, so the count and index step back to
						// visit the next bus at the same i.
						cnt--;
						i--;
					} else {
						d.checkUpdate();
					}
				}
			} else {
				for (BusData d : data) {
					if (d.marker != null) {
						d.marker.removeFromMap();
						d.markerName.removeFromMap();
					}
				}
				data.clear();
			}
			if (FragmentMap.getInstance() != null) {
				FragmentMap.getInstance().updateBusLocation();
			}
		}
	};
	
	/**
	 * マーカの画像を設定
	 */
	private static BitmapDescriptor setBitmapDescriptor(final int r, final int color) {
		// Decoded as mutable so the canvas below can paint on it directly.
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		final Bitmap b = BitmapFactory.decodeResource(ST_ResManager.res, r, opt);

		final Matrix m = new Matrix();
		m.setScale(b.getWidth() * 0.6f, b.getHeight() * 0.6f);
		
		final Paint p = new Paint();
		p.setColorFilter(new LightingColorFilter(0xff0000, color));
		
		Canvas c = new Canvas(b);
		// SRC_ATOP paints the color only over existing pixels and keeps their alpha, so the icon
		// shape stays but takes one color.
		c.drawColor(color, PorterDuff.Mode.SRC_ATOP);
		BitmapDescriptor ret = ST_MapView2.createBitmapDescriptor(b);
		b.recycle();
		return ret;
	}

	
	/**
	 * マーカの画像を設定(文字)
	 */
	private static BitmapDescriptor setBitmapDescriptor(final String str, final int color) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		
		// Text size in pixels; the bitmap is 50 px taller to fit the leader line, e.g. 30 px text
		// gives an 80 px high bitmap.
		final int baseWidth  = ST_ResManager.res.getDimensionPixelSize(R.dimen.text_contents_min);
		final int baseHeight = baseWidth + 50;

		// Built once: with 30 px text the line runs (20,60) to (40,20) to (60,20), ending just
		// left of the text at x 63; since BusData anchors the label at its bottom-left corner, the
		// line leads from the bus to the text.
		if (markerStrPath == null) {
			final Paint p = markerStrPaint;
			p.setStrokeWidth(4);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setTextScaleX(0.95f);
			p.setShadowLayer(4, 0, 0, 0xffffffff);
			markerStrPath = new Path();
			markerStrPath.moveTo(2 * 10, baseHeight - 20);
			markerStrPath.lineTo(2 * 20, 20);
			markerStrPath.lineTo(6 * 10, 20);			
		}

		Paint p = markerStrPaint;
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setTextSize(baseWidth);
		
		Bitmap b = null;
		if (str != null) {
			int w = (int) p.measureText(str);
			// Width is the measured text plus the 63 px left margin holding the line, e.g. 70 px
			// of text gives a 133 x 80 bitmap.
			b = Bitmap.createBitmap(w + 63, baseHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawPath(markerStrPath, p);
	
			p.setStyle(Paint.Style.FILL);
			// Baseline at y = text size, placing the text at the top beside the line's upper end.
			c.drawText(str, 63, baseWidth, p);
		} else {
			// A null label gives a 1 x 1 transparent bitmap, so nothing shows.
			b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		BitmapDescriptor ret = ST_MapView2.createBitmapDescriptor(b);
		b.recycle();
		return ret;
	}
	
	/**
	 * パラメータクリア
	 */
	private static void resetParams() {
		// With both IDs null the fetch loop stops requesting and dataUpdater removes every bus.
		selectedRouteIds = null;
		selectedCompanyIds = null;
		hasFirstData = false;
	}
	
	/**
	 * パラメータ設定
	 * @param routeIds		ルートID群
	 * @param companyIds	会社ID群
	 */
	public static void setParams(String routeIds, String companyIds) {
		ST_Log.i("SET BUS IDS >> " + routeIds + " / " + companyIds);
		selectedRouteIds = routeIds;
		selectedCompanyIds = companyIds;
		// Makes the fetch loop use the 3 s interval until data for the new IDs arrives.
		hasFirstData = false;
	}
	
	public static String getSelectedRouteIds() {
		return selectedRouteIds;
	}
	
	/**
	 * 場所探し開始
	 */
	public static void start() {
		run = true;
		// Drops a pending tick so a repeated start() doesn't run two animation chains.
		ApplicationMain.removeCallbacks(locationUpdateExe);
		
		// Each call starts a new fetch thread. A thread still sleeping from an earlier stop() is no
		// longer fetchThread, so it ends when it wakes instead of running alongside the new one.
		fetchThread = new Thread(locationGetExe);
		fetchThread.start();
		
		// First ring tick after 25 ms, then every 50 ms.
		ApplicationMain.postDelayed(locationUpdateExe, 25);
	}
	
	/**
	 * 場所探し終了
	 */
	public static void stop() {
		// The fetch thread exits the next time it checks run, after its current request and sleep;
		// no new request is made.
		run = false;
		ApplicationMain.removeCallbacks(locationUpdateExe);
	}
	
	/**
	 * 場所をセット
	 */
	public static void setData(String sourcedata) {
		try {
			// Set first, so even a reply that fails to parse ends the 3 s polling.
			hasFirstData = true;
			String mode = RouteCtrl.getMode();
			// A null mode counts as empty, so only buses with a missing or empty mode are then
			// shown.
			if (mode == null) {
				mode = "";
			}
			String routeName = null;

			final JSONArray jsonAry = new JSONArray(sourcedata);
			final int aCnt = jsonAry.length();
			for (int i = 0; i < aCnt; i++) {
				final JSONObject jsonData = jsonAry.getJSONObject(i);
				final String routeId = jsonData.getString("id");		//ルートID
				if (!RouteCtrl.isSelectedRoute(routeId)) continue;	//使わないバスのルート
				// Without a name the route name comes from RouteCtrl, or null if the ID is
				// unknown.
				if (jsonData.isNull("name")) {
					final RouteCtrl.RouteData r = RouteCtrl.getRouteFromId(routeId);
					routeName = r != null ? r.name : null;
				} else {
					routeName = jsonData.getString("name");				//ルート名
				}
				ST_Log.i("BUS ID >> " + routeId);
				final JSONArray mList = jsonData.getJSONArray("list");		//車リスト
				final int mCnt = mList.length();
				final String dispName = jsonData.getString("disp_name");
				for (int j = 0; j < mCnt; j++) {
					final JSONObject mData = mList.getJSONObject(j);
					String busId = mData.getString("id");			// Raw Bus ID
					String pts = mData.getString("pts");
					// Color channels default to 255, 122, 105.
					int r = mData.optInt("r", 255);
					int g = mData.optInt("g", 122);
					int b = mData.optInt("b", 105);
					String type = mData.getString("type");
					String busMode = mData.optString("mode");		// Mode
					String disp_name = dispName.equals("") ? routeName : dispName; 	// 表示名(無ければルート名)
					int traffic = mData.optInt("traffic", 0);			// 障害レベル(int)
					String t_message = mData.optString("traffic_msg_" + ST_ResManager.res.getString(R.string.locale_code), "");	// 障害メッセージ
					String label = "";
					// Level 1 to 3 text becomes message and label prefix when the level is 0 or
					// below or no message came; e.g. level 2 without a message gives "<level 2
					// text> :<name>". Other levels keep just the name, and a positive level with a
					// message puts the message first.
					if (traffic <= 0 || t_message.isEmpty()) {	// 障害メッセージが無ければレベルから文言を生成
						switch (traffic) {
						case 3:
							t_message = ST_ResManager.res.getString(R.string.traffic_level3);
							label = ST_ResManager.res.getString(R.string.traffic_level3) + " :" + disp_name;
							break;
						case 2:
							t_message = ST_ResManager.res.getString(R.string.traffic_level2);
							label = ST_ResManager.res.getString(R.string.traffic_level2) + " :" + disp_name;
							break;
						case 1:
							t_message = ST_ResManager.res.getString(R.string.traffic_level1);
							label = ST_ResManager.res.getString(R.string.traffic_level1) + " :" + disp_name;
							break;
						default:
							label = disp_name;
							break;
						}
					} else {
						label =  t_message + " :" + disp_name;
					}
					
					boolean put = false;
					// Linear search by bus ID; a known bus is updated in place, so an ID repeated
					// in one reply updates the same entry twice.
					for (BusData bus : data) {
						if (bus.id.equals(busId)) {
							bus.isVisible = true;
							// BusData.setData sets isVisible from the last argument: true only
							// when the bus mode equals RouteCtrl's mode.
							bus.setData(routeId, pts, mData.optString("status"), label, type, busMode, traffic, t_message, mode.equals(busMode));
							if (bus.isVisible) {	// 強制非表示になっていたら無視
								NotifiyCtrl.check(bus.lastLat1, bus.lastLon1);
							}
							put = true;
							break;
						}
					}
					if (put == false) {
						// A new ID builds its icon and label images in the BusData constructor.
						data.add(new BusData(routeId, label, busId, pts, mData.optString("status"), r, g, b, mData.optString("number"), type, busMode, traffic, t_message, mode.equals(busMode)));
					}
				}
			}
			
			// Also posted after an exception, so buses parsed before a bad entry are still
			// applied.
			ApplicationMain.post(dataUpdater);
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationMain.post(dataUpdater);
		}
	}
	
	/**
	 * マーカーを地図から消す
	 */
	public static void removeFromMap() {
		// The list is kept; clearing both flags makes the next setData set the icons again and,
		// for visible buses, request an icon update.
		for (BusData d : data) {
			d.setMarker = false;
			d.setMarkerLog1 = false;
			d.marker.removeFromMap();
			d.markerName.removeFromMap();
		}
		BusData.markerCircle.removeFromMap();
	}

	/**
	 * 消す
	 */
	public static void clear() {
		// Nulls the IDs so the fetch loop stops requesting, and empties the list at once instead
		// of waiting for dataUpdater.
		resetParams();
		
		for (BusData d : data) {
			if (d.marker != null) {
				d.marker.removeFromMap();
				d.markerName.removeFromMap();
			}
		}
		BusData.markerCircle.removeFromMap();
		data.clear();
	}
	
	public static BusData selectBus(Marker marker) {
		BusData selected = null;
		
		// Tapping the ring keeps the current selection and returns that bus.
		if (BusData.markerCircle.isSameMarker(marker)) {
			for (BusData b : data) {
				if (b.isSelected) {
					selected = b;
					break;
				}
			}
		} else {
			// Any other tap deselects every bus, as the loop does not stop at a match; a tap on no
			// bus returns null with the ring hidden.
			BusData.markerCircle.removeFromMap();
			
			for (BusData b : data) {
				b.isSelected = false;
				if (b.marker.isSameMarker(marker) || b.markerName.isSameMarker(marker)) {
					b.isSelected = true;
					selected = b;
					
					// checkUpdate keeps the ring on this bus while it stays selected.
					BusData.markerCircle.setPosition(b.lastLat1, b.lastLon1);
					MapCtrl.updateMarker(BusData.markerCircle);
				}
			}
		}
		return selected;
	}
	
	public static void updateVisibleState(String mode) {
		if (mode != null) {
			for (BusData d : data) {
				if (d.marker != null) {
					ST_Log.i("MODE " + d.mode + "_" + mode);
					// Buses of the given mode are put on the map again at their last position; the
					// others are taken off it.
					d.isVisible = mode.equals(d.mode);
					if (d.isVisible) {
						// checkUpdate passes the markers to MapCtrl.updateMarker; their position
						// changes only if a newer one is pending.
						d.doUpdateMarkerIcon = true;
						d.checkUpdate();
					} else {
						d.marker.removeFromMap();
						d.markerName.removeFromMap();
					}
				}
			}
		}
	}
	
	/**
	 * One vehicle: latest and previous position, marker images, and flags that setData raises and
	 * checkUpdate later applies to the map.
	 */
	public static class BusData {
		private static final int RED		= 0xff;
		private static final int GREEN	= 0x7a;
		private static final int BLUE	= 0x69;
		public String id;
		public String routeId;
		public double[] latlon;
		/**
		 * lastLat1/lastLon1 is the current position, lastLat2/lastLon2 the one before; both are 0
		 * until points first arrive.
		 */
		public double lastLat1;
		public double lastLon1;
		public double lastLat2;
		public double lastLon2;
		private float lastAngle;
		private int color = 0;
		private long lastGetDataTime = 0;
		
		/**
		 * One ring shared by all buses; its image takes the color of the first bus created.
		 */
		public static ST_MapMaker markerCircle = new ST_MapMaker();
		private static BitmapDescriptor markerCircleImg;
		public ST_MapMaker marker = new ST_MapMaker();
		public ST_MapMaker markerName = new ST_MapMaker();
		private BitmapDescriptor markerImg = null;
		private BitmapDescriptor markerNameImg = null;
		public String status;
		public String number;
		public String type;
		public String mode;
		public String routeName;
		public int traffic = 0;
		public String trafficText = "";
		
		/**
		 * setMarker: icons set since creation or BusCtrl.removeFromMap; setMarkerLog1: the moving
		 * icon has replaced the stationary one.
		 */
		private boolean setMarker = false;
		private boolean setMarkerLog1 = false;
		
		public boolean isVisible = true;
		private boolean isSelected = false;

		/**
		 * Shared ring angle, advanced 5 degrees per tick.
		 */
		private static int markerRot = 0;

		private boolean doUpdateMarkerIcon = false;
		private boolean doUpdateMarkerPosition = false;
		private boolean doUpdateMarkerAngle = false;
		private int updateLatLonCount = 0;
		private int updateCount = 0;

		private BusData(String routeId, String disp_name, String id, String point,
				String status, int r, int g, int b, String number, String type, String mode, int traffic, String t_message, boolean isVisible) {
			this.id = id;
			this.number = number;

			ST_Log.i("COLOR " + r + " " + g + " " + b);
			color = Color.rgb(r, g, b);
			markerImg = setBitmapDescriptor(R.drawable.target_000, color);
			if (markerCircleImg == null) {
				markerCircleImg = setBitmapDescriptor(R.drawable.target_002, color);
				markerCircle.setIcon(markerCircleImg, 0.5f, 0.5f);
			}
			
			// Stored before setData so its label comparison doesn't redraw the image just built.
			routeName = disp_name;
			markerNameImg = setBitmapDescriptor(disp_name, color);
			setData(routeId, point, status, disp_name, type, mode, traffic, t_message, isVisible);
		}

		protected void setData(String routeId, String point, String status,
				String disp_name, String type, String mode, int traffic, String t_message, boolean isVisible) {
			this.routeId = routeId;
			this.status = status;
			this.type = type;
			this.mode = mode;
			this.isVisible = isVisible;
			this.traffic = traffic;
			this.trafficText = t_message;
			
			// Points come in groups of three values, the 2nd and 3rd read as lat and lon; e.g.
			// "x,35.1,139.2,y,35.2,139.3" gives latlon {35.1, 139.2, 35.2, 139.3}.
			String[] a = point.split(",");
			final int len = a.length;
			// With no full group the old position and lastGetDataTime stay, so the bus times out
			// after 60 s unless points arrive; the other fields above are already updated.
			if (len < 3) {
				ST_Log.w("Point is Empty");
				return;
			}

			this.latlon = new double[len * 2 / 3];

			// 座標をLatLonのみセット
			for (int i = 0, ii = 0; i < len; i += 3) {
				latlon[ii++] = Double.parseDouble(a[i + 1]);
				latlon[ii++] = Double.parseDouble(a[i + 2]);
			}
			
			final double latFirst = latlon[0];
			final double lonFirst = latlon[1];
			
			// 前回座標からの距離を測る
			float[] ret = new float[3];
			// Meters from the new position to the previous one, bearings in ret[1] and ret[2]; the
			// first call measures from 0, 0 but doesn't use the result for direction.
			Location.distanceBetween(latFirst, lonFirst, lastLat1, lastLon1, ret);
			ST_Log.i(ret[0] + " " + ret[1] + " " + ret[2]);
			
			// routeName holds the label given at construction; any other label, e.g. after a
			// traffic change, gets a newly drawn image.
			if (!routeName.equals(disp_name)) {
				// ルートが切り替え
				markerNameImg = setBitmapDescriptor(disp_name, color);
				markerName.setIcon(markerNameImg, 0.0f, 1.0f);
				ST_Log.i("路線切り替え");
			}

			// 速度チェック
			final float distance = ret[0];
			// LOCATION_ACCESS_TIME / 1000 is long division, 5, so e.g. 30 m gives 6 m/s.
			final float metersPerSecond = distance / (LOCATION_ACCESS_TIME / 1000); // 1秒あたりの移動距離
			// E.g. a reload time of 5000 ms gives 5 * 85 = 425.
			final float speedLimit = ApplicationMain.getAccessReloadTime() / 1000 * 85.0f;

			//移動
			doUpdateMarkerPosition = true;
			lastLat2 = lastLat1;
			lastLon2 = lastLon1;
			lastLat1 = latFirst;
			lastLon1 = lonFirst;
			
			//初期位置でマーカが設定されていない
			if (!setMarker) {
				marker.setIcon(markerImg, 0.5f, 0.5f);
				markerName.setIcon(markerNameImg, 0.0f, 1.0f);
				if (isVisible) {
					doUpdateMarkerIcon = true;
				}
				setMarker = true;
			} else {
				//方向角
				final double deltaLon = lonFirst - lastLon2;
				
				final double rad = Math.atan2(
						Math.sin(deltaLon) * Math.cos(latFirst), Math.cos(lastLat2) * Math.sin(latFirst) - Math.sin(lastLat2) * Math.cos(latFirst) * Math.cos(deltaLon));
				float deg = ((float) Math.toDegrees(rad) + 360 )  % 360;	
				deg = 360 - deg;
				
				ST_Log.i("DEG " + deg);
				
				//方向
				if (distance > 6 && metersPerSecond >= 2 && metersPerSecond < speedLimit) {
					// ret[2] is the bearing at the old position on the path from the new one;
					// adding 180 gives the direction of travel, e.g. -90 becomes 90.
					deg = (ret[2] + 180 ) % 360;
					doUpdateMarkerAngle = true;
					lastAngle = deg;

					//高速時アイコン切り替え
					if (!setMarkerLog1) {
						markerImg = setBitmapDescriptor(R.drawable.target_001, color);
						marker.setIcon(markerImg, 0.5f, 0.5f);
						if (isVisible) {
							doUpdateMarkerIcon = true;
						}
						setMarkerLog1 = true;
					}
				}

			}
			
			//取得時刻を更新
			lastGetDataTime = System.currentTimeMillis();
			updateCount = 0;
			updateLatLonCount = 100 / (len / 2);
		}
		
		/**
		 * Runs from dataUpdater and updateVisibleState, applying only changes flagged since its
		 * last run.
		 */
		private void checkUpdate() {
			if (doUpdateMarkerPosition) {
				doUpdateMarkerPosition = false;
				marker.setPosition(lastLat1, lastLon1);
				markerName.setPosition(lastLat1, lastLon1);
				if (isSelected) {
					markerCircle.setPosition(lastLat1, lastLon1);
				}
			}

			if (doUpdateMarkerIcon) {
				doUpdateMarkerIcon = false;
				MapCtrl.updateMarker(marker);
				MapCtrl.updateMarker(markerName);
			}
			if (doUpdateMarkerAngle) {
				doUpdateMarkerAngle = false;
				marker.setRotation(lastAngle);
			}
		}
		
		private void update() {
			// Markers are null once dataUpdater has dropped the bus.
			if (marker == null) {
				ST_Log.w("Marker is null");
				return;
			}
			
			if (isSelected) {
				markerCircle.setRotation(markerRot);
				// +365 mod 360 is +5 degrees per 50 ms tick, a full turn in 3.6 s.
				markerRot = (markerRot + 365) % 360;
			}
		}
		
		private void removeFromMap() {
			marker.removeFromMap();
			// Nulled after removal; the bus is already out of data and update() checks for null.
			marker = null;
			markerName.removeFromMap();
			markerName = null;
		}

	}

}
