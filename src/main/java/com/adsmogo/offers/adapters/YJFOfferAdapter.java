/*
 * Runs the wall for offer type -1 through MainLoadCavasManager and a shared
 * DataLoaderForYijifenGeneral. Each construction sets the platform key from offer.key and serverID
 * 4. While the static YJFFlag is false, it also sets the AdMogo key and creates the loader.
 * getPoints fetches the balance from the loader on a new thread, reports it through
 * MogoOffer.pointChange, and returns 0 at once. Spending and adding go through the manager's
 * score.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.MogoOffersManager;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import net.bradavo.show.DataLoaderForYijifenGeneral;
import net.bradavo.show.MainLoadCavasManager;
import net.bradavo.show.util.L;

public class YJFOfferAdapter extends MogoOfferAdapter {
    private static boolean YJFFlag = false;
    public static int YJFPoint;
    // 通用积分墙的积分加载器
    private static DataLoaderForYijifenGeneral dataLoaderForYijifenGeneral;

    public YJFOfferAdapter(final Context context, Offer offer) {
        super(context, offer);
        L.i(MogoOffersUtil.ADSMOGO, "易积分 积分墙 loaded");
        // Set on every construction, so the most recently built adapter's offer.key is the one in
        // effect.
        MainLoadCavasManager.setPlatformKey(offer.key);
        MainLoadCavasManager.serverID = 4;
        if (!YJFFlag) {
            YJFFlag = true;
            try {
                if (MogoOffer.mogoOffersManager != null) {
                    MainLoadCavasManager.setAdMogoKey(MogoOffersManager.keyAdMogo);
                    // Created only when a manager exists. Without it, the loader stays null and
                    // getPoints fails inside its thread, where the error is caught and logged.
                    dataLoaderForYijifenGeneral = new DataLoaderForYijifenGeneral(context, null);
                }
            } catch (Exception e) {
                L.e(MogoOffersUtil.ADSMOGO, "易积分 积分墙 初始化失败：" + e.getMessage() + "  StackTrace:  " + e.getStackTrace());
            }
        }
    }

    @Override
    @Deprecated
    public void handle(Context context) {
        // 不用做实现或者辅助解析用
    }

    @Override
    public long getPoints(final Context context, int type) {
        L.i(MogoOffersUtil.ADSMOGO, "获取 易积分 积分墙 积分");
        // Each call starts its own thread. The balance is delivered from that thread through
        // pointChange, with this adapter and its offer.type.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int points = dataLoaderForYijifenGeneral.getPoints();
                    MogoOffer.pointChange(context, YJFOfferAdapter.this, YJFOfferAdapter.this.offer.type, points);
                    L.i(MogoOffersUtil.ADSMOGO, "易积分 通用积分墙" + " " + " 获取积分 adapter：" + points);
                } catch (Exception e) {
                    L.e(MogoOffersUtil.ADSMOGO, "易积分 积分墙,获取  积分失败：" + e.getMessage() + "  StackTrace:  " + e.getStackTrace());
                }
            }
        }).start();
        // Callers always get 0 here. The fetched balance reaches them only through pointChange.
        return 0L;
    }

    @Override
    @Deprecated
    public void spendPoints(Context context, int points) {
        System.out.println("Mogo消费积分 外" + points);
        // Compares against YJFPoint, which getPoints does not update, so it is read here first.
        YJFPoint = MainLoadCavasManager.getScore(context);
        // With a balance of 50, spending 50 is allowed and reports 0. Spending 60 changes nothing.
        if (points <= YJFPoint) {
            System.out.println("Mogo消费积分 内");
            MainLoadCavasManager.minusScore(context, points);
            MogoOffer.pointChange(context, this, offer.type, MainLoadCavasManager.getScore(context));
        }

    }

    @Override
    @Deprecated
    public void addPoints(Context context, int points) {
        MainLoadCavasManager.plusScore(context, points);
        MogoOffer.pointChange(context, this, offer.type, MainLoadCavasManager.getScore(context));
    }

    @Override
    public void showOffer(Context context) {
        MainLoadCavasManager.openOffer(context);
    }

    @Override
    public void clear() {
        // Resets only the flag, so the next construction sets the AdMogo key again and replaces
        // the loader.
        YJFFlag = false;
    }

}
