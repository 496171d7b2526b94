package com.adsmogo.offers.util;

/**
 * Shared log tag, SDK version constants and the offer type ids compared against Offer.type.
 */
public class MogoOffersUtil {
    public static String ADSMOGO = "MOGO OfferSDK";
    public final static String VER = "1.0.9";
    /**
     * Numeric form of VER with the dots dropped: "1.0.9" becomes 109; keep the two in step.
     */
    public final static int VERSION = 109;
    /** support MOGO SDK */
    public static final int OFFER_TYPE_MOGO = 270;
    /** support domob SDK */
    public static final int OFFER_TYPE_DOMOB = 229;
    /** support youmi SDK */
    public static final int OFFER_TYPE_YOUMI = 224;
    /** support WIYUN SDK */
    public static final int OFFER_TYPE_WIYUN = 222;
    /** support Baidu SDK */
    public static final int OFFER_TYPE_BAIDU = 256;
    /** support Zhidian SDK */
    public static final int OFFER_TYPE_ZHIDIAN = 247;
    /** support Dianle SDK */
    public static final int OFFER_TYPE_DIANLE = 272;
    /** support Dianjin SDK */
    public static final int OFFER_TYPE_DIANJIN = 261;
    /** support LMMOB SDK */
    public static final int OFFER_TYPE_LMMOB = 246;
    /** support YIJIFEN SDK */
    public static final int OFFER_TYPE_YIJIFEN = 269;
    /** support Midi SDK */
    public static final int OFFER_TYPE_MIDI = 257;
    /** support BAIFEN SDK */
    public static final int OFFER_TYPE_BAIFEN = 234;
    /** support WANPU SDK */
    public static final int OFFER_TYPE_WANPU = 258;
    /** support ADWO SDK */
    public static final int OFFER_TYPE_ADWO = 263;
    /** support APPDRIVER SDK */
    public static final int OFFER_TYPE_APPDRIVER = 264;
    /** support TAPJOY SDK */
    public static final int OFFER_TYPE_TAPJOY = 265;
    /** support MOMARK SDK */
    public static final int OFFER_TYPE_MOMARK = 266;
    /** support ADUU SDK */
    public static final int OFFER_TYPE_ADUU = 267;
    /** support ADER SDK */
    public static final int OFFER_TYPE_ADER = 271;
    /** support MOPAN SDK */
    public static final int OFFER_TYPE_MOPAN = 273;
    /** support JIZHI SDK */
    public static final int OFFER_TYPE_JIZHI = 274;
}
