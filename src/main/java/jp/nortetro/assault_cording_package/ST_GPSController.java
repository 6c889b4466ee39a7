/*
 * Wraps the Android LocationManager behind static calls that register one shared controller object
 * for location and GPS status updates, and forwards each event to a single ST_GPSListener. start
 * and safeStart both drop earlier registrations, build the shared Criteria, then request updates
 * through the criteria path and from the network provider, each only when switched on here and
 * enabled on the device. requestLastNetworkLocation asks for one network fix instead. The static
 * safeStartMode flag decides which listener callback receives a fix and whether that fix triggers
 * a fresh registration. ST_ResManager.context must be set before any call that reaches the system
 * service.
 */
package jp.nortetro.assault_cording_package;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * ST_GPSControllerクラス
 * 
 * GPSの位置情報や機能制御をするクラス
 * 内部で位置情報更新とオプションを持っています
 * 開始・停止で各プロバイダを初期化・後処理します
 *
 */
public class ST_GPSController implements LocationListener, GpsStatus.Listener{
	
	/**
	 * Gates the ST_Log output of start, the provider callbacks and the status switches; stop and
	 * safeStart log regardless, and the per-fix dump also needs ST_Log.isDebug().
	 */
	private static boolean enabledLog = true;
	/**
	 * Read only by start and safeStart; requestLastNetworkLocation ignores both provider flags.
	 */
	private static boolean enablecGPSProvider = true;
	private static boolean enablecNetworkProvider = true;
	/**
	 * Interval last passed to start or safeStart, reused when a safe-mode fix re-registers; it
	 * holds the clamped value only if the GPS branch ran, so start(500) with GPS off stores 500.
	 */
	private static long reloadTime = 1000L;
	/**
	 * When true, every fix is routed to onSafeLocationCanged and updates are re-registered through
	 * safeStart; start clears this flag.
	 */
	private static boolean safeStartMode = false;
	
	/**
	 * Created once by initCriteria and shared by every criteria-based request, so a level set
	 * through setPowerRequirement carries into later start or safeStart calls.
	 */
	private static Criteria criteria;
	private static LocationManager locationManager;
	private static ST_GPSListener listener;
	
	/**
	 * The one listener object registered with LocationManager, created lazily by the start-type
	 * calls and then kept, so removeUpdates always targets the same registration.
	 */
	private static ST_GPSController INSTANCE;
	
