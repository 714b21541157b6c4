// Replacement for LitePal 1.x's entry point: holds the application context and opens the one SQLite
// database, named in assets/litepal.xml (<dbname>, <version>; "litepal.db" without the file); tables
// are created or widened on first use by org.litepal.crud.DataSupport; not the original library.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class LitePal {
    private static Context context;
    private static Context openedWith;
    private static SQLiteDatabase database;

    private LitePal() {
    }

    /** Optional: the running Application is used; this context only when that cannot be found. */
    public static synchronized void initialize(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    /** The database of the running application (reopened when the application changed, as in tests). */
    public static synchronized SQLiteDatabase getDatabase() {
        Context current = currentApplication();
        Context ctx = current != null ? current : context;
        if (database != null && database.isOpen() && ctx == openedWith) {
            return database;
        }
        if (ctx == null) {
            throw new IllegalStateException("LitePal has no context: call LitePal.initialize(context)");
        }
        String name = "litepal.db";
        int version = 1;
        InputStream in = null;
        try {
            in = ctx.getAssets().open("litepal.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String value = parser.getAttributeValue(null, "value");
                if ("dbname".equalsIgnoreCase(parser.getName()) && value != null && !value.trim().isEmpty()) {
                    name = value.trim();
                } else if ("version".equalsIgnoreCase(parser.getName()) && value != null) {
                    version = Integer.parseInt(value.trim());
                }
            }
        } catch (Exception e) {
            // No readable litepal.xml: default name and version.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (!name.endsWith(".db")) {
            name = name + ".db";
        }
        database = ctx.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        openedWith = ctx;
        if (database.getVersion() < version) {
            database.setVersion(version);
        }
        return database;
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
