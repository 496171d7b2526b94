/*
 * Serializable record for one listed app, with identity and display fields, download progress
 * counters, a status value and the code of the step to run after download. status starts at INIT
 * and takes one of the six constants INIT to RUNED. Every field is public and mutable, so callers
 * read and set values directly, with no checks on what they set.
 */
package net.bradavo.show.obj;

import java.io.Serializable;

public class Apps implements Serializable, Comparable {

	// 未点击
	public static final int INIT = 0;
	// 便是已经点击下载了
	public static final int DOWNLOADING = 1;
	// 下载被暂停
	public static final int PAUSED = 2;
	// 便是下载好待安装了
	public static final int PREPARED = 3;
	// 已经安装好
	public static final int INSTALLED = 4;
	// 已经运行过
	public static final int RUNED = 5;

	public int status = INIT;

	public boolean hasPic = true;
	public String id;
	public String appName;
	public String icon;
	public String url;
	public String desction;
	public int score;
	public AppDetail appDetail;
	public int maxLength;
	public int curProgress;
	public String ownerId;
	public int asize;

	public int nwid;
	public String pkName;
	public String hash;
	/**
	 * 下载完后的操作,看Action里定义
	 */
	public int action;
	public String actdes;

	/**
	 * 当前的操作阶段
	 */
	public int curact;
	
	public int serverID;
	
	public String pkNameServer;
	
	public double curProgressD;
	
	@Override
	public int compareTo(Object o) {
		return 0;
	}
}
