/*
 * Serializable pair of latitude and longitude, both set together by the constructor.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class LatLng implements Serializable {
	private static final long serialVersionUID = 1L;
	public double latitude;
	public double longitude;
	
	public LatLng (double lat,double lng){
		this.latitude = lat;
		this.longitude = lng;
	}
}
