/*
 * Hook the host app supplies to show the list of offer walls itself, in place of the built-in
 * choice dialog.
 */
package com.adsmogo.offers;

import android.content.Context;

/**
 * 由应用实现，自己显示积分墙列表；选中后调用 MogoOffer.showSingleOffer
 */
public interface MogoOfferListCallback {
	void showOfferListDialog(Context context, String title, String[] tips);
}
