/*
 * Keeps a local SQLite table of offered apps, one row per package name, and turns it back into
 * Apps objects with a computed status. recoredApp inserts or updates a row. getCurAct and
 * updateCurAct read and write the per-package activation counter. removeApp and existApp work on
 * single rows. getRecordAppList walks every row, deletes the ones whose app is neither installed
 * nor downloaded, and returns the rest. Database errors are printed and swallowed throughout, so
 * callers get defaults such as 0, false or an empty list instead of exceptions.
 */
package net.bradavo.show;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.bradavo.show.obj.Action;
import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.DBHelper;
import net.bradavo.show.util.L;
import net.bradavo.show.util.Util;

public class AppRecordDao {

	Context context;
	/**
	 * Supplies the database handle; each method asks it for a connection rather than keeping one
	 * in a field.
	 */
	DBHelper helper;

	public AppRecordDao(Context context) {
		this.context = context;
		helper = new DBHelper(context);
	}

	/**
	 * Inserts or updates by package name: a count query decides which one runs. If the count query
	 * throws, exist stays false and an insert is tried.
	 */
	public void recoredApp(Apps app) {

		SQLiteDatabase db = helper.getConnection();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(_id) ");
		sql.append("FROM app_record_info ");
		sql.append("WHERE pk_name = ? ");

		boolean exist = false;

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { app.pkName });
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0)
					exist = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		if (!exist) {

			sql.setLength(0);
			sql.append("INSERT INTO app_record_info ");
			sql.append("(app_id, app_name, pk_name, icon, url, des, score, nwid, asize, action, actdes, hash, curact, server_id) ");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
			L.v("offer", sql.toString());
			// Bind values must follow the column list above in the same order, so pk_name is third
			// here.
			Object[] bindArgs = new Object[] { app.id, app.appName, app.pkName,
					app.icon, app.url, app.desction, app.score, app.nwid,
					app.asize, app.action, app.actdes, app.hash, app.curact, app.serverID };
			try {
				db.execSQL(sql.toString(), bindArgs);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {

			sql.setLength(0);
			sql.append("UPDATE app_record_info SET ");
			sql.append("app_id = ?, app_name = ?, icon = ?, url = ?, des = ?, score = ?,  ");
			sql.append("nwid = ?, asize = ?, action = ?, actdes = ?, hash = ?, curact = ?, server_id = ? ");
			sql.append("WHERE pk_name = ? ");
			L.v("offer", sql.toString());
			// Every column except pk_name is overwritten; pk_name moves to the end to fill the
			// WHERE placeholder.
			Object[] bindArgs = new Object[] { app.id, app.appName, app.icon,
					app.url, app.desction, app.score, app.nwid, app.asize,
					app.action, app.actdes, app.hash, app.curact, app.serverID, app.pkName };
			try {
				db.execSQL(sql.toString(), bindArgs);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Returns the stored activation counter for the package, or 0 when there is no row or the
	 * query fails.
	 */
	public int getCurAct(String pkName) {

		int curact = 0;
		SQLiteDatabase db = helper.getConnection();

		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("SELECT curact ");
		sql.append("FROM app_record_info ");
		sql.append("WHERE pk_name = ? ");
		L.v("offer", sql.toString());
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { pkName });
			if (cursor != null && cursor.moveToFirst()) {
				curact = cursor.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return curact;
	}

	/**
	 * When no row has this package name, the UPDATE matches nothing and no row is created.
	 */
	public void updateCurAct(String pkName, int curact) {

		SQLiteDatabase db = helper.getConnection();

		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("UPDATE app_record_info SET ");
		sql.append("curact = ? ");
		sql.append("WHERE pk_name = ? ");
		L.v("offer", sql.toString() + "//" + curact);
		Object[] bindArgs = new Object[] { curact, pkName };
		try {
			db.execSQL(sql.toString(), bindArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void removeApp(String pkName) {

		SQLiteDatabase db = helper.getConnection();

		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM app_record_info ");
		sql.append("WHERE pk_name = ? ");
		Object[] bindArgs = new Object[] { pkName };
		try {
			db.execSQL(sql.toString(), bindArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * pkBuilder is shared with the caller as a set of package names written as |a|b|. Names it
	 * already holds are skipped, and each kept package is appended to it. The installed-package
	 * string is fetched once and reused for every row and for each status check.
	 */
	public ArrayList<Apps> getRecordAppList(StringBuilder pkBuilder) {
		L.e("getlis", "/get");
		ArrayList<Apps> appList = new ArrayList<Apps>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT app_id, app_name, pk_name, icon, url, des, score, nwid, asize, action, actdes, hash, curact, server_id ");
		sql.append("FROM app_record_info ");

		SQLiteDatabase db = helper.getConnection();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				// Adds a leading separator so that the first name appended can also be matched as
				// |name|.
				pkBuilder.append("|");
				String pks = Util.getInstalledPackages(context);
				do {
					String pkName = cursor.getString(cursor
							.getColumnIndex("pk_name"));
					int action = cursor.getInt(cursor.getColumnIndex("action"));
					int curact = cursor.getInt(cursor.getColumnIndex("curact"));
					L.v("offer", "1/" + pkName);
					// Skips packages pre-seeded by the caller as well as ones already handled
					// earlier in this loop.
					if (!pkBuilder.toString()
							.contains("|" + pkName + "|")) {
						boolean isInstalled = Util.isAppInstalled(context,
								pkName, pks);
						// 未安装，或重复下载且次数已满时处理；action为0时跳过
						if ((!isInstalled || (action == Action.ACTION_ACTIVE_TWICE && !(action == Action.ACTION_ACTIVE_TWICE && curact < Action.ACTION_ACTIVE)))
								&& action != 0) {
							// A row whose app is neither installed nor downloaded is deleted from
							// the table and left out of both the result and pkBuilder.
							if (!isInstalled && !Util.isAppDownloaded(context, pkName)) {
								removeApp(pkName);
							} else {
								pkBuilder.append(pkName).append("|");
								String serverIDStr = cursor.getString(cursor
										.getColumnIndex("server_id"));
								// When DataLoader.serverID is nonzero, only rows with a non-empty
								// server_id are returned. The package has already been recorded in
								// pkBuilder either way.
								if (DataLoader.serverID == 0
										|| (serverIDStr != null && !"".equals(serverIDStr))) {
									int serverID = Util
											.parseInt(serverIDStr);
									Apps app = new Apps();
									app.id = cursor.getString(cursor
											.getColumnIndex("app_id"));
									app.appName = cursor
											.getString(cursor
													.getColumnIndex("app_name"));
									app.pkName = pkName;
									// Both package-name fields get the stored name.
									app.pkNameServer = pkName;
									app.icon = cursor
											.getString(cursor
													.getColumnIndex("icon"));
									app.url = cursor.getString(cursor
											.getColumnIndex("url"));
									app.desction = cursor
											.getString(cursor
													.getColumnIndex("des"));
									app.score = cursor.getInt(cursor
											.getColumnIndex("score"));
									app.nwid = cursor.getInt(cursor
											.getColumnIndex("nwid"));
									app.asize = cursor.getInt(cursor
											.getColumnIndex("asize"));
									app.action = action;
									app.actdes = cursor
											.getString(cursor
													.getColumnIndex("actdes"));
									app.hash = cursor.getString(cursor
											.getColumnIndex("hash"));
									app.curact = curact;
									app.serverID = serverID;

									app.status = getAppStatus(app, pks);
									L.v("offer", "2/"+app.status);
									appList.add(app);
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return appList;
	}

	/**
	 * Derives the status in two stages: download state first, then installation, which overrides
	 * it. Downloading with DownloadDao info gives PAUSED. Downloading without that info gives INIT
	 * and deletes the partial download. Downloaded without info gives PREPARED, and downloaded
	 * with info stays INIT. Installed gives INSTALLED, or RUNED when curact is ACTION_ACTIVE or
	 * ACTION_ACTIVE_TWICE.
	 */
	public int getAppStatus(Apps app, String packages) {

		int status = Apps.INIT;
		boolean isDownloading = Util.isAppDownloading(context, app);
		boolean isDownloaded = Util.isAppDownloadeds(context, app);
		DownloadDao dao = new DownloadDao(context);
		boolean hasInfo = dao.isHasInfors(app);
		if (isDownloading) {
			if (hasInfo) {
				status = Apps.PAUSED;
			} else {
				status = Apps.INIT;
				Util.deleteDownloadingApp(context, app);
			}
		} else {
			if (isDownloaded) {
				if (hasInfo) {

				} else {
					status = Apps.PREPARED;
				}
			}
		}

		if (Util.isAppInstalled(context, app.pkName, packages)) {
			status = Apps.INSTALLED;
			if (app.curact == Action.ACTION_ACTIVE || app.curact == Action.ACTION_ACTIVE_TWICE) {
				if (Util.isAppInstalled(context, app.pkName, packages)) {
					status = Apps.RUNED;
				}
			}
		}
		return status;
	}
	
	/**
	 * Works like the overload above, but it checks installation without a preloaded package
	 * string. A finished download also gives PREPARED whether or not DownloadDao has info.
	 */
	public int getAppStatus(Apps app) {

		int status = Apps.INIT;
		boolean isDownloading = Util.isAppDownloading(context, app);
		boolean isDownloaded = Util.isAppDownloadeds(context, app);
		DownloadDao dao = new DownloadDao(context);
		boolean hasInfo = dao.isHasInfors(app);
		if (isDownloading) {
			if (hasInfo) {
				status = Apps.PAUSED;
			} else {
				status = Apps.INIT;
				Util.deleteDownloadingApp(context, app);
			}
		} else {
			if (isDownloaded) {
				status = Apps.PREPARED;
			}
		}

		if (Util.isAppInstalled(context, app.pkName)) {
			status = Apps.INSTALLED;
			if (app.curact == Action.ACTION_ACTIVE || app.curact == Action.ACTION_ACTIVE_TWICE) {
				status = Apps.RUNED;
			}
		}
		return status;
	}

	/**
	 * 判断是否已记录该包名的应用
	 * @param pkName
	 * @return
	 */
	public boolean existApp(String pkName) {
		StringBuilder sql = new StringBuilder();
		// count(app_id) counts only rows whose app_id is not NULL, unlike the count(_id) used by
		// recoredApp. Returns false when nothing matches or the query fails.
		sql.append("SELECT count(app_id) ");
		sql.append("FROM app_record_info ");
		sql.append("WHERE pk_name = ? ");
		
		SQLiteDatabase db = helper.getConnection();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { pkName });
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			int count = cursor.getInt(0);
			if (count <= 0)
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return true;
	}
}
