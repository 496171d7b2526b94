/*
 * Holds one offer's public, mutable fields and sorts offers by ascending priority, lowest value
 * first.
 */
package com.adsmogo.offers.obj;

import java.io.Serializable;

public class Offer  implements Comparable<Offer>, Serializable{
		public String nid = "";
		public int type = 0;
		public String name = "";
		public double weight = 0;
		public String key = "";
		public String key2 = "";
		public int priority = 0;		
		public boolean isGetPoint = false;
		public boolean isTestModel ;
		@Override
		public int compareTo(Offer another) {
			// Explicit comparisons avoid the overflow that subtracting two extreme priorities
			// could cause.
			int compare = another.priority;
			if (this.priority < compare) {
				return -1;
			} else if (this.priority > compare) {
				return 1;
			}
			return 0;
		}
		
	}