	/**
	 * 条件を設定する
	 */
	private static void initCriteria(){
		// Built only once; later calls leave every field as it is, including a power requirement
		// changed through setPowerRequirement.
		if(criteria == null){
			criteria = new Criteria();
			criteria.setAltitudeRequired(true);			
			criteria.setCostAllowed(false);
			// Criteria setters reject values outside their allowed constants with
			// IllegalArgumentException; if one throws, the setters after it are skipped and keep
			// their defaults.
			try {
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setSpeedAccuracy(Criteria.ACCURACY_MEDIUM);
				criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setLogEnabled(boolean flag){
		enabledLog = flag;
	}
	
	/**
	 * オプションによるGPSが利用可能な状態かの問い合わせ
	 * 
	 * @param gps	GPSプロバイダを判定に含む場合はtrueを設定
	 * @param network	ネットプロバイダを判定に含む場合はtrueを設定
	 * @param together	設定プロバイダが全て有効かどうかを判定します
	 * @return	設定プロバイダが有効な場合はtrueを返す
	 */
	public static boolean isEnabled(boolean gps,boolean network,boolean together){
		
		// Fetched lazily here as well, so the check works before any start; requires
		// ST_ResManager.context.
		if(locationManager == null)
			locationManager = ((LocationManager) ST_ResManager.context.getSystemService(Context.LOCATION_SERVICE) );
		
		// With together the gps and network arguments are ignored and both device providers must
		// be on.
		if(together)
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		else{	
			// Without together, flg is true unless GPS was asked for and is off; if network is
			// also asked for, either asked-for provider being enabled is enough.
			boolean flg = (gps && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? false : true;
			if(network)
				return  (gps && flg) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			else 
				return flg;
		}
		
	}
	
	/**
	 * GPS設定画面へ遷移します
	 * 
	 * @param activity	設定画面を表示するActivity
	 */
	public static void executeGPSSetting(Activity activity){
		
		Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		activity.startActivity(i);
		
	}
	
	/**
	 * GPSにおけるリスナーを受信するリスナーです
	 * 
	 * 
	 * @param l 指定したい GPSリスナー
	 */
	public static void setOnGPSListener(ST_GPSListener l){
		// Only one listener is kept; a new one replaces the old, and null silences all callbacks.
		listener = l;
	}
	
	/**
	 * GPSの各種プロバイダを能動的にONにします
	 * 
	 * @param minTimeMills プロバイダの更新間隔をmsで設定します
	 * １秒以下の場合は1000msへ変換されます
	 * 
	 * @see onGPSLocationCanged 
	 */
	public static void start(long minTimeMills){
		
		// Cleared so fixes go to onGPSLocationCanged and do not trigger re-registration.
		safeStartMode = false;
		
		if(INSTANCE == null)
			INSTANCE = new ST_GPSController();
		
		if(locationManager == null)
			locationManager = ((LocationManager) ST_ResManager.context.getSystemService(Context.LOCATION_SERVICE) );
		
		initCriteria();
		// From Android 12 the GpsStatus listener calls throw UnsupportedOperationException for an
		// app that targets it, so status events come only before that.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			locationManager.addGpsStatusListener(INSTANCE);
		// Removing first means a repeated start replaces, rather than adds to, the earlier
		// requests made for this listener.
		locationManager.removeUpdates(INSTANCE);
		
		//---------------------------------------------------
		// GPSが有効な場合のみ有効とする
		if(enablecGPSProvider && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			
			// Intervals under a second are raised, so 200 becomes 1000, but only on this GPS path.
			if(minTimeMills < 1000L)
				minTimeMills = 1000L;
			
			// This overload lets LocationManager pick the provider that matches criteria, with a 1
			// metre minimum distance and callbacks on the main looper.
			locationManager.requestLocationUpdates(minTimeMills , 1,criteria,INSTANCE, ST_ResManager.context.getMainLooper());
			
		}
		
		//---------------------------------------------------
		// ネットワークプロバイダが有効な場合のみ有効とする
		if(enablecNetworkProvider && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			
			// Network updates use no time or distance threshold, so they arrive as often as the
			// provider reports.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, INSTANCE, ST_ResManager.context.getMainLooper());
			
		}
		
		reloadTime = minTimeMills;
		
		if(enabledLog)
			ST_Log.i("Start GPS");
		
		// The listener is told updates started even when neither provider was registered.
		if(listener != null)
			listener.onStartGPS();
		
	}
	
	/**
	 * GPSもしくはネットプロバイダが有効かどうかを設定します
	 * 両方ともfalseの場合は動作しません
	 * (デフォルトではどちらもtrue)
	 * 
	 * @param gpsProvider
	 * @param networkProvider
	 */
	public static void setProvider(boolean gpsProvider,boolean networkProvider){
		// Both flags take effect at the next start or safeStart.
		enablecGPSProvider = gpsProvider;
		enablecNetworkProvider = networkProvider;
	}
	
	/**
	 * プロバイダ>Networkの最終地点のみの取得を行います
	 * 
	 *
	 * 	＃指定タイミングでの微妙な位置情報を返します＃
	 * 
	 * @see onGPSLocationCanged
	 */
	public static void requestLastNetworkLocation(){
		
		if(INSTANCE == null)
			INSTANCE = new ST_GPSController();
		
		if(locationManager == null)
			locationManager = ((LocationManager) ST_ResManager.context.getSystemService(Context.LOCATION_SERVICE) );
		
		initCriteria();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			locationManager.addGpsStatusListener(INSTANCE);
		// Cancels any continuous updates from start or safeStart, so only the single network fix
		// follows until a start-type call runs again.
		locationManager.removeUpdates(INSTANCE);
		
		//---------------------------------------------------
		// ネットワークプロバイダが有効な場合のみ有効とする
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			
			// The fix goes through onLocationChanged, so it reaches whichever callback the last
			// set mode selects; in safe mode it also restarts continuous updates.
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, INSTANCE, ST_ResManager.context.getMainLooper());
			
		}
		
	}
	
	
	/**
	 * onGPSLocationChangedが呼ばれた場合に、
	 * 再度位置情報取得処理を行います
	 * 
	 * 基本的にはbatteryLogicなど、ライフサイクルを伴う時間処理でないと、
	 * 停止するタイミングが無いものに対して有効です。
	 * @param minTimeMills 
	 */
	public static void safeStart(long minTimeMills){
		
		// Set before registering so the first fix is routed to onSafeLocationCanged and re-arms
		// updates.
		safeStartMode = true;
		if(INSTANCE == null)
			INSTANCE = new ST_GPSController();
		
		if(locationManager == null)
			locationManager = ((LocationManager) ST_ResManager.context.getSystemService(Context.LOCATION_SERVICE) );
		
		initCriteria();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			locationManager.addGpsStatusListener(INSTANCE);
		locationManager.removeUpdates(INSTANCE);
		
		//---------------------------------------------------
		// GPSが有効な場合のみ有効とする
		if(enablecGPSProvider && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			
			if(minTimeMills < 1000L)
				minTimeMills = 1000L;
			
			locationManager.requestLocationUpdates(minTimeMills , 1,criteria,INSTANCE, ST_ResManager.context.getMainLooper());
			
		}
		
		//---------------------------------------------------
		// ネットワークプロバイダが有効な場合のみ有効とする
		if(enablecNetworkProvider && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, INSTANCE, ST_ResManager.context.getMainLooper());
			
		}
		
		reloadTime = minTimeMills;
		
		// Logged regardless of enabledLog.
		ST_Log.i("SafeStartMode");
		
		if(listener != null)
			listener.onStartGPS();
		
	}

	/**
	 * GPSの各プロバイダ処理を能動的に削除します
	 */
	public static void stop(){
		// Guarded because locationManager and INSTANCE are only assigned by a start-type call; stop
		// before any start just notifies the listener.
		if(INSTANCE != null){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
				locationManager.removeGpsStatusListener(INSTANCE);
			// safeStartMode is not reset here; only the next start or safeStart changes it.
			locationManager.removeUpdates(INSTANCE);
		}
		
		ST_Log.i("Stop GPS");
		
		if(listener != null)
			listener.onStopGPS();
		
	}
	
	/**
	 * Criteria#setPowerRequirementを呼び出します
	 * 
	 */
	public static void setPowerRequirement(int level){
		// Guarantees criteria exists; the level is read when start or safeStart next passes
		// criteria to LocationManager.
		initCriteria();
		criteria.setPowerRequirement(level);
	}
	
	@Override
	public void onLocationChanged(Location l) {
		// 位置情報を取得！
		
		if(ST_Log.isDebug() && enabledLog){
			ST_Log.i("-------------------------");
			ST_Log.i("Provider  : "+l.getProvider());
			ST_Log.i("Latitude  : "+l.getLatitude());
			ST_Log.i("Longitude : "+l.getLongitude());
			ST_Log.i("Altitude  : "+l.getAltitude());
			ST_Log.i("Speed     : "+l.getSpeed());
			ST_Log.i("Bearing   : "+l.getBearing());
			ST_Log.i("-------------------------");
		}
		
		if(listener != null){
			// The mode flag picks exactly one callback per fix.
			if(safeStartMode)
				listener.onSafeLocationCanged(l);
			else
				listener.onGPSLocationCanged(l);
		}
		
		// In safe mode, each fix re-registers updates through safeStart, which keeps safe mode.
		if(safeStartMode)
			safeStart(reloadTime);
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(enabledLog)
			ST_Log.i("Disabled GPS");
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(enabledLog)
			ST_Log.i("Enabled GPS");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		switch (status) {
		case LocationProvider.AVAILABLE:
			if(enabledLog)
				ST_Log.i("Status >> Available");
			break;

		case LocationProvider.OUT_OF_SERVICE:
			if(enabledLog)
				ST_Log.i("Status >> Out of Service");
			break;

		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			if(enabledLog)
				ST_Log.i("Status >> Temporarity Unavailable");
			break;

		default:
			break;
		}
		
		// Every status, including values the switch does not name, is forwarded after logging.
		if(listener != null)
			listener.onStatusChanged(provider, status, extras);
		
	}

	@Override
	public void onGpsStatusChanged(int event) {
		
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			if(enabledLog)
				ST_Log.i("GPS Even First Fix");
			break;
			
		case GpsStatus.GPS_EVENT_STARTED:
			if(enabledLog)
				ST_Log.i("GPS Even Started");
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			if(enabledLog)
				ST_Log.i("GPS Even Satellite Status");
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			if(enabledLog)
				ST_Log.i("GPS Even Stopped");
			break;
			
		default:
			break;
		}
		
		// Every event, including ones the switch does not name, is forwarded after logging.
		if(listener != null)
			listener.onGPSStatusChanged(event);
		
	}
	
	

}
