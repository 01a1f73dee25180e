/*
 * Names three SQLite tables (offer, pr and dl), their column lists and their CREATE TABLE
 * statements. Also converts offer type and action strings to and from integer codes.
 */
package com.wiyun.offer.model;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class OfferContract {

    public interface OfferColumns extends BaseColumns {}

    public static final class OfferTable implements OfferColumns {
        /**
         * Listed in the same order as the CREATE TABLE statement; _ID comes from BaseColumns.
         */
        public static final String[] columns = new String[] {_ID, "oid", "ak", "sk", "uid", "name", "url", "pkg",
                "bonus", "type", "obj", "status", "pending"};

        /**
         * OfferDatabase calls this only when the database file is new.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE offer (_id INTEGER PRIMARY KEY autoincrement,oid TEXT,ak TEXT,sk TEXT,uid TEXT,"
                    + "name TEXT,url TEXT,pkg TEXT,bonus NUMBER,type INTEGER,obj INTEGER,status INTEGER,"
                    + "pending INTEGER)");
        }

        /**
         * Case-insensitive; null or unknown text gives -1, which formatType turns into an empty
         * string.
         */
        public static int parseType(String type) {
            if ("app".equalsIgnoreCase(type)) {
                return 0;
            } else if ("web".equalsIgnoreCase(type)) {
                return 1;
            }

            return -1;
        }

        public static String formatType(int type) {
            switch (type) {
                case 0:
                    return "app";
                case 1:
                    return "web";
            }
            return "";
        }

        /**
         * Codes 0 to 3, with -1 for unknown text; formatAction maps them back.
         */
        public static int parseAction(String action) {
            if ("download".equalsIgnoreCase(action)) {
                return 0;
            } else if ("install".equalsIgnoreCase(action)) {
                return 1;
            } else if ("launch".equalsIgnoreCase(action)) {
                return 2;
            } else if ("register".equalsIgnoreCase(action)) {
                return 3;
            }

            return -1;
        }

        public static String formatAction(int action) {
            switch (action) {
                case 0:
                    return "download";
                case 1:
                    return "install";
                case 2:
                    return "launch";
                case 3:
                    return "register";
            }
            return "";
        }

        /**
         * A separate numbering, one higher than parseAction, with 0 for unknown. "install" gives 2
         * here but 1 from parseAction, so the two sets of codes must not be mixed.
         */
        public static int parseActionCode(String action) {
            if ("download".equalsIgnoreCase(action)) {
                return 1;
            } else if ("install".equalsIgnoreCase(action)) {
                return 2;
            } else if ("launch".equalsIgnoreCase(action)) {
                return 3;
            } else if ("register".equalsIgnoreCase(action)) {
                return 4;
            } else {
                return 0;
            }
        }
    }

    public interface PreRecordColumns extends BaseColumns {}

    /**
     * Holds only oid; OfferDatabase checks for an existing row before it inserts, so each oid
     * appears once.
     */
    public static final class PreRecordTable implements PreRecordColumns {
        public static final String[] columns = new String[] {_ID, "oid"};

        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE pr (_id INTEGER PRIMARY KEY autoincrement,oid TEXT)");
        }
    }

    public interface DownloadLogColumns extends BaseColumns {}

    /**
     * d is a day of the year and c is a count; OfferDatabase keeps at most one row here.
     */
    public static final class DownloadLogTable implements DownloadLogColumns {
        public static final String[] columns = new String[] {_ID, "d", "c"};

        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE dl (_id INTEGER PRIMARY KEY autoincrement,d INTEGER,c INTEGER)");
        }
    }
}
