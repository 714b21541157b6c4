/*
 * Turns the response text into a pull parser with that text as its input, and passes the parser to
 * handleXml. If the factory or parser cannot be set up, handleXml gets null instead, so subclasses
 * must check for null.
 */
package com.elmetra.qws.callback2;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlResultListener implements HttpListener {
	public abstract void handleXml(XmlPullParser xml);

	@Override
	public final void onResult(String result) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xml = factory.newPullParser();
			xml.setInput(new StringReader(result));
			handleXml(xml);
		} catch (XmlPullParserException e) {
			handleXml(null);
		}
	}
}
