// Stands in for the capptain SDK's com.evriza.capptain.XmppError (the SDK is not available).
package com.evriza.capptain;

/**
 * An XMPP error condition.
 */
public final class XmppError
{

  private final String condition;

  public XmppError(String condition)
  {
    this.condition = condition;
  }

  public String getCondition()
  {
    return condition;
  }

}
