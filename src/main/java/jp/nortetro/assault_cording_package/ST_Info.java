/*
 * Holds device and app facts in static fields and helpers: display sizes filled by ini, a
 * per-install UUID kept in SharedPreferences, package version data, and checks for network, GPS,
 * autofocus and language. The display fields stay zero until ini runs, and most helpers read
 * ST_ResManager.context, which must be set first.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.UUID;

/**
 * 
 * 端末からの情報をstaticにして取得します
 * ini()メソッドから呼び出し時に初期化します
 * これが無いと情報取得ができません、必ず初期化をお願いします
 * 
 *
 */
public class ST_Info {
	
	/** 表示デバイス横幅 */
	public static int DISPLAY_WIDTH;
	/** 表示デバイス縦幅 */
	public static int DISPLAY_HEIGHT;
	public static float DISPLAY_DENSITY;
	
	/**フルスクリーン対応時に使用。対応していない端末はDISPLAYと同じ*/
	public static int DISPLAY_FULL_WIDTH;
	/**フルスクリーン対応時に使用。対応していない端末はDISPLAYと同じ*/
	public static int DISPLAY_FULL_HEIGHT;

	/** APIバージョンコードです */
	public static int API_LEVEL = Build.VERSION.SDK_INT;
	/** APIバージョンです */
	public static String API_VERSION = Build.VERSION.RELEASE;
	
	/** 言語情報です */
	public static String LANGUAGE;
	
	/**   */
	public static final String LANGUAGE_JA = "ja";
	/**   */
	public static final String LANGUAGE_EN = "en";
	
	/**
	 * Cached copy of the last UUID read or written; returned as is for a null context, so it is
	 * null before any call with a context.
	 */
	private static String uuid;
	
	/**
	 * 情報を初期化します<br>
	 * 
	 * @param d Windownから取得したDisplay
	 */
	public static void ini(Display d){
		
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics reports the area available to the app, while getRealMetrics below reports the
		// whole physical display.
		d.getMetrics(metrics);
		
		DISPLAY_WIDTH = metrics.widthPixels;
		DISPLAY_HEIGHT = metrics.heightPixels;
		DISPLAY_DENSITY = metrics.density;
		
		d.getRealMetrics(metrics);
		
		DISPLAY_FULL_WIDTH = metrics.widthPixels;
		DISPLAY_FULL_HEIGHT = metrics.heightPixels;
		// Density is taken again from the real metrics and replaces the value set above.
		DISPLAY_DENSITY = metrics.density;
		
	}
	
	/**
	 * 表示領域をプットします
	 * 
	 * @param x
	 * @param y
	 */
	public static void addDisplayPixels(int x,int y){
		// Adjusts only the usable size and leaves the FULL values unchanged; negative arguments
		// shrink it.
		ST_Info.DISPLAY_WIDTH += x;
		ST_Info.DISPLAY_HEIGHT += y;
	}
	
	public static String getUUID(Context context){
		
		if(context == null)
			return uuid;
		
		SharedPreferences prefs = context.getSharedPreferences("st_acp_preferences",android.content.Context.MODE_PRIVATE);
		// The stored value is read on every call with a context, so an id replaced by getOtherUUID
		// is seen here.
		uuid = prefs.getString("st_acp_uuid", null);
		
		if(uuid == null){
			
			// Generated once and committed synchronously, so later calls and restarts return the
			// same id until getOtherUUID replaces it.
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("st_acp_uuid", uuid).commit();
			
		}
		
		return uuid;
	}
	
	
	/**
	 * 新しいUUIDを生成して設定します
	 * 
	 * @param context
	 * @return 新しいUUID
	 */
	public static String getOtherUUID(Context context){
		
		if(context == null){
			return uuid;
		}
		
		SharedPreferences prefs = context.getSharedPreferences("st_acp_preferences",android.content.Context.MODE_PRIVATE);
		uuid = UUID.randomUUID().toString();
		prefs.edit().putString("st_acp_uuid", uuid).commit();
		
		return uuid;
	}
	
	/**
	 * バージョンコード取得
	 * 
	 * @return
	 */
	public static int getVersionCode() {
		
		Context context = ST_ResManager.context;
		
	    // -1 signals either no context or a missing package entry.
	    if(context == null)
	    	return -1;
	    
	    try {
	        final PackageManager packageManager = context.getPackageManager();
	        final PackageInfo packageInfo = 
	        		packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        return packageInfo.versionCode;
	    } catch (final PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    return -1;
	    
	}
	
	/**
	 * バージョンネーム取得
	 * 
	 * @return
	 */
	public static String getVersionName(){
		
		Context context = ST_ResManager.context;
		
		if(context == null)
			return null;
		
		try {
			
			final PackageManager packageManager = context.getPackageManager();
			
			final PackageInfo packageInfo = 
					packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			return packageInfo.versionName;
			
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	    }
		
		return null;
	}
	
	/**
	 * シリアルIDを取得します
	 * 
	 * @return
	 */
	public static String getSerialID(){
		
		return Build.SERIAL;
		
	}
	
	/**
	 * パッケージ名が一致はしているか確認する
	 * 
	 * @param str
	 * @return
	 */
	public static boolean packageCheck(String str){
		return ST_ResManager.context.getPackageName().equals(str);
	}
	
	/**
	 * オートフォーカスをサポートしているかどうかを取得する
	 * 
	 * @return
	 */
	public static boolean isSupportedAutoFocus(){
		
		return ST_ResManager.context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		
	}
	
	/**
	 * ネットワークの有効性をチェック
	 * 
	 * @return
	 */
	public static boolean isConnectedNetwork(){
		
		ConnectivityManager cm = (ConnectivityManager) ST_ResManager.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// No active network counts as disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
		 return false;

		return info.isConnected();
		
	}
	
	/**
	 * GPSが有効かどうかを確認します
	 * 
	 * @return
	 */
	public static boolean isGPSEnabled(){
		
		try {
			// Before KitKat the allowed-providers setting is searched for the gps name; from
			// KitKat the location mode must include device sensors, so battery-saving mode counts
			// as off.
			if(API_LEVEL < Build.VERSION_CODES.KITKAT){
				
				String allowedProviders = Settings.Secure.getString(
						ST_ResManager.context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				
				return allowedProviders.indexOf(LocationManager.GPS_PROVIDER) != -1;
				
			}else{
				
				int mode = Settings.Secure.getInt(
						ST_ResManager.context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				
				return mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
						|| mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
			}
		} catch (Exception e) {
			// Any failure, such as a missing setting, gives false.
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * 言語情報が日本語かどうかを取得します
	 * 
	 * @return 日本語の場合はtrue
	 */
	public static boolean isJp(){
		
		// LANGUAGE must be assigned before this call; it is compared exactly with ja, so a value
		// such as ja_JP gives false.
		return LANGUAGE.equals(LANGUAGE_JA);
	}
	
}
