/*
 * Keeps the app's settings in static fields, loads them from the "setting" SharedPreferences when
 * the application starts, and writes each change back. onCreate sets up the support library, the
 * resource cache folder and the stored values, then requests the FCM token and loads the favorite
 * and company data. Getters return the cached fields. setLoginData applies a server JSON reply and
 * either shows its message or moves on to the storage permission check.
 */
package jp.co.quabelix.pina;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

import jp.nortetro.adlibrary.ST_AdLog;
import jp.nortetro.alertlibrary.ST_FragmentDialog;
import jp.nortetro.assault_cording_package.ST_ACP_Manager;
import jp.nortetro.assault_cording_package.ST_Application;
import jp.nortetro.assault_cording_package.ST_Log;
import jp.nortetro.assault_cording_package.ST_ResManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationMain extends ST_Application {
	public static final boolean TEST_MODE = false; // true = テストモード
	public static final boolean AWS_MODE = true;

	public static final String TEST_CODE = "PINA_CINNAMON_TOAST";

	public static final boolean enabledMode = false;
	private static String id = null;
	private static long accessReloadTime = 10000;
	private static long displayReloadTime = 5000;
	private static boolean gpsEnabled = false;
	private static long msgId = 0;
	private static boolean isTellDeniedMessagePermissionLocation = false;

	private static boolean enabledStation = true;
	private static boolean enabledAirplane = false;
	private static boolean enabledNotifyAd = true;
	private static boolean enabledNotifyFacility = true;
	private static boolean enabledNotifyInfo = true;
	private static boolean enabledNotifyRoute = true;
	private static boolean enabledNotifyStation = true;

	private static String fcmToken = null;

	public static String resDir = null;

	/**
	 * Starts an asynchronous token request and then returns the token cached so far; the new token
	 * only reaches fcmToken when the listener runs later, so a caller may get null or an older
	 * value.
	 */
	public static String getFcmToken() {
		getTokenString();
		return fcmToken;
	}

	private static void getTokenString() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// On failure the cached and stored tokens are left unchanged.
				if (!task.isSuccessful()) {
					ST_Log.i("getInstanceId failed", task.getException());
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();

				// Stored first, so the token survives a restart even if it is never fetched again.
				setFcmTokenString(token);
				fcmToken = token;

				// Log
				ST_Log.i("Firebase token = " + token);
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// AssaultCording 初期化
		new ST_ACP_Manager(getApplicationContext(), true);

		// アプリコード
		setAppCode("PINA");

		// ADLOG
		ST_AdLog.setEnabled(false);

		// res dir
		if (resDir == null) {
			// getExternalCacheDir can return null when external storage is unavailable; resDir
			// then stays null and this setup is tried again on the next onCreate.
			File f = getApplicationContext().getExternalCacheDir();
			if (f != null) {
				resDir = f.getPath() + "/.app_res/";
				f = new File(resDir);
				if (!f.exists()) {
					f.mkdirs();
				}
			}
		}

		// 設定データ取得
		SharedPreferences prefs = getSettingPrefs();
		// Each current field value is the fallback, so a missing key keeps the in-code default;
		// gps is the exception and falls back to true, not to the field's false.
		id = prefs.getString("id", id);
		accessReloadTime = prefs.getLong("access_reload_time", accessReloadTime);
		displayReloadTime = prefs.getLong("display_reload_time", displayReloadTime);
		gpsEnabled = prefs.getBoolean("gps", true);
		msgId = prefs.getLong("msg_id", msgId);
		isTellDeniedMessagePermissionLocation = prefs.getBoolean("is_tell_denied_message_permission_location", isTellDeniedMessagePermissionLocation);
		enabledStation = prefs.getBoolean("enabled_station", enabledStation);
		enabledAirplane = prefs.getBoolean("enabled_airplane", enabledAirplane);
		enabledNotifyAd = prefs.getBoolean("enabled_notify_ad", enabledNotifyAd);
		enabledNotifyFacility = prefs.getBoolean("enabled_notify_facility", enabledNotifyFacility);
		enabledNotifyInfo = prefs.getBoolean("enabled_notify_info", enabledNotifyInfo);
		enabledNotifyRoute = prefs.getBoolean("enabled_notify_route", enabledNotifyRoute);
		enabledNotifyStation = prefs.getBoolean("enabled_notify_station", enabledNotifyStation);

		// FCMのトークンを取得
		fcmToken = getFcmToken();

		// The fetch above has usually not finished during onCreate, so the token saved by an
		// earlier run is used in the meantime.
		if (fcmToken == null) {
			fcmToken = prefs.getString("fcm_token", fcmToken);
		}

		ST_Log.i("GPS " + gpsEnabled);

		// お気に入りデータロード
		FavoriteCtrl.loadData();

		// 事業所データロード
		CompanyCtrl.loadData();
	}

	/**
	 * 設定保存領域取得
	 */
	public static SharedPreferences getSettingPrefs() {
		// Needs ST_ResManager.context to be set before any call.
		return ST_ResManager.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	/**
	 * プリファレンス変更
	 * 
	 * @param key
	 * @param value
	 */
	private static void setSettingPrefs(String key, boolean value) {
		// commit writes to storage synchronously before returning.
		getSettingPrefs().edit().putBoolean(key, value).commit();
	}

	/**
	 * プリファレンス変更
	 * 
	 * @param key
	 * @param value
	 */
	private static void setSettingPrefs(String key, String value) {
		getSettingPrefs().edit().putString(key, value).commit();
	}

	/**
	 * データの保存
	 */
	private static void savePrefs() {
		// Writes only id, the two reload times, gps, msgId and the token; the notification flags
		// and the permission-message flag are saved by their own setters through setSettingPrefs.
		getSettingPrefs().edit().putString("id", id).putLong("access_reload_time", accessReloadTime)
				.putLong("display_reload_time", displayReloadTime).putBoolean("gps", gpsEnabled).putLong("msg_id", msgId)
				.putString("fcm_token", fcmToken)
				.commit();
	}

	/**
	 * ログインデータセット
	 * 
	 * @param act
	 * @param json
	 */
	public static void setLoginData(ActivityMain act, String json) {
		// If a required key is missing, getLong or getString throws; fields assigned before that
		// point keep their new values, but savePrefs is skipped.
		try {
			JSONObject jo = new JSONObject(json);
			id = jo.optString("id");
			accessReloadTime = jo.getLong("a_reload");
			displayReloadTime = jo.getLong("d_reload");
			long old_msg_id = msgId;
			msgId = jo.getLong("msg_id");
			String msgStr = jo.getString("msg");

			savePrefs();

			// 情報更新あるか
			if (msgId != old_msg_id && msgStr != null) {
				// 表示
				try {
					ST_FragmentDialog.showMsg(act.getFragmentManager(),
							ActivityMain.ST_DIALOG_ID_LOGIN_MSG, null, msgStr, false, act);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				act.checkStoragePermission();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ID
	public static String getId() {
		return id;
	}

	// アクセス間隔
	public static long getAccessReloadTime() {
		return accessReloadTime;
	}

	// 画面表示更新間隔
	public static long getDisplayReloadTime() {
		return displayReloadTime;
	}

	// GPSを利用するか
	public static boolean isGpsEnabled() {
		return gpsEnabled;
	}

	// GPSを利用するか
	public static void setGpsEnabled(boolean f) {
		gpsEnabled = f;
		// Saving rewrites every field handled by savePrefs, not only gps.
		savePrefs();
	}

	// 許可の案内をしたか
	public static boolean isTellDeniedMessagePermissionLocation() {
		return isTellDeniedMessagePermissionLocation;
	}

	// 許可の案内をしたか
	public static void setTellDeniedMessagePermissionLocation(boolean f) {
		isTellDeniedMessagePermissionLocation = f;
		setSettingPrefs("is_tell_denied_message_permission_location", f);
	}

	// 各種通知設定
	public static boolean isEnabledStation() {
		return enabledStation;
	}

	public static boolean isEnabledAirplane() {
		return enabledAirplane;
	}

	public static void setEnabledStation(boolean f) {
		enabledStation = f;
		setSettingPrefs("enabled_station", f);
	}

	public static void setEnabledAirplane(boolean f) {
		enabledAirplane = f;
		setSettingPrefs("enabled_airplane", f);
	}

	public static boolean isEnabledNotifyAd() {
		return enabledNotifyAd;
	}

	public static void setEnabledNotifyAd(boolean f) {
		enabledNotifyAd = f;
		setSettingPrefs("enabled_notify_ad", f);
	}

	public static boolean isEnabledNotifyFacility() {
		return enabledNotifyFacility;
	}

	public static void setEnabledNotifyFacility(boolean f) {
		enabledNotifyFacility = f;
		setSettingPrefs("enabled_notify_facility", f);
	}

	public static boolean isEnabledNotifyInfo() {
		return enabledNotifyInfo;
	}

	public static void setEnabledNotifyInfo(boolean f) {
		enabledNotifyInfo = f;
		setSettingPrefs("enabled_notify_info", f);
	}

	public static boolean isEnabledNotifyRoute() {
		return enabledNotifyRoute;
	}

	public static void setEnabledNotifyRoute(boolean f) {
		enabledNotifyRoute = f;
		setSettingPrefs("enabled_notify_route", f);
	}

	public static boolean isEnabledNotifyStation() {
		return enabledNotifyStation;
	}

	public static void setEnabledNotifyStation(boolean f) {
		enabledNotifyStation = f;
		setSettingPrefs("enabled_notify_station", f);
	}

	/**
	 * Only stores the token; the fcmToken field is set separately by the caller.
	 */
	public static void setFcmTokenString(String token) {
		setSettingPrefs("fcm_token", token);
	}
}
