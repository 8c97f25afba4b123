/*
 * Runs reverse geocoding of a location with an English locale on the AsyncTask background thread
 * and yields the country, administrative area and locality as a PlaceInfo.
 */
package com.evriza.capptain.android.service;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.evriza.capptain.PlaceInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<Location, Void, PlaceInfo> {

	@Override
	protected PlaceInfo doInBackground(Location... params) {
		return reverseGeocode(params);
	}

	private static PlaceInfo reverseGeocode(Location... locations) {
		PlaceInfo addressInfo = null;
		// Null is returned only when no location or a null location is given; otherwise a
		// PlaceInfo is returned, with its fields left unset when the geocoder finds no address or
		// throws IOException.
		if (locations.length == 0) {
			return null;
		} else {
			// Only the first location is used; any further ones passed to execute are ignored.
			Location location = locations[0];
			if (location == null) {
				return null;
			} else {
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				addressInfo = new PlaceInfo();
				Geocoder geocoder = new Geocoder(AppContext.getContext(), Locale.ENGLISH);
				try {
					Iterator<Address> iterator = geocoder.getFromLocation(lat, lon, 1).iterator();
					if (iterator.hasNext()) {
						Address address = iterator.next();
						addressInfo.setCountryName(address.getCountryName());
						addressInfo.setAdminArea(address.getAdminArea());
						addressInfo.setLocality(address.getLocality());
					}
				} catch (IOException ioException) {
				}
			}
		}
		return addressInfo;
	}

}
