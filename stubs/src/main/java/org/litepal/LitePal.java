// Stand-in for the LitePal ORM library (org.litepal): reads assets/litepal.xml (dbname, version,
// mapping classes) the way the library is configured, and keeps the app context for Connector.
package org.litepal;

import android.content.Context;
import android.util.Xml;

import org.litepal.tablemanager.Connector;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LitePal {
	public static Context context;
	public static String dbName = "litepal";
	public static int version = 1;
	/** Model classes named by the mapping elements; each gets a table. */
	public static List<String> classes = new ArrayList<String>();

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
		classes = new ArrayList<String>();
		try {
			InputStream in = context.getAssets().open("litepal.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				if ("dbname".equals(parser.getName())) {
					dbName = parser.getAttributeValue(null, "value");
				} else if ("version".equals(parser.getName())) {
					version = Integer.parseInt(parser.getAttributeValue(null, "value"));
				} else if ("mapping".equals(parser.getName())) {
					classes.add(parser.getAttributeValue(null, "class"));
				}
			}
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException("litepal.xml: " + e, e);
		}
		Connector.reset();
	}
}
