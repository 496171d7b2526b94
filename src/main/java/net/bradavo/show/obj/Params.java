/*
 * Serializable bundle of public display and paging values, such as a title, score rate and page
 * size.
 */
package net.bradavo.show.obj;

import java.io.Serializable;

public class Params  implements Serializable{
	public float scoreRate;
	public String scoreName;
	
	public int us;
	
	public int cs;
	
	public int ss;
	
	public String title;
	public String sd;
	public int pageSize;
}
