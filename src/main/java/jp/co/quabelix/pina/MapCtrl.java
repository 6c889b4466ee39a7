/*
 * Wraps one static ST_MapView2 used across the app. init creates it once and applies the base
 * settings. The lifecycle methods forward resume, pause and state saving to it, and the rest move
 * the camera, add markers and route lines, clear the map or change its type. It also keeps the
 * latest coordinates in lat/lon, fed by a location listener and by moveLastKnwonLocation. It
 * tracks the location permission state too, persisting in "map_ctrl_settings" whether the request
 * was made and whether the user asked never to be asked again. Many methods use map without a null
 * check, so init has to run first.
 */
package jp.co.quabelix.pina;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolylineOptions;

import jp.nortetro.acp_map.ST_MapListener;
import jp.nortetro.acp_map.ST_MapLocationListener;
import jp.nortetro.acp_map.ST_MapMaker;
import jp.nortetro.acp_map.ST_MapView2;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

public class MapCtrl {
	
	/**
	 * Created only on the first init call; the null check there keeps later calls from replacing
	 * it or adding another listener.
	 */
	private static ST_MapView2 map;
	
	private static final String PREFS_MAP_CTRL_SETTINGS = "map_ctrl_settings";
	
	/** 初期ズームレベル **/
	private static final float MAP_INIT_ZOOM = 12f;
	
	/** 最新の位置座標 **/
	private static double  lat;
	private static double  lon;
	
	/** 位置情報取得パーミッション許可フラグ **/
	private static boolean enabledPermissionLocation;
	/** 位置情報取得に関するパーミッションをリクエストしたことがあるかどうかフラグ **/
	private static boolean isRequestedPermissionLocation;
	/** 位置情報取得パーミッションで２度と表示しないにチェックを行ったかどうか **/
	private static boolean isNeverAskAgainPermissionLocation;
	
	
	
	/**
	 * 初期化
	 * 
	 * @param act
	 * @param savedInstanceState
	 * @param myLoc
	 */
	protected static void init(final Activity act, Bundle savedInstanceState, boolean myLoc) {
		// These static library settings are applied on every init call, even when the view already
		// exists.
		ST_MapView2.setInitializeZoomRate(MAP_INIT_ZOOM);
		ST_MapView2.mapInit(act, false);

		if (map == null) {
			map = new ST_MapView2(ST_ResManager.context, savedInstanceState);
			
			// mapInit returns early if the view reports itself initialised, so this only
			// configures a fresh view.
			mapInit(myLoc);
			
			map.setOnStMapLocationListener(new ST_MapLocationListener() {
				@Override
				public void onStLocationChanged(Location loc) {
					// 最新の位置座標を記録
					lat = loc.getLatitude();
					lon = loc.getLongitude();
				}
	
				@Override
				public void onStProviderDisabled(String provider) {}
				
				@Override
				public void onStProviderEnabled(String provider) {}
				
				@Override
				public void onStStatusChanged(String provider, int status, Bundle extras) {}
			});
		}
	}
	
	
	public static void moveLastKnwonLocation() {
		// If no last location exists, a fixed fallback at zoom 4 is used; either way lat/lon are
		// set to the point the camera moves to.
		Location lastLoc = map.getLastKnownLocation(null);
		
		if (lastLoc == null) {
			ST_Log.w("Last location is null");
			
			// 日本全体が映るように
			lat = 35.1075318;
			lon = 137.9948633;
			map.move(35.1075318, 137.9948633, 4f, false);
		} else {
			lat = lastLoc.getLatitude();
			lon = lastLoc.getLongitude();
			map.move(lat, lon, MAP_INIT_ZOOM, false);
		}
	}
	
	
	private static void mapInit(boolean myLoc) {
		// The early return lets onResume call this on every resume without reapplying the
		// settings.
		if (map.isInitialized()) {
			return;
		}
		
		map.init();
		ST_Log.i("MAPINIT " + map.isInitialized());
		
		map.setIndoorEnabled(false);
		// onResume later passes ApplicationMain.isGpsEnabled() here, so the my-location setting
		// follows the GPS setting at resume time rather than init's argument.
		map.setMyLocationEnabled(myLoc, false);
		
		map.setBuildingsEnabled(true);
	}
	
	public static void setMyLocationEnabled(boolean enabled) {
		if (map != null) {
			map.setMyLocationEnabled(enabled, false);
		}
	}
	
	public static void setLocationUpdate(boolean enabled) {
		if (map != null) {
			if (enabled) {
				// Uses the same arguments as onResume when isUpdate is true.
				map.setLocationUpdates(1500L, 1f);
			} else {
				map.removeLocationUpdates();
			}
		}
	}
	
	public static void setMaximumZoom(float zoom) {
		map.setMaximumZoom(zoom);
	}
	
	
	public static boolean checkPermission(Activity act) {
		// The result is cached in enabledPermissionLocation, which updateCheckPermission also sets
		// on a grant.
		enabledPermissionLocation = ST_MapView2.checkPermission(act, false);
		return enabledPermissionLocation;
	}
	
