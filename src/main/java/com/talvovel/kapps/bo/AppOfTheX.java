/*
 * Immutable, serializable record describing one package entry: texts, image URIs, a date window
 * and a tracking URI. Every value is stored straight from the constructor with no checks, so null
 * arguments pass through unchanged.
 */
package com.talvovel.kapps.bo;

import java.io.Serializable;
import java.util.Date;

public final class AppOfTheX
    implements Serializable
{

  private static final long serialVersionUID = -5883903075533359656L;

  public final String id;

  public final String packageName;

  public final String introductionTitle;

  public final String introductionBody;

  public final String advertiser;

  public final String promotionalPictureUri;

  public final String iconUri;

  /**
   * start and end are kept as given; nothing here checks that start precedes end.
   */
  public final Date start;

  public final Date end;

  public final String clickedTrackingUri;

  public AppOfTheX(String id, String packageName, String introductionTitle, String introductionBody, String advertiser, String promotionalPictureUri, String iconUri, Date start, Date end,
      String clickedTrackingUri)
  {
    this.id = id;
    this.packageName = packageName;
    this.introductionTitle = introductionTitle;
    this.introductionBody = introductionBody;
    this.advertiser = advertiser;
    this.promotionalPictureUri = promotionalPictureUri;
    this.iconUri = iconUri;
    this.start = start;
    this.end = end;
    this.clickedTrackingUri = clickedTrackingUri;
  }

}
