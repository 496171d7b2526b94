/*
 * Opens mogo_offer.db under the app's data directory and returns one static handle shared by every
 * DAO. getConnection creates all tables when it opens the handle. On every call it then compares
 * the stored version row with DataLoader.ver, runs the upgrade steps when the stored value is
 * lower, and writes the current version back. containField supports the upgrade by searching a
 * table's CREATE text.
 */
package net.bradavo.show.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import net.bradavo.show.DataLoader;

/**
 * The database handle is static and shared by all instances. Calling closeConnection on any
 * instance closes it for all of them.
 */
public class DBHelper {
	private String dbPath;
	private Context context;
	/**
	 * Stays empty until a constructor runs.
	 */
	public static String DATABASE_NAME = "";

	public DBHelper(Context context) {
		this.context = context;
		// The path is built from the package name. The directory itself is created in
		// getConnection, because openDatabase needs it to exist.
		dbPath = "/data/data/" + context.getApplicationContext().getPackageName() + "/databases/";
		DATABASE_NAME = "mogo_offer.db";
	}
	
	private static SQLiteDatabase db;
	/**
	 * Tables are opened and created only when the shared handle is null or closed. Every call,
	 * even on an open handle, rereads the version row and then rewrites it.
	 */
	public SQLiteDatabase getConnection() {
		final File dbPathFile = new File(dbPath);
		if (!dbPathFile.exists()) {
			dbPathFile.mkdirs();
		}
		StringBuilder sql = new StringBuilder();
		// The pk_name column is declared without a type. server_id appears here for new files and
		// is added by ALTER TABLE in older ones.
		String table_app_record_info = "_id integer PRIMARY KEY AUTOINCREMENT, app_id char,app_name char,pk_name, "
			 											+ " icon char, url char,des char, score integer, nwid integer, asize integer, action integer, "
			 											+ "actdes char, hash char, curact integer, server_id integer";
		// Only the first call, or the first after closeConnection, reopens the file and runs the
		// CREATE statements. "if not exists" leaves tables in an existing file untouched.
		if (db == null || !db.isOpen()) {
			// 如果数据库文件不存在则通过创建SQLiteDatabase对象创建数据库文件(要求存放的路径已经存在)
			db = SQLiteDatabase.openDatabase(dbPath + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// config holds the single version row at _id 1, which is read and rewritten below.
			db.execSQL("create table if not exists config(_id integer PRIMARY KEY AUTOINCREMENT, key char, value char)");
			db.execSQL("create table if not exists download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer, max_size integer, url char)");
			db.execSQL("create table if not exists app_record_info(" +table_app_record_info+ ")");
			db.execSQL("create table if not exists score_record_info(_id integer PRIMARY KEY AUTOINCREMENT, pk_name char, nwid integer, score integer)");
			
			db.execSQL("create table if not exists app_trace(_id integer PRIMARY KEY AUTOINCREMENT, aid char, uuid char, nwid integer, adid char, adpk char, type integer, date char)");
			db.execSQL("create table if not exists app_submit_fail_url(_id integer PRIMARY KEY AUTOINCREMENT, url char, data char)");
			
			// Turns off SQLiteDatabase's internal locking. Callers must then not use the handle
			// from several threads at once.
			db.setLockingEnabled(false);
		}
		// 100 is used when no version row exists yet. A fresh file is therefore upgraded only if
		// DataLoader.ver is above 100.
		int ver = 100;
		sql.setLength(0);
		sql.append("SELECT value FROM config WHERE _id = 1 ");
		
		Cursor cursor = null;
		try {
			// 先查出版本号进行比较
			cursor = db.rawQuery(sql.toString(), null);
			if (null != cursor && cursor.moveToFirst()) {
				// The version is read with getInt, so a stored value such as 100 is compared as a
				// number.
				ver = cursor.getInt(0);
			}
			
			// Upgrade step for older files. It adds server_id to app_record_info when that table's
			// CREATE text lacks it.
			if (ver < DataLoader.ver) {
				db.execSQL("create table if not exists app_trace(_id integer PRIMARY KEY AUTOINCREMENT, aid char, uuid char, nwid integer, adid char, adpk char, type integer, date char)");
				db.execSQL("create table if not exists app_submit_fail_url(_id integer PRIMARY KEY AUTOINCREMENT, url char, data char)");
				if(!containField("app_record_info", "server_id")) {
					// The column is added without a type, which SQLite accepts.
					db.execSQL("ALTER TABLE app_record_info ADD server_id ");
				}
			}
		} catch (Exception e) {
			// Errors in the read or the upgrade are printed and swallowed. The version row below
			// is still rewritten.
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		
		// This runs after the check, so the next call sees the current version and skips the
		// upgrade.
		sql.setLength(0);
		sql.append("DELETE FROM config WHERE _id = ? ");
		// Delete then insert leaves exactly one row: _id 1, key "version", value DataLoader.ver
		// (for example 101).
		db.execSQL(sql.toString(),
				new Object[] { 1 });
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO config (_id, key, value) values(1, 'version', ?)");
		db.execSQL(sql.toString(), new Object[] { DataLoader.ver });
		
		return db;
	}

	/**
	 * Closes the handle shared by every DBHelper and clears it, so the next getConnection reopens
	 * the file and runs table creation again.
	 */
	public void closeConnection() {

		if (null != db && db.isOpen()) {

			db.close();

			db = null;
		}

	}
	
	/**
	 * 判断指定表的指定字段是否存在
	 */
	private boolean containField(String table, String name) {
		boolean isContain = false;
		Cursor cursor = null;
		try {
			// SQLite's sqlite_master keeps each table's CREATE text, and ALTER TABLE ADD updates
			// that text too.
			String sql = "select sql from sqlite_master where tbl_name=? and type='table' ";
			cursor = db.rawQuery(sql, new String[] { table });
			if (null != cursor && cursor.moveToFirst()) {
				String str = cursor.getString(0);
				if (null != str && null != name) {
					// The test is a case-insensitive substring search over the whole CREATE text.
					isContain = str.toLowerCase().contains(name.toLowerCase());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		// False when the table is missing, its text is null, or the query fails.
		return isContain;
	}
}