	public static boolean isRequestedPermissionLocation() {
		// Read from preferences on each call, so the value holds across restarts; it stays false
		// until updateCheckPermission sees a location permission result.
		isRequestedPermissionLocation = ST_ResManager.context.getSharedPreferences(PREFS_MAP_CTRL_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean("is_requested_permission_location", false);
		
		return isRequestedPermissionLocation;
	}
	
	public static boolean isNeverAskAgainPermissionLocation() {
		isNeverAskAgainPermissionLocation = ST_ResManager.context.getSharedPreferences(PREFS_MAP_CTRL_SETTINGS, Context.MODE_PRIVATE)
				.getBoolean("is_never_ask_again_permission_location", false);
		
		return isNeverAskAgainPermissionLocation;
	}
	
	public static boolean updateCheckPermission(Activity act, String permission, int result) {
		
		// Results for any permission other than fine or coarse location return false and leave all
		// stored state untouched.
		if (!Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) &&
				!Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
			return false;
		}
		
		// Any location result, granted or not, records that the request was made.
		isRequestedPermissionLocation = true;
		ST_ResManager.context.getSharedPreferences(PREFS_MAP_CTRL_SETTINGS, Context.MODE_PRIVATE).edit()
				.putBoolean("is_requested_permission_location", isRequestedPermissionLocation).commit();
		
		if (PackageManager.PERMISSION_GRANTED == result) {
			enabledPermissionLocation = true;
			return true;
			
		} else {
			// After a denial, shouldShowRequestPermissionRationale returning false is treated as
			// "never ask again"; true leaves the flag false.
			isNeverAskAgainPermissionLocation = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(act, permission)) {
				isNeverAskAgainPermissionLocation = false;
			}
			ST_Log.i("位置情報アクセス許可 >> " + (isNeverAskAgainPermissionLocation ? "NEVER" : "NOT NEVER"));
			
			ST_ResManager.context.getSharedPreferences(PREFS_MAP_CTRL_SETTINGS, Context.MODE_PRIVATE).edit()
					.putBoolean("is_never_ask_again_permission_location", isNeverAskAgainPermissionLocation).commit();
			
			return false;
		}
	}
	
	//----------------------------------------------------------------------
	// WRAPPER
	//----------------------------------------------------------------------
	public static void onResume(Activity act, boolean isUpdate) {
		// The whole resume sequence runs only when checkBootEnabled returns true.
		if (ST_MapView2.checkBootEnabled(act, true, true)) {
			try {
				ST_Log.i("MAPINIT " + map.isInitialized());
				map.onResumeCustom();
				mapInit(ApplicationMain.isGpsEnabled());
				
				// 最後に取得した位置へ移動する
				map.moveLastKnownLocation(false, true, 37.1789117, 138.4256269, 15f, 4f);
				
				if (isUpdate) {
					map.setLocationUpdates(1500L, 1f);
				}
				
				// 地図の回転ジェスチャーを無効にする
				map.setRotateGesturesEnabled(false);
				
			} catch (NullPointerException e) {
				// If init never ran, map is null and the first dereference throws; it is caught
				// here, so onResume then does nothing.
				e.printStackTrace();
			}
		}
	}
	
	
	public static void onPause() {
		// Location updates are stopped on every pause, whether or not onResume started them.
		map.removeLocationUpdates();
		
		try {
			map.onPauseCustom();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	protected static void onSaveInstanceState(Bundle outState) {
		map.saveInstanceState(outState);
	}
	
	
	
	//----------------------------------------------------------------------
	// FUNCTION
	//----------------------------------------------------------------------
	public static void setMapInLayout(FrameLayout layout) {
		map.addToContainer(layout);
	}
	
	public static void moveSelfLocation() {
		map.moveMyLocation();
	}
	
	public static void moveLocation(double lat, double lon, float zoom) {
		map.move(lat, lon, zoom);
	}
	
	public static void moveLocation(CameraUpdate update, boolean anime) {
		// Any running camera animation is cleared before the new update is applied, animated only
		// when anime is true.
		map.clearAnimation();
		map.move(update, anime);
	}
	
	public static void setOnMapListener(ST_MapListener listener) {
		map.setOnStMapListener(listener);
	}
	
	public static double getLat() {
		return lat;
	}
	
	public static double getLon() {
		return lon;
	}
	
	
	/**
	 * 地図のパディング（余白）を設定する<p>
	 * 地図が未取得の場合は何もしない
	 * @param left 左余白
	 * @param top 上余白
	 * @param right 右余白
	 * @param bottom 下余白
	 */
	public static void setPadding(int left, int top, int right, int bottom) {
		if (map.getMap() != null) {
			map.getMap().setPadding(left, top, right, bottom);
		}
	}
	
	/**
	 * ピンを追加する
	 * @param ptr ST-MapMaker
	 */
	public static void addMarker(ST_MapMaker ptr) {
		if (ptr != null) {
			map.addMarker(ptr);
		}
	}
	
	
	/**
	 * ピンの表示を更新する
	 * @param ptr ST-MapMaker
	 */
	public static void updateMarker(ST_MapMaker ptr) {
		// Unlike addMarker, ptr is used without a null check; the marker is removed and then added
		// again to redraw it.
		ptr.removeFromMap();
		map.addMarker(ptr);
	}
	
	
	/**
	 * ルートの線を表示する
	 * @param opts PolylineOptions
	 * @param route 経路データ
	 */
	public static void addLine(final PolylineOptions opts, final RouteCtrl.RouteData route) {
		map.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// route.line is assigned only when this callback runs, so it may still be unset
				// right after addLine returns. The parameter map shadows the static field.
				route.line = map.addPolyline(opts);
			}
		});
	}
	
	/**
	 * 地図データをクリアする
	 * @param execute 処理終了後に実行したい内容
	 */
	public static void clear(final Runnable execute) {
		map.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// execute runs only after the clear, inside the callback, so work queued through
				// it sees an empty map.
				map.clear();
				
				if (execute != null) {
					execute.run();
				}
			}
		});
	}
	
	
	/**
	 * 地図情報の種類を切り替える
	 * @param type GoogleMap.MAP_TYPE_*
	 */
	public static void setType(final int type) {
		map.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				map.setMapType(type);
			}
		});
	}
}
