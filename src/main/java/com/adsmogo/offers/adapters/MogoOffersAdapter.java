/*
 * Runs the auto-configured wall through MainLoadCavasManager. Each construction sets the manager's
 * static serverID to 0. The AdMogo key is set only while the static mogoFlag is false, and clear()
 * resets that flag. Points are read, subtracted and added on the manager's score. Each change is
 * passed to MogoOffer.pointChange and cached in the static mogoPoint.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;
import android.util.Log;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.MogoOffersManager;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import net.bradavo.show.MainLoadCavasManager;
import net.bradavo.show.util.L;

/**
 * @ClassName: MogoOffersAdapter
 * @Description: 自动配置积分墙适配器
 */
public class MogoOffersAdapter extends MogoOfferAdapter {
    private static boolean mogoFlag = false;
    public static int mogoPoint;

    public MogoOffersAdapter(Context context, Offer offer) {
        super(context, offer);
        // Set on every construction, unlike the key below. serverID is static, so whichever
        // adapter was built last decides its value.
        net.bradavo.show.MainLoadCavasManager.serverID = 0;
        L.i(MogoOffersUtil.ADSMOGO, "自动配置积分墙 loaded");
        if (!mogoFlag) {
            try {
                if (MogoOffer.mogoOffersManager != null) {
                    MainLoadCavasManager.setAdMogoKey(MogoOffersManager.keyAdMogo);
                }
            } catch (Exception e) {
                Log.w(MogoOffersUtil.ADSMOGO, "请检查您MogoID填写是否正确");
            }
            // Set after the try, so the flag turns true even when the key setup threw or there was
            // no manager. Setup is not tried again until clear().
            mogoFlag = true;
        }

    }

    @Override
    public void handle(Context context) {
        // 不用做实现或者辅助解析用
    }

    @Override
    public long getPoints(Context context, int type) {
        // Cached in mogoPoint; spendPoints reads the balance again for its limit.
        int points = MainLoadCavasManager.getScore(context);
        // getPoints has no try/catch, so a failing score read reaches the caller.
        mogoPoint = points;
        L.i(MogoOffersUtil.ADSMOGO, "自动配置积分墙 获取积分");
        MogoOffer.pointChange(context, this, offer.type, points);
        return points;

    }

    @Override
    public void spendPoints(Context context, int points) {
        System.out.println("Mogo消费积分 外" + points);
        // Only amounts up to the balance are spent. The cache is read again first, so it is never
        // stale here, not even before any getPoints.
        mogoPoint = MainLoadCavasManager.getScore(context);
        // With a balance of 40, spending 40 is allowed because the limit is inclusive and reports
        // 0. Spending 41 does nothing.
        if (points <= mogoPoint) {
            System.out.println("Mogo消费积分 内");
            MainLoadCavasManager.minusScore(context, points);
            MogoOffer.pointChange(context, this, offer.type, MainLoadCavasManager.getScore(context));
        }
    }

    @Override
    public void addPoints(Context context, int points) {
        MainLoadCavasManager.plusScore(context, points);
        MogoOffer.pointChange(context, this, offer.type, MainLoadCavasManager.getScore(context));
    }

    @Override
    public void showOffer(Context context) {
        L.i(MogoOffersUtil.ADSMOGO, "展示" + " " + "自动配置积分墙" + " ");
        // Not wrapped in try/catch, unlike AduuOfferAdapter, so errors from openOffer reach handle
        // or showSingleOffer.
        MainLoadCavasManager.openOffer(context);

    }

    @Override
    public void clear() {
        L.i(MogoOffersUtil.ADSMOGO, "释放" + " " + "自动配置积分墙" + " ");
        // The next construction sets the AdMogo key again.
        mogoFlag = false;
    }

}
