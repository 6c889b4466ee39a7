package jp.nortetro.acp_map;

import android.location.Location;
import android.os.Bundle;

/**
 * <p>ST_MapView用GPS取得結果を通知するコールバックインターフェイス</p>
 */
public interface ST_MapLocationListener {
	/**
	 * GPS取得結果の通知<br>
	 * LocationListenerのonLocationChangedと同様
	 * @param location
	 */
	public void onStLocationChanged(Location location);
	
	/**
	 * プロバイダ有効化通知<br>
	 * LocationListenerのonProviderEnabledと同様
	 * @param provider
	 */
	public void onStProviderEnabled(String provider);
	
	/**
	 * プロバイダ無効化通知<br>
	 * LocationListenerのonProviderDisabledと同様
	 * @param provider
	 */
	public void onStProviderDisabled(String provider);
	
	/**
	 * 状態変化通知<br>
	 * LocationListenerのonStatusChangedと同様
	 * @param provider
	 */
	public void onStStatusChanged(String provider, int status, Bundle extras);
}
