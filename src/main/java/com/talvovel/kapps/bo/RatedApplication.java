/*
 * Minimal view of a rated application: a numeric rating and who gave it.
 */
package com.talvovel.kapps.bo;

public interface RatedApplication
{

  public float getRating();

  public String getWho();

}
