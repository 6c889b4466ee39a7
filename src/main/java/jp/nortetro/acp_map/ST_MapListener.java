/*
 * Callback contract mirroring the map's click, long-click, camera, marker click, info-window,
 * marker-drag, load-finished and location-change events, each renamed with an St prefix; only the
 * marker click returns a boolean.
 */
package jp.nortetro.acp_map;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public interface ST_MapListener {
	public void onStMapClick(LatLng point);

	public void onStMapLongClick(LatLng point);

	public void onStCameraChange(CameraPosition position);

	public boolean onStMarkerClick(Marker marker);

	public void onStInfoWindowClick(Marker marker);

	public void onStMarkerDragStart(Marker marker);

	public void onStMarkerDrag(Marker marker);

	public void onStMarkerDragEnd(Marker marker);

	public void onStMapLoaded();

	public void onStMapLocationChanged(Location location);
}
