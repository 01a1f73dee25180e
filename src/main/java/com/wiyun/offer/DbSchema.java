/*
 * Creates the single table na with an autoincrement id and the columns ap, i and n. The statement
 * has no IF NOT EXISTS, so it can run only on a database that lacks the table.
 */
package com.wiyun.offer;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schema of NoticeDb: the packages it has noticed (ap), reported (i) and marked (n).
 */
class DbSchema {

    static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE na (_id INTEGER PRIMARY KEY autoincrement,ap TEXT,i INTEGER,n INTEGER)");
    }
}
