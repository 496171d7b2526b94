/*
 * Plain holder for the extra settings parsed from the offer configuration.
 */
package com.adsmogo.offers.obj;

/**
 * The "extra" part of the offer configuration.
 */
public class Extra {
	public int locationOn;
	public String timestamp = "";
	public int offerType;
}
