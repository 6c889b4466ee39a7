/*
 * Supplies one fixed view as the info-window contents for every marker on a map. addOnMap installs
 * it as the map's adapter. getInfoWindow returning null keeps the default window frame, removal
 * does nothing, and it matches no marker.
 */
package jp.nortetro.acp_map;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class ST_MapMarkerCustom extends ST_MapMarkerAbs implements GoogleMap.InfoWindowAdapter {

	private View contents;
	public void setContent(View view){
		contents = view;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		return contents;
	}
	
	@Override
	public void addOnMap(GoogleMap map) {
		map.setInfoWindowAdapter(this);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}
	
	@Override
	public void removeFromMap() {
	}
	
	@Override
	public boolean isSameMarker(Marker marker_) {
		return false;
	}
}
