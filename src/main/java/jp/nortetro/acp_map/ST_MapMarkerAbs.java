/*
 * Common contract for map items: place on a GoogleMap, remove, and match a clicked Marker.
 */
package jp.nortetro.acp_map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public abstract class ST_MapMarkerAbs {
	public abstract void removeFromMap();
	public abstract void addOnMap(GoogleMap map);
	public abstract boolean isSameMarker(Marker marker_);
}
