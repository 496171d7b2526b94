/*
 * Stores download resume points in the download_info table, one row per download thread, found by
 * URL and thread ID. A download saves its rows once, updates each thread's completed size as it
 * goes, reads them back to resume, and deletes them by URL when done. Every method uses DBHelper's
 * shared connection and prints and swallows SQL errors. A failure therefore shows only as false,
 * an empty list or an unchanged row.
 */
package net.bradavo.show;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.DBHelper;

/**
 * 断点续传信息，保存在 download_info 表中，按下载地址查找
 */
public class DownloadDao {

	Context context;
	DBHelper helper;

	public DownloadDao(Context context) {
		this.context = context;
		helper = new DBHelper(context);
	}

	/**
	 * True when at least one row has this URL. A query error answers false, the same as when
	 * nothing is saved.
	 */
	public boolean isHasInfors(String url) {
		SQLiteDatabase db = helper.getConnection();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count(_id) FROM download_info WHERE url = ? ", new String[] { url });
			return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean isHasInfors(Apps app) {
		return isHasInfors(app.url);
	}

	/**
	 * Each info becomes a new row. A failed insert is printed and skipped, and the remaining infos
	 * are still inserted.
	 */
	public void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = helper.getConnection();
		for (DownloadInfo info : infos) {
			Object[] bindArgs = new Object[] { info.getThreadId(), info.getStartPos(), info.getEndPos(),
					info.getCompeleteSize(), info.getMaxSize(), info.getUrl() };
			try {
				db.execSQL("INSERT INTO download_info (thread_id, start_pos, end_pos, compelete_size, max_size, url) VALUES (?, ?, ?, ?, ?, ?)", bindArgs);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns one DownloadInfo per stored thread of the URL. A read error returns whatever was
	 * read before it, possibly an empty list, and never null.
	 */
	public List<DownloadInfo> getInfos(String url) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = helper.getConnection();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT thread_id, start_pos, end_pos, compelete_size, max_size, url FROM download_info WHERE url = ? ", new String[] { url });
			while (cursor != null && cursor.moveToNext()) {
				// Column order in the SELECT matches the constructor's parameter order.
				list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getInt(4), cursor.getString(5)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Only completed_size changes. Matching on both thread ID and URL keeps the threads of one
	 * download from overwriting each other. If no row matches, nothing changes.
	 */
	public void updataInfos(int threadId, int compeleteSize, String url) {
		SQLiteDatabase db = helper.getConnection();
		try {
			db.execSQL("UPDATE download_info SET compelete_size = ? WHERE thread_id = ? AND url = ? ",
					new Object[] { compeleteSize, threadId, url });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes every thread's row for the URL, so isHasInfors then answers false and the next
	 * download of that URL starts from zero.
	 */
	public void delete(String url) {
		SQLiteDatabase db = helper.getConnection();
		try {
			db.execSQL("DELETE FROM download_info WHERE url = ? ", new Object[] { url });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
