/*
 * Holds one app_trace row's fields as they are stored.
 */
package net.bradavo.show.obj;

/**
 * One row of app_trace.
 */
public class Traces {
	public String aid;
	public String uuid;
	public int nwid;
	public String adid;
	public String adpk;
	public int type;
	public String date;
}
