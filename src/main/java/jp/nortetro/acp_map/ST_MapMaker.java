/*
 * Builds one map marker and keeps editing it after it is placed. Before addOnMap, every setter
 * writes into the MarkerOptions. Afterwards, position and rotation calls go straight to the live
 * Marker, while title, snippet and icon still only change the options. removeFromMap clears the
 * marker reference, so later setters write to the options again, which never received the live
 * changes.
 */
package jp.nortetro.acp_map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ST_MapMaker extends ST_MapMarkerAbs  {

	private MarkerOptions opts = new MarkerOptions();
	private Marker marker;
	
	public ST_MapMaker setTitle(String title){
		opts.title(title);
		return this;
	}
	public ST_MapMaker setSnippet(String snippet){
		opts.snippet(snippet);
		return this;
	}
	public ST_MapMaker setIcon(BitmapDescriptor icon){
		opts.icon(icon);
		return this;
	}
	public ST_MapMaker setIcon(BitmapDescriptor icon, float x, float y){
		opts.icon(icon);
		opts.anchor(x, y);
		return this;
	}
	public ST_MapMaker setRotation(float rotation){
		if(marker==null){
			opts.rotation(rotation);
		}else{
			marker.setRotation(rotation);
		}
		return this;
	}
	public ST_MapMaker addRotation(float rotation){
		if(marker==null){
			// Adds to the stored rotation: options at 30 plus addRotation(15) gives 45.
			opts.rotation(opts.getRotation()+rotation);
		}else{
			marker.setRotation(marker.getRotation()+rotation);
		}
		return this;
	}
	public ST_MapMaker setPosition(LatLng position){
		if(marker==null){
			opts.position(position);
		}else{
			marker.setPosition(position);
		}
		return this;
	}
	public ST_MapMaker setPosition(double lat, double lon){
		if(marker==null){
			opts.position(new LatLng(lat, lon));
		}else{
			marker.setPosition(new LatLng(lat, lon));
		}
		return this;
	}
	/**
	 * Before placement, the offset is added per component, so (35.0, 139.0) plus (0.1, -0.2) gives
	 * (35.1, 138.8); if either position is null, the argument simply replaces the stored one.
	 * After placement, the argument must not be null.
	 */
	public ST_MapMaker addPosition(LatLng position){
		if(marker==null){
			LatLng old = opts.getPosition();
			if(old!=null && position!=null){
				opts.position(new LatLng(old.latitude+position.latitude, old.longitude+position.longitude));
			}else{
				opts.position(position);
			}
		}else{
			LatLng old = marker.getPosition();
			marker.setPosition(new LatLng(old.latitude+position.latitude, old.longitude+position.longitude));
		}
		return this;
	}
	public ST_MapMaker addPosition(double lat, double lon){
		if(marker==null){
			LatLng old = opts.getPosition();
			// With no stored position yet, the offsets become the absolute coordinates.
			if(old!=null){
				opts.position(new LatLng(old.latitude+lat, old.longitude+lon));
			}else{
				opts.position(new LatLng(lat, lon));
			}
		}else{
			LatLng old = marker.getPosition();
			marker.setPosition(new LatLng(old.latitude+lat, old.longitude+lon));
		}
		return this;
	}
	
	/**
	 * 地図に追加したマーカーを取得する
	 */
	public Marker getMarker(){
		return marker;
	}
	
	@Override
	public void removeFromMap() {
		if(marker!=null){
			marker.remove();
		}
		marker = null;
	}
	
	@Override
	public void addOnMap(GoogleMap map) {
		// Each call places a new marker from the current options and overwrites the reference;
		// call removeFromMap first to replace a placed marker.
		marker = map.addMarker(opts);
	}
	
	@Override
	public boolean isSameMarker(Marker marker_) {
		// False until the marker is placed, and again after removeFromMap.
		return marker!=null && marker.equals(marker_);
	}
}
