// Stands in for the capptain SDK's com.evriza.capptain.XmppDiscoInfo (the SDK is not available).
package com.evriza.capptain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of the XMPP discovery, whose JSON errors are {@link ResponseParseException}s.
 */
public class XmppDiscoInfo
{

  private final JSONObject json;

  public XmppDiscoInfo()
  {
    json = new JSONObject();
  }

  public XmppDiscoInfo(String json)
      throws ResponseParseException
  {
    try
    {
      this.json = new JSONObject(json);
    }
    catch (JSONException exception)
    {
      throw new ResponseParseException(exception);
    }
  }

  public void put(String name, String value)
      throws ResponseParseException
  {
    try
    {
      json.put(name, value);
    }
    catch (JSONException exception)
    {
      throw new ResponseParseException(exception);
    }
  }

  public String getString(String name)
      throws ResponseParseException
  {
    try
    {
      return json.getString(name);
    }
    catch (JSONException exception)
    {
      throw new ResponseParseException(exception);
    }
  }

  @Override
  public String toString()
  {
    return json.toString();
  }

}
