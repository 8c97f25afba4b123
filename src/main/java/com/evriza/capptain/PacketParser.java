package com.evriza.capptain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides common functionality necessary for all packet providers.
 */
public interface PacketParser {
	/**
	 * Parse incoming XML and construct the designated packet.
	 */
	public Iq parse(XmlPullParser aPullParser) throws IOException, XmlPullParserException;
}
