/*
 * Serializable base holding an account's counters: applications, shared applications, level and
 * score; Contact orders contacts by the score kept here.
 */
package com.talvovel.kapps.bo;

import java.io.Serializable;

public class AccountStats
    implements Serializable
{

  private static final long serialVersionUID = 3482291025031159038L;

  public final int applicationsCount;

  public final int sharedApplicationsCount;

  public final int level;

  public final int score;

  public AccountStats(int applicationsCount, int sharedApplicationsCount, int level, int score)
  {
    this.applicationsCount = applicationsCount;
    this.sharedApplicationsCount = sharedApplicationsCount;
    this.level = level;
    this.score = score;
  }

}
