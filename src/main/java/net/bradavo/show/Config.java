/*
 * Wraps a private SharedPreferences file for simple settings. setParams writes the server
 * parameters and an inited flag in one commit, and isInited reports whether that has happened.
 */
package net.bradavo.show;

import android.content.Context;
import android.content.SharedPreferences;

import net.bradavo.show.obj.Params;

public class Config {
	
	Context context;
	SharedPreferences share;
	
	public Config(Context context) {
		this.context = context;
		share = context.getSharedPreferences("Mogo_Offer_Config", Context.MODE_PRIVATE);
	}
	
	public void setConfig(String key, String value) {
		SharedPreferences.Editor edit = share.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public void setConfig(String key, int value) {
		SharedPreferences.Editor edit = share.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	/**
	 * A missing key reads as an empty string here and as 0 in getInt.
	 */
	public String getString(String key) {
		return share.getString(key, "");
	}
	
	public int getInt(String key) {
		return share.getInt(key, 0);
	}
	
	/**
	 * Defaults to 1. If the key holds an int, getFloat throws ClassCastException and the int is
	 * read instead.
	 */
	public float getFloat(String key) {
		try {
			return share.getFloat(key, 1);
		}catch(Exception ex) {
			return share.getInt(key, 1);
		}
	}
	
	/**
	 * All keys and the inited flag go into a single synchronous commit.
	 */
	public void setParams(Params params) {
		SharedPreferences.Editor edit = share.edit();
		edit.putString("tit", params.title);
		edit.putInt("cs", params.cs);
		edit.putInt("ss", params.ss);
		edit.putString("sn", params.scoreName);
		edit.putFloat("st", params.scoreRate);
		edit.putInt("ps", params.pageSize);
		edit.putString("sd", params.sd);
		edit.putInt("us", params.us);
		edit.putBoolean("inited", true);
		edit.commit();
	}
	
	public boolean isInited() {
		return share.getBoolean("inited", false);
	}
}
