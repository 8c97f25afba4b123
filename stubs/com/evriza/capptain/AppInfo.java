// Stands in for the capptain SDK's com.evriza.capptain.AppInfo (the SDK is not available).
package com.evriza.capptain;

/**
 * An application's id and package name.
 */
public final class AppInfo
    implements PacketExtension
{

  public final String appId;

  public final String packageName;

  public AppInfo(String appId, String packageName)
  {
    this.appId = appId;
    this.packageName = packageName;
  }

}
