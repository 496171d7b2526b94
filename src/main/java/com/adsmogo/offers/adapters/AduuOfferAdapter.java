/*
 * Runs one offer wall through MainLoadCavasManager. The constructor sets the manager's keys and
 * serverID 2 only when the static aduuFlag is false, which holds until clear() runs. showOffer
 * opens the wall. The point methods read, subtract or add the manager's score and pass the new
 * balance to MogoOffer.pointChange. aduuPoint is a static copy of the last balance read, shared by
 * all instances.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.MogoOffersManager;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import net.bradavo.show.MainLoadCavasManager;
import net.bradavo.show.util.L;

/**
 * @ClassName: AduuOfferAdapter
 * @Description: Aduu积分墙适配器
 */
public class AduuOfferAdapter extends MogoOfferAdapter {
	private static boolean aduuFlag = false;
	public static int aduuPoint;
	
	public AduuOfferAdapter(Context context,Offer offer) {
		super(context, offer);
		L.i(MogoOffersUtil.ADSMOGO, "aduu积分墙 loaded");
		// The flag is set before the try, so a setup that throws is not tried again until clear()
		// resets it.
		if(!aduuFlag) {
			aduuFlag = true;
			try {
				// With no manager, the keys are skipped but the flag stays true, so later
				// constructions skip setup as well.
				if (MogoOffer.mogoOffersManager != null) {
					MainLoadCavasManager.setAdMogoKey(MogoOffersManager.keyAdMogo);
					MainLoadCavasManager.setPlatformKey("xxx");
					MainLoadCavasManager.serverID = 2;
				}
			} catch (Exception e) {
				L.e(MogoOffersUtil.ADSMOGO, "aduu积分墙 初始化失败："+ e.getMessage());
			}
		}
	}

	@Override
	@Deprecated
	public void handle(Context context) {
		//不用做实现或者辅助解析用
	}

	@Override
	public long getPoints(Context context, int type) {
		// Starts at 0, so a failed read returns 0 and sends no pointChange.
		int point = 0 ;
		L.i(MogoOffersUtil.ADSMOGO, "获取 aduu积分墙 积分");
		try {
			point = MainLoadCavasManager.getScore(context);
			aduuPoint =point;
			MogoOffer.pointChange(context,this,offer.type, point);
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "aduu积分墙,获取  积分失败："+ e.getMessage());
		}
		return point;
	}

	@Override
	@Deprecated
	public void spendPoints(Context context, int points) {
		System.out.println("Mogo消费积分 外"+ points);
		// Compares against the balance, read again into the cache first, so it is never stale here,
		// not even before any getPoints.
		aduuPoint = MainLoadCavasManager.getScore(context);
		// With a balance of 100, spending 30 subtracts it and reports 70. Spending 150 changes
		// nothing and reports nothing.
		if (points <= aduuPoint) {
			System.out.println("Mogo消费积分 内");
			MainLoadCavasManager.minusScore(context,points);
			MogoOffer.pointChange(context,this,offer.type, MainLoadCavasManager.getScore(context));
		}
	}

	@Override
	@Deprecated
	public void addPoints(Context context, int points) {
		MainLoadCavasManager.plusScore(context,points);
		MogoOffer.pointChange(context,this,offer.type, MainLoadCavasManager.getScore(context));
	}

	@Override
	public void showOffer(Context context) {
		try {
			L.i(MogoOffersUtil.ADSMOGO, "展示aduu积分墙");
			MainLoadCavasManager.openOffer(context);
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "展示aduu积分墙失败："+ e.getMessage());
		}
	}

	@Override
	public void clear() {
		// The static flag is reset, so the next construction sets the manager's keys and serverID
		// again.
		aduuFlag = false; 
		L.i(MogoOffersUtil.ADSMOGO, "释放aduu积分墙");
	}

}
