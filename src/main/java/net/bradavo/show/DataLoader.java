/*
 * Front object the wall uses for list, detail and counting requests. The constructor copies the
 * current server ID, fills the shared device fields and picks the loader once. Every other method
 * only hands the call to that loader. MainLoadCavasManager.serverID must therefore be set before
 * construction, and a later change takes effect only in a new DataLoader.
 */
package net.bradavo.show;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.Util;

/**
 * 积分墙的数据加载入口：按 serverID 交给对应的加载器
 * (4 为通用积分墙 DataLoaderForYijifenGeneral，其余为 DataLoaderForYijifen)
 */
public class DataLoader {

	/**
	 * These are static so every loader and DAO reads the same values. Each construction overwrites
	 * serverID and deviceName, but uuid only while it is still empty.
	 */
	public static int testMode = 0;
	public static int serverID = 0;
	public static String uuid = "";
	public static String deviceName = "";
	public static String provinceName = "";
	public static String cityName = "";
	// 数据库版本，DBHelper 据此升级
	public static int ver = 101;

	DataLoaderForYijifen loader;
	int serverPage;

	public DataLoader(Context context, Handler handler) {
		serverID = MainLoadCavasManager.serverID;
		if (TextUtils.isEmpty(uuid)) {
			uuid = Util.getDeviceID(context);
		}
		deviceName = Build.MODEL;
		// Server ID 4 selects the general loader, whose list entries arrive with their detail
		// filled in. Every other ID, 0 included, uses the base loader.
		if (serverID == 4) {
			loader = new DataLoaderForYijifenGeneral(context, handler);
		} else {
			loader = new DataLoaderForYijifen(context, handler);
		}
	}

	public DataLoader(Context context) {
		this(context, null);
	}

	public void setServerPage(int serverPage) {
		this.serverPage = serverPage;
	}

	public String getJsonString() {
		return loader.getJsonString();
	}

	public void getDetailJsonString(String adid, int nwid, int serverID) {
		loader.getDetailJsonString(adid, nwid);
	}

	public boolean hasDetail(Apps app) {
		// Reads a static flag of the base loader class, so the answer does not depend on the app
		// passed in.
		return DataLoaderForYijifen.hasDetail;
	}

	public void sendCount(Apps app, int type) {
		loader.sendCount(app, type);
	}

	public void sendCountsForInstallAndActive(Apps app) {
		loader.sendCountForInstallAndActive(app);
	}
}
