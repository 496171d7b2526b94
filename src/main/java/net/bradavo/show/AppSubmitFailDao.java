/*
 * Stores payloads whose submission to a URL failed, one row per URL, so they can be listed later
 * and removed once handled. record skips a URL that is already present, remove deletes one URL,
 * and removeAll clears the table. Errors are printed and ignored.
 */
package net.bradavo.show;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.bradavo.show.util.DBHelper;

/**
 * 提交失败地址
 */
public class AppSubmitFailDao {
	
	Context context;
	DBHelper helper;
	
	public AppSubmitFailDao(Context context) {
		this.context = context;
		helper = new DBHelper(context);
	}
	
	/**
	 * Adds the URL with its data only when no row already has that URL, so a duplicate keeps the
	 * first data. If the count query fails, the insert is still tried.
	 */
	public void record(String url, String data) {
		
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("SELECT count(_id) FROM app_submit_fail_url  ");
		sql.append("WHERE url = ? ");
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { url });
			if(cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count != 0) {
					return;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		sql.setLength(0);
		sql.append("INSERT INTO app_submit_fail_url (url, data) ");
		sql.append("VALUES (?, ?)");
		
		Object[] obj = new Object[] {url, data};
		try {
			db.execSQL(sql.toString(), obj);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void remove(String url) {
		
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		// Deletes every row for the URL; an unknown URL changes nothing.
		sql.append("DELETE FROM app_submit_fail_url WHERE url = ? ");
		
		try {
			db.execSQL(sql.toString(), new Object[] { url });
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void removeAll() {
		
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("DELETE FROM app_submit_fail_url");
		
		try {
			db.execSQL(sql.toString());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns only the URLs, not their data. An empty table or a failed query gives an empty list.
	 */
	public ArrayList<String> getURLs() {
		
		ArrayList<String> urlList = new ArrayList<String>();
		
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("SELECT url ");
		sql.append("FROM app_submit_fail_url ");
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					String url = cursor.getString(0);
					urlList.add(url);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return urlList;
	}
}
