/*
 * Stand-in for the Google Maps map: it draws nothing and keeps what it is given (markers, the
 * last camera move, the click listener) so a run can read them back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(com.google.android.gms.maps.model.LatLng point);
	}

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraUpdate mCamera;
	private OnMapClickListener mClickListener;

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mClickListener = listener;
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}

	public CameraUpdate getCamera() {
		return mCamera;
	}

	void click() {
		if (mClickListener != null && mCamera != null) {
			mClickListener.onMapClick(mCamera.target);
		}
	}
}
