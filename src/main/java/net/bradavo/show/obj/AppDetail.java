/*
 * Serializable holder of one app's version, description, icon and asize values.
 */
package net.bradavo.show.obj;

import java.io.Serializable;

public class AppDetail implements Serializable {
	public String version;
	public String appDes;
	public String appIcon;
	public int asize;
}
