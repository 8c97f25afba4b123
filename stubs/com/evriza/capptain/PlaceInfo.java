// Stands in for the capptain SDK's com.evriza.capptain.PlaceInfo (the SDK is not available).
package com.evriza.capptain;

/**
 * Where a device is: country, administrative area and locality.
 */
public class PlaceInfo
{

  String countryName;

  String adminArea;

  String locality;

  public void setCountryName(String countryName)
  {
    this.countryName = countryName;
  }

  public void setAdminArea(String adminArea)
  {
    this.adminArea = adminArea;
  }

  public void setLocality(String locality)
  {
    this.locality = locality;
  }

}
