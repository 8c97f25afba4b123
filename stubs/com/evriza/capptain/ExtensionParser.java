// Stands in for the capptain SDK's com.evriza.capptain.ExtensionParser (the SDK is not available).
package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an extension element at the parser's current tag.
 */
public interface ExtensionParser
{

  PacketExtension parse(XmlPullParser parser);

}
