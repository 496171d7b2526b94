/*
 * Keeps the wall's point balances in the Mogo_Offer_Score preferences. The "score" key serves the
 * normal walls and "yjf_score" serves server ID 4. Adding and spending read and then write
 * "score". checkPlusScore instead records the package in score_record_info so it pays only once,
 * then adds to whichever key the current server ID selects.
 */
package net.bradavo.show;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.DBHelper;

/**
 * 积分墙自己的积分，保存在设备上；通用积分墙(serverID 4)的积分另存一份
 */
public class ScoreManager {

	Context context;
	SharedPreferences share;

	public ScoreManager(Context context) {
		this.context = context;
		share = context.getSharedPreferences("Mogo_Offer_Score", Context.MODE_PRIVATE);
	}

	public int getScore() {
		return share.getInt("score", 0);
	}

	public int getYJFScore() {
		return share.getInt("yjf_score", 0);
	}

	public void plusScore(int score) {
		// commit writes synchronously, so a new ScoreManager reads the new total at once.
		share.edit().putInt("score", getScore() + score).commit();
	}

	/**
	 * Returns false and leaves the score unchanged when it is below the amount.
	 */
	public boolean minusScore(int score) {
		if (getScore() < score) {
			return false;
		}
		share.edit().putInt("score", getScore() - score).commit();
		return true;
	}

	/**
	 * 应用完成其付费的操作(app.action)时发放积分，每个应用只发一次
	 * @return 是否发放
	 */
	public boolean checkPlusScore(Apps app, int act) {
		// Only the app's paying action counts. For example, action 1 checked with act 2 returns
		// false without opening the database.
		if (app.action != act) {
			return false;
		}
		// The wall and MonitorService may check the same app at once, from different instances.
		synchronized (ScoreManager.class) {
			SQLiteDatabase db = new DBHelper(context).getConnection();
			Cursor cursor = db.rawQuery("SELECT count(_id) FROM score_record_info WHERE pk_name = ? ", new String[] { app.pkName });
			try {
				// The package already has a record, so it is not paid again. The lookup is by
				// package name alone, whatever the network ID.
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					return false;
				}
			} finally {
				cursor.close();
			}
			// The app's score is scaled by the config value "st" and truncated. For example, 100 ×
			// 1.5 gives 150, and 99 × 0.5 gives 49.
			int score = (int) (app.score * new Config(context).getFloat("st"));
			// The record is written before the balance changes, so a second call for the same
			// package stops at the count above.
			db.execSQL("INSERT INTO score_record_info (pk_name, nwid, score) VALUES (?, ?, ?)", new Object[] { app.pkName, app.nwid, score });
			String key = MainLoadCavasManager.serverID == 4 ? "yjf_score" : "score";
			share.edit().putInt(key, share.getInt(key, 0) + score).commit();
			return true;
		}
	}
}
