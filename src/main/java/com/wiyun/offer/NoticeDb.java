/*
 * Keeps per-package flags in a SQLite database on external storage, opening a fresh connection for
 * each query or update and closing it afterwards. openDatabase resolves the file path once and
 * creates the directory and schema on first use. It returns null when storage is unmounted or any
 * step fails, and every caller then does nothing or answers false. insertPackage adds a row with i
 * set to 1, isReported and isMarked read the i and n columns for a package, and markReported sets
 * n to 1.
 */
package com.wiyun.offer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

public class NoticeDb {

	/**
	 * Synchronized on the class, so path resolution, directory creation and schema creation run
	 * for one caller at a time. The returned connection is then used and closed by the caller
	 * outside that lock.
	 */
	static synchronized SQLiteDatabase openDatabase() {

		SQLiteDatabase db = null;
		
		try {
			if(dbFile == null) {
				if(ImageUtil.isExternalStorageMounted()) {
					dbFile = new File(Environment.getExternalStorageDirectory().getPath(), ".wiyun/winotice/winotice.db");
				}
			}

			if(dbFile == null) {
				return null;
			}

			if(!dbFile.getParentFile().exists()) {
				if(!dbFile.getParentFile().mkdirs()) {
					return null;
				}
			}

			// Existence is sampled before openOrCreateDatabase, which would create the file. This
			// is what separates a new database (version set to 1, schema created) from an existing
			// one.
			boolean exists = dbFile.exists();		

			db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			if(db == null)
				return null;
			db.setLockingEnabled(true);

			if (exists) {
				int oldVersion = db.getVersion();
				// For an existing file at version 0, the version is raised to 1 without creating
				// the schema; a version of 1 or higher is left as it is.
				boolean didMigrate = 1 > oldVersion;
				for (int i = oldVersion; i < 1; i++) {
					switch (i) {
					case 1:
						migrateTo1();
						break;
					}
				}
				if (didMigrate) {
					db.setVersion(1);
				}
			} else {
				db.setVersion(1);
				DbSchema.createSchema(db);
			}

		}
		catch (Exception e) {
			// On any failure the partly opened connection is closed and null is returned, so
			// callers get either an open, versioned database or null.
			try {
				if(db != null) {
					db.close();
				}
			}
			catch(Exception f) { 
			}
			db = null;
		}
		return db;
	}

	private static File dbFile; 

	private static void migrateTo1() {
	}

	static void insertPackage(String packageName) {
		SQLiteDatabase db = openDatabase();
		if(db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("ap", packageName);
			values.put("i", 1);
			db.insert("na", null, values);
		}
		catch(Exception e) {
		}
		finally {
            if(db != null) {
                try {
                    db.close();
                }
                catch(Exception e) {
                }
            }
		}
	}

	static boolean isReported(String packageName) {
		SQLiteDatabase db = openDatabase();
		if(db == null) {
			return false;
		}

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("ap").append("=?");

		Cursor cursor = null;
		try {
			// Only the first matching row counts; no row, or an exception from the query, reads as
			// false.
			cursor = db.query("na", new String[] {"i"},
					whereClause.toString(), new String[] {packageName}, null, null, null);
			if(!cursor.moveToFirst())
				return false;

			return cursor.getInt(0) == 1;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			try {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			catch(Exception f) {}
            try {
                if(db != null) {
                    db.close();
                }
            }
            catch(Exception e) {
            }
		}
	}

	static void markReported(String packageName) {
		SQLiteDatabase db = openDatabase();
		if(db == null) {
			return;
		}

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("ap").append("=?");
		try {
			ContentValues values = new ContentValues();
			values.put("n", 1);
			db.update("na", values, whereClause.toString(), new String[] {packageName});
		}
		catch(Exception e) {
		}
		finally {
            if(db != null) {
                try {
                    db.close();
                }
                catch(Exception e) {
                }
            }
		}
	}

	static boolean isMarked(String packageName) {
		SQLiteDatabase db = openDatabase();
		if(db == null) {
			return false;
		}

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("ap").append("=?");

		Cursor cursor = null;
		try {
			cursor = db.query("na", new String[] {"n"},
					whereClause.toString(), new String[] {packageName}, null, null, null);
			if(!cursor.moveToFirst())
				return false;

			return cursor.getInt(0) == 1;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			try {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			catch(Exception f) {}
            try {
                if(db != null) {
                    db.close();
                }
            }
            catch(Exception e) {
            }
		}
	}
}
