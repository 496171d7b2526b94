/*
 * Hook the host app supplies to receive the current point total each time it is reported.
 */
package com.adsmogo.offers;

/**
 * 积分回调，由应用实现，收到当前积分
 */
public interface MogoOfferPointCallBack {
	void updatePoint(long point);
}
