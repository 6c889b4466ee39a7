package jp.nortetro.assault_cording_package;

import android.location.Location;
import android.os.Bundle;

/**
 * GPSで取得可能な情報を取得するリスナーです
 * 
 * 
 */
public interface ST_GPSListener {
	
	/**
	 * GPSが有効になったタイミングで呼び出されます
	 */
	public void onStartGPS();

	/**
	 * GPSの情報を取得する場合に呼び出されます
	 * 
	 * @param l 有効な位置情報
	 */
	public void onGPSLocationCanged(Location l);
	
	/**
	 * safeStartモードで位置情報を取得する場合に
	 * 呼び出されます
	 * 
	 * @param l　有効な位置情報
	 */
	public void onSafeLocationCanged(Location l);
	
	/**
	 * GPSのステータスが変更された場合に呼び出されます
	 * 
	 * 例:OUT OF SERVICE(サービス圏外)など
	 * 
	 * @param provider
	 * @param status
	 * @param extras
	 */
	public void onStatusChanged(String provider, int status, Bundle extras);
	
	/**
	 * GPSのイベントが変更された場合に呼び出されます
	 * 
	 * 例:GPS_EVENT_FIRST_FIX(GPS補足後) など
	 * 
	 * @param event
	 */
	public void onGPSStatusChanged(int event);
	
	/**
	 * GPSが無効になった場合に呼び出されます
	 */
	public void onStopGPS();
	
}
