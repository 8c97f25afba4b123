/*
 * Builds an AppInfo packet extension from the appid and packageName attributes of the current XML
 * element, read without a namespace.
 */
package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser for {@link AppInfo} (IQ extension).
 */
public final class AppInfoParser implements ExtensionParser {
    @Override
    public PacketExtension parse(XmlPullParser aParser) {
        return new AppInfo(aParser.getAttributeValue(null, "appid"), aParser.getAttributeValue(null, "packageName"));
    }
}
