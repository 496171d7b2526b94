/*
 * Logs app events into a local app_trace table and reads them back as Traces objects. traceApp
 * builds each row from the app, a global uuid, a key constant from MainLoadCavasManager and the
 * current time. getTraces returns every stored row, and removeAll empties the table.
 */
package net.bradavo.show;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.obj.Traces;
import net.bradavo.show.util.DBHelper;

public class AppTraceDao {
	
	Context context;
	DBHelper helper;
	
	public AppTraceDao(Context context) {
		this.context = context;
		helper = new DBHelper(context);
	}
	
	/**
	 * Appends one event row. The action is stored in the type column and the app's server-side
	 * package name in adpk.
	 */
	public void traceApp(Apps app, int action) {
		
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("INSERT INTO app_trace (aid, uuid, nwid, adid, adpk, type, date) ");
		sql.append("VALUES (?, ?, ?, ?, ?, ?, ?)");
		
		int nwid = 0;
		// The network id depends on the app's serverID. 0 keeps the app's own nwid, 1 takes
		// DataLoaderForYijifen.nwid, 2 and 3 use fixed values, and any other serverID leaves it at
		// 0.
		switch (app.serverID) {
		case 0:
			nwid = app.nwid;
			break;
		case 1:
			nwid = DataLoaderForYijifen.nwid;
			break;
		case 2:
			nwid = 2;
			break;
		case 3:
			nwid = 14;
			break;
		default:
			break;
		}

		// The time is stored as local-time text in the yyyy/MM/dd HH:mm:ss pattern, not as a
		// number.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String date = sdf.format(new Date());
		
		// Values must follow the column order of the INSERT above.
		Object[] bindArgs =new Object[] { MainLoadCavasManager.ADMOGO_KEY, DataLoader.uuid, nwid, app.id, app.pkNameServer, action, date };
		try {
			db.execSQL(sql.toString(), bindArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void removeAll() {
		
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("DELETE FROM app_trace");
		
		try {
			
			db.execSQL(sql.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads columns by name, so the SELECT list must keep them. If an error occurs partway, the
	 * list keeps the rows read before it.
	 */
	public ArrayList<Traces> getTraces() {
		
		ArrayList<Traces> traceList = new ArrayList<Traces>();
		SQLiteDatabase db = helper.getConnection();
		
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("SELECT aid, uuid, nwid, adid, adpk, type, date ");
		sql.append("FROM app_trace ");
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					Traces trace = new Traces();
					trace.aid = cursor.getString(cursor.getColumnIndex("aid"));
					trace.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
					trace.nwid = cursor.getInt(cursor.getColumnIndex("nwid"));
					trace.adid = cursor.getString(cursor.getColumnIndex("adid"));
					trace.adpk = cursor.getString(cursor.getColumnIndex("adpk"));
					trace.type = cursor.getInt(cursor.getColumnIndex("type"));
					trace.date = cursor.getString(cursor.getColumnIndex("date"));
					traceList.add(trace);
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
		return traceList;
	}
	
	
}
