/*
 * Holds the two lists behind a timeline, applications and reviews, kept by reference; like
 * ApplicationRatingsAndReviews, it does not implement Serializable.
 */
package com.talvovel.kapps.bo;

import java.util.List;

public final class Timeline
{

  public final List<TimelineApplication> timelineApplications;

  public final List<ApplicationReview> applicationReviews;

  public Timeline(List<TimelineApplication> timelineApplications, List<ApplicationReview> applicationReviews)
  {
    this.timelineApplications = timelineApplications;
    this.applicationReviews = applicationReviews;
  }

}
