/*
 * Pairs the contact ratings and the reviews for an application; both lists are kept by reference,
 * and the class does not implement Serializable.
 */
package com.talvovel.kapps.bo;

import java.util.List;

public final class ApplicationRatingsAndReviews
{

  public final List<ContactRating> contactRatings;

  public final List<ApplicationReview> applicationReviews;

  public ApplicationRatingsAndReviews(List<ContactRating> applicationRatings, List<ApplicationReview> applicationReviews)
  {
    contactRatings = applicationRatings;
    this.applicationReviews = applicationReviews;
  }

}
