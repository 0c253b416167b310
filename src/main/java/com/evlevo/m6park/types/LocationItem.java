/*
 * Holds a place as country, city and optional coordinates, can log itself, and flattens a place
 * into a single string.
 */
package com.evlevo.m6park.types;

import com.evlevo.m6park.COM;

import java.io.Serializable;

public class LocationItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public String city;
	public String country;
	public LatLng latlng;
	
	public void dump(){
		COM.LOGE("", "LocationItem city:" + city + " country:" + country);
		if(latlng != null)
			COM.LOGE("", "LocationItem lat:" + latlng.latitude + " lng:" + latlng.longitude);
	}
	
	/**
	 * Returns an empty string for null. Otherwise it appends the country, then a space and the
	 * city, then |longitude|latitude, skipping null parts. For example, country A and city B at
	 * latitude 1.5, longitude 2.5 gives A B|2.5|1.5.
	 */
	public static String LocationToString(LocationItem addr){
		String location = new String();
		if(addr == null)
			location = "";
			else{
				if(addr.country != null)
					location += addr.country;
					
				if(addr.city != null)
					location += (" " + addr.city);
					
				if(addr.latlng != null)
					location += ("|" + addr.latlng.longitude + "|" + addr.latlng.latitude);
			}
		return location;
	}
	
}
