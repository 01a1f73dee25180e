/*
 * Keeps offers, pre-records and a daily download count in an SQLite file on external storage. Each
 * public method opens its own connection through openDatabase, runs its query or write, and closes
 * the connection in finally, so no connection outlives a call. Failures never reach callers: a
 * missing database or any exception gives false, null, 0, an empty list or no change. Offer rows
 * hold the current app credentials: saveOffer writes them, and getOwnedOffer and
 * getOfferCredentials read them back.
 */
package com.wiyun.offer.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.wiyun.offer.AppConfig;
import com.wiyun.offer.ImageUtil;
import com.wiyun.offer.model.OfferContract.DownloadLogTable;
import com.wiyun.offer.model.OfferContract.OfferTable;
import com.wiyun.offer.model.OfferContract.PreRecordTable;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class OfferDatabase {

    /**
     * Set only while external storage is mounted and never cleared, so it keeps the path from the
     * first successful check.
     */
    private static File dbFile;

    /**
     * Synchronized on the class, so two threads cannot both run the existence check and table
     * creation at once. Returns null if storage was never seen mounted, the directory cannot be
     * made or opening fails; after an exception the open handle is closed first.
     */
    static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;

        try {
            if (ImageUtil.isExternalStorageMounted()) {
                dbFile = new File(Environment.getExternalStorageDirectory().getPath(),
                        ".wiyun/wioffer/wioffer.db");
            }

            if (dbFile == null)
                return null;

            // mkdirs can fail without throwing, so its result decides whether to go on.
            if (!dbFile.getParentFile().exists() && !dbFile.getParentFile().mkdirs()) {
                return null;
            }

            // Checked before openOrCreateDatabase, because that call creates the file. A new file
            // gets the tables; an existing one gets only the version check.
            boolean exist = dbFile.exists();

            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (db == null)
                return null;

            db.setLockingEnabled(true);

            if (exist) {
                int oldVersion = db.getVersion();
                boolean upgraded = oldVersion < 1;
                for (; oldVersion < 1; oldVersion++) {
                    switch (oldVersion) {
                        case 1:
                            migrateV1();
                            break;
                    }
                }
                // An existing file with a version below 1 is stamped 1 without creating tables.
                if (upgraded) {
                    db.setVersion(1);
                }
            } else {
                // The version is set along with the tables, so later opens take the existing-file
                // path.
                db.setVersion(1);
                OfferTable.createTable(db);
                PreRecordTable.createTable(db);
                DownloadLogTable.createTable(db);
            }
        } catch (Exception e) {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception e1) {
            }
            db = null;
        }

        return db;
    }

    private static void migrateV1() {

    }

    /**
     * True when any offer row with this oid has status 5. The oid is bound as an argument, while 5
     * is written into the SQL text.
     */
    public static boolean isOfferCompleted(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return false;

        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=? AND ").append(
                "status").append("=").append(5);

        Cursor c = null;
        try {
            c = db.query("offer", OfferTable.columns, buf
                    .toString(), new String[] {oid}, null /* group by */, null /* having */,
                    null /* order clause */);

            return c.getCount() > 0;
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Inserts or updates by oid, choosing through hasOffer, which opens a second connection while
     * this one is open. Both paths also store the app key and secret key as returned by
     * ImageUtil.encrypt and fromUtf8, plus the user id, so a row holds the credentials of its last
     * save.
     */
    public static void saveOffer(Offer2 offer) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;

        try {
            ContentValues values = new ContentValues();
            if (hasOffer(offer.getId())) {
                StringBuilder buf = new StringBuilder();
                buf.append("oid").append("=?");

                offer.fillUpdateValues(values);
                values.put("ak", ImageUtil.fromUtf8(ImageUtil.encrypt(null, AppConfig.getAppKey(),
                        "offer")));
                values.put("sk", ImageUtil.fromUtf8(ImageUtil.encrypt(null, AppConfig.getSecretKey(),
                        "offer")));
                values.put("uid", AppConfig.getUserId());

                // Updates every row that has this oid.
                db.update("offer", values, buf.toString(), new String[] {offer.getId()});
            } else {
                offer.fillInsertValues(values);

                values.put("ak", ImageUtil.fromUtf8(ImageUtil.encrypt(null, AppConfig.getAppKey(),
                        "offer")));
                values.put("sk", ImageUtil.fromUtf8(ImageUtil.encrypt(null, AppConfig.getSecretKey(),
                        "offer")));
                values.put("uid", AppConfig.getUserId());

                db.insert("offer", null /* null column hack */, values);
            }
        } catch (Exception e) {
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any number of matching rows counts as present; a database that cannot be opened gives false,
     * the same as no row.
     */
    public static boolean hasOffer(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return false;

        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=?");

        Cursor c = null;
        try {
            c = db.query("offer", OfferTable.columns, buf.toString(), new String[] {oid},
                    null /* group by */, null /* having */, null /* order clause */);

            return c.getCount() > 0;
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns the first row whose pkg matches, or null. fromCursor reads the row before finally
     * closes the cursor.
     */
    public static Offer2 getOfferByPackage(String packageName) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return null;

        StringBuilder buf = new StringBuilder();
        buf.append("pkg").append("=?");

        Cursor c = null;
        try {
            c = db.query("offer", OfferTable.columns, buf.toString(), new String[] {packageName},
                    null /* group by */, null /* having */, null /* order clause */);

            if (!c.moveToFirst()) {

                return null;
            }

            return Offer2.fromCursor(c);
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Sets the status and marks the row pending; true only if some row with this oid changed.
     * updateOfferStatus below does the same but clears pending.
     */
    public static boolean updateOfferStatusPending(String oid, int status) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return false;

        try {
            StringBuilder buf = new StringBuilder();
            buf.append("oid").append("=?");

            ContentValues values = new ContentValues();
            values.put("status", status);
            // The Boolean is written into the INTEGER column pending.
            values.put("pending", true);

            int affectedRows = db.update("offer", values, buf.toString(), new String[] {oid});

            return affectedRows > 0;
        } catch (Exception e) {
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    public static boolean updateOfferStatus(String oid, int status) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return false;

        try {
            StringBuilder buf = new StringBuilder();
            buf.append("oid").append("=?");

            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("pending", false);

            int affectedRows = db.update("offer", values, buf.toString(), new String[] {oid});

            return affectedRows > 0;
        } catch (Exception e) {
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * whereClause is raw SQL with no bound arguments, and null selects every row. Offers are
     * appended to output, which is not cleared first. Rows that fromCursor turns into null are
     * skipped, and an exception midway leaves the offers already added.
     */
    public static void loadOffers(List<Offer2> output, String whereClause) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;

        Cursor c = null;
        try {
            c = db.query("offer", OfferTable.columns, whereClause,
                    null /* selection args */, null /* group by */, null /* having */,
                    null /* order clause */);

            if (!c.moveToFirst()) {
                return;
            }

            for (; !c.isAfterLast(); c.moveToNext()) {
                Offer2 offer = Offer2.fromCursor(c);
                if (offer != null) {
                    output.add(offer);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True when at least one pr row has this oid.
     */
    public static boolean hasPreRecord(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return false;

        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=?");

        Cursor c = null;
        try {
            c = db.query("pr", PreRecordTable.columns, buf.toString(), new String[] {oid},
                    null /* group by */, null /* having */, null /* order clause */);

            return c.getCount() > 0;
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Inserts only when hasPreRecord finds no row; this check alone keeps oids unique, since the
     * table has no unique constraint.
     */
    public static void savePreRecord(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;

        try {
            if (!OfferDatabase.hasPreRecord(oid)) {
                ContentValues values = new ContentValues();
                values.put("oid", oid);

                db.insert("pr", null /* null column hack */, values);
            }
        } catch (Exception e) {
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes every pr row with this oid; if there is none, nothing changes.
     */
    public static void deletePreRecord(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;

        try {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("oid").append("=?");

            db.delete("pr", whereClause.toString(), new String[] {oid});
        } catch (Exception e) {
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Matches oid together with ak, where ak is the current app key encoded exactly as saveOffer
     * writes it. A row saved under a different app key is not returned, and the two encodings must
     * stay identical for any row to match.
     */
    public static Offer2 getOwnedOffer(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return null;

        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=? AND ").append(
                "ak").append("=?");

        Cursor c = null;
        try {
            c = db.query("offer", OfferTable.columns, buf.toString(),
                    new String[] {oid, ImageUtil.fromUtf8(ImageUtil.encrypt(null, AppConfig.getAppKey(), "offer"))},
                    null /* group by */, null /* having */, null /* order clause */);

            if (!c.moveToFirst()) {
                return null;
            }

            return Offer2.fromCursor(c);
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Never returns null: a failure gives an empty or partial list.
     */
    public static List<String> listPreRecords() {
        List<String> oids = new ArrayList<String>();

        SQLiteDatabase db = openDatabase();
        if (db == null)
            return oids;

        Cursor c = null;
        try {
            c = db.query("pr", new String[] {"oid"}, null /* where value */, null,
                    null /* group by */, null /* having */, null /* order clause */);

            if (!c.moveToFirst()) {
                return oids;
            }

            for (; !c.isAfterLast(); c.moveToNext()) {
                oids.add(c.getString(0));
            }
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return oids;
    }

    /**
     * Returns ak, sk and uid in that order, in their stored form, or null if the oid has no row or
     * the read fails.
     */
    public static String[] getOfferCredentials(String oid) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return null;

        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=?");

        Cursor c = null;
        try {
            c = db.query("offer", new String[] {"ak", "sk", "uid"},
                    buf.toString(), new String[] {oid}, null /* group by */,
                    null /* having */, null /* order clause */);

            if (!c.moveToFirst()) {
                return null;
            }

            String[] credential = new String[3];
            credential[0] = c.getString(0);
            credential[1] = c.getString(1);
            credential[2] = c.getString(2);

            return credential;
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Count for today's day of the year (1 to 366), or 0 when no row matches or the read fails.
     */
    public static int getDownloadCountToday() {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return 0;

        int day = GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_YEAR);

        StringBuilder buf = new StringBuilder();
        // The day is an int, so it goes into the SQL text directly rather than as an argument.
        buf.append("d").append("=").append(day);

        Cursor c = null;
        try {
            c = db.query("dl", new String[] {"c"}, buf.toString(), null,
                    null /* group by */, null /* having */, null /* order clause */);

            if (!c.moveToFirst()) {
                return 0;
            }

            return c.getInt(0);
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }

            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return 0;
    }

    /**
     * Reads today's count, closes that cursor, then writes count + 1 on the same connection. For
     * example, a row d=45, c=2 becomes c=3; with no row for day 45, the table is emptied and d=45,
     * c=1 is inserted.
     */
    public static void incrementDailyCount() {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;

        int day = GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_YEAR);

        StringBuilder buf = new StringBuilder();
        buf.append("d").append("=").append(day);

        Cursor c = null;
        int count = 0;
        boolean hasRecord = false;
        try {
            c = db.query("dl", new String[] {"c"}, buf.toString(), null,
                    null /* group by */, null /* having */, null /* order clause */);

            // A failed read leaves hasRecord false and count 0, which leads to the
            // delete-and-insert path.
            if (c.moveToFirst()) {
                hasRecord = true;
                count = c.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                    c = null;
                }
            } catch (Exception e) {
            }
        }

        try {
            ContentValues values = new ContentValues();
            values.put("d", day);
            values.put("c", count + 1);

            if (hasRecord) {
                db.update("dl", values, buf.toString(), null);
            } else {
                // only today's row is kept
                db.delete("dl", null, null);
                db.insert("dl", null /* null column hack */, values);
            }
        } catch (Exception e) {
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }
}
