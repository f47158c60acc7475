/*
 * Stand-in for the Google Maps marker icon: only the hue of a default marker.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
