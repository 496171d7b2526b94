/*
 * Base class and factory for offer-wall adapters. getAdapter maps offer.type to an adapter class,
 * checks that a matching class can load, and builds the adapter through its public (Context,
 * Offer) constructor. It returns null for unknown or unloadable types, and the Mogo type is built
 * directly. The static handle() stores the result in the static field adapter. getSinglePoints,
 * spendSinglePoints, addSinglePoints and showSingleOffer then act on that stored adapter, so
 * handle must succeed before they are called. clear(context, offer) builds a fresh adapter only to
 * call its clear().
 */
package com.adsmogo.offers.adapters;

import android.content.Context;
import android.util.Log;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class MogoOfferAdapter
{
  /**
   * Written by every handle call, even when getAdapter returns null. After a failed handle, the
   * Single methods see no adapter, even if an earlier call had stored one.
   */
  static MogoOfferAdapter adapter;
  protected Context context;
  public Offer offer;
  protected final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  public MogoOfferAdapter(Context context, Offer offer)
  {
    this.context = context;
    this.offer = offer;
  }

  // Class.forName throws ClassNotFoundException when the matching SDK is missing
  public static MogoOfferAdapter getAdapter(Context context, Offer offer)
  {
    // Every failure path returns null rather than throwing. Callers treat null as an unsupported
    // offer.
    try
    {
      MogoOfferAdapter adapter;
      // Example: OFFER_TYPE_WIYUN probes com.wiyun.offer.OfferList. If that class is absent, the
      // ClassNotFoundException lands in the catch below and yields null.
      switch (offer.type)
      {
      // Type -1 is served by YJFOfferAdapter.
      case -1:
        if (Class.forName("com.adsmogo.offers.adapters.YJFOfferAdapter") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.YJFOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_WIYUN:
        if (Class.forName("com.wiyun.offer.OfferList") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.WiYunOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_YOUMI:
        if (Class.forName("net.youmi.android.AdBrowser") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.YoumiOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_DOMOB:
        if (Class.forName("cn.domob.data.OManager") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.DomobAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_BAIFEN:
        if (Class.forName("com.l.adlib_android.AdBrowseActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.BaifenOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_LMMOB:
        if (Class.forName("cn.immob.sdk.util.LMActionHandler") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.LmmobOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_ZHIDIAN:
        if (Class.forName("com.zestadz.android.ZestADZAdView") != null)
          return getOfferAdapter("com.admogo.adapters.ZestAdzAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_BAIDU:
        if (Class.forName("com.baidu.mobads.appoffers.OffersManager") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.BaiDuOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_MIDI:
        if (Class.forName("net.miidiwall.SDK.MyWallActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.MiDiOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_WANPU:
        if (Class.forName("cn.waps.AppConnect") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.WanpuOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_DIANJIN:
        if (Class.forName("com.bodong.dianjinweb.web.DianjinWebAcitivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.DianJinOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_ADWO:
        if (Class.forName("com.zkmm.appoffer.AppOfferActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.AdwoOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_APPDRIVER:
        if (Class.forName("net.adways.appdriver.sdk.AppDriverPromotionActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.AppDriverOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_TAPJOY:
        if (Class.forName("com.tapjoy.TJCOffersWebView") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.TapjoyOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_MOMARK:
        if (Class.forName("cn.momark.sdk.wall.control.activity.MomarkAppWallActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.MomarkOfferAdapter", context, offer);
        return unknownOffer(offer);
      // Probes the adapter class itself rather than a class from another package.
      case MogoOffersUtil.OFFER_TYPE_ADUU:
        if (Class.forName("com.adsmogo.offers.adapters.AduuOfferAdapter") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.AduuOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_YIJIFEN:
        if (Class.forName("com.ejf.score.sdk.view.WallActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.YiJiFenSDKOfferAdapter", context, offer);
        return unknownOffer(offer);
      // Built with new, with no probe and no reflection.
      case MogoOffersUtil.OFFER_TYPE_MOGO:
        return new MogoOffersAdapter(context, offer);
      case MogoOffersUtil.OFFER_TYPE_ADER:
        if (Class.forName("com.rrgame.RGActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.AderOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_DIANLE:
        if (Class.forName("com.dlnetwork.DianleOfferActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.DianleOfferAdapter", context, offer);
        return unknownOffer(offer);
      case MogoOffersUtil.OFFER_TYPE_MOPAN:
        if (Class.forName("com.imopan.mpwall.MpWallActivity") != null)
          return getOfferAdapter("com.adsmogo.offers.adapters.MoPanAdapter", context, offer);
        return unknownOffer(offer);
      default:
        // Any type not listed gets the unsupported-type warning and null.
        adapter = unknownOffer(offer);
        break;
      }
      return adapter;
    }
    catch (ClassNotFoundException e)
    {
      return unknownOffer(offer);
    }
    catch (VerifyError e)
    {
      // VerifyError is an Error, not an Exception, so it needs its own catch. It is logged and
      // treated like an unsupported type.
      Log.e(MogoOffersUtil.ADSMOGO, "Caught VerifyError", e);
      return unknownOffer(offer);
    }
  }

  /**
   * Finds the public (Context, Offer) constructor by name and invokes it. Each caught reflective
   * failure returns null, including an exception thrown inside the adapter's constructor, which
   * arrives wrapped in InvocationTargetException.
   */
  private static MogoOfferAdapter getOfferAdapter(String offerAdapter, Context context, Offer offer)
  {
    MogoOfferAdapter mogoOfferAdapter = null;
    try
    {
      Constructor constructor = Class.forName(offerAdapter).getConstructor(new Class[] { Context.class, Offer.class });
      mogoOfferAdapter = (MogoOfferAdapter)constructor.newInstance(new Object[] { context, offer });
      return mogoOfferAdapter;
    }
    catch (ClassNotFoundException e)
    {
      return mogoOfferAdapter;
    }
    catch (SecurityException e)
    {
      return mogoOfferAdapter;
    }
    catch (NoSuchMethodException e)
    {
      return mogoOfferAdapter;
    }
    catch (InvocationTargetException e)
    {
      return mogoOfferAdapter;
    }
    catch (IllegalAccessException e)
    {
      return mogoOfferAdapter;
    }
    catch (InstantiationException e)
    {
    }
    return mogoOfferAdapter;
  }

  public static void handle(Context context, Offer offer)
    throws Throwable
  {
    // The resolved adapter replaces any stored one before the null check.
    adapter = getAdapter(context, offer);
    if (adapter != null)
    {
      Log.d(MogoOffersUtil.ADSMOGO, "Valid adapter, calling handle()");
      adapter.handle(context);
      // mogoOffersManager is used without a null check, so it must be set before handle runs.
      MogoOffer.mogoOffersManager.countImpression(adapter.offer);
      adapter.showOffer(context);
      // Only this type also fetches points right after the wall is shown.
      if (offer.type == MogoOffersUtil.OFFER_TYPE_YIJIFEN)
      {
        adapter.getPoints(context, offer.type);
      }
      return;
    }
    // Thrown when getAdapter returned null, so the caller can tell an unsupported type from a
    // shown offer.
    throw new Exception("Invalid adapter");
  }

  public static int getSinglePoints(Context context)
  {
    // Passes type 0, which the shown subclasses ignore. The long result is narrowed to int. There
    // is no null check here, so handle must have stored an adapter. For YJFOfferAdapter the result
    // is always 0, because its balance arrives later through pointChange.
    return (int)adapter.getPoints(context, 0);
  }

  public static void spendSinglePoints(Context context, int singlePoint)
    throws Throwable
  {
    // The spend, add and show methods all share this guard and throw "Invalid adapter" when
    // nothing is stored.
    if (adapter != null)
    {
      adapter.spendPoints(context, singlePoint);
      return;
    }
    throw new Exception("Invalid adapter");
  }

  public static void addSinglePoints(Context context, int points)
    throws Throwable
  {
    if (adapter != null)
    {
      adapter.addPoints(context, points);
      return;
    }
    throw new Exception("Invalid adapter");
  }

  public static void showSingleOffer(Context context)
    throws Throwable
  {
    if (adapter != null)
    {
      adapter.showOffer(context);
      return;
    }
    throw new Exception("Invalid adapter");
  }

  private static MogoOfferAdapter unknownOffer(Offer offer)
  {
    // Logs the type and returns null, keeping null as the one sign of an unsupported type.
    Log.w(MogoOffersUtil.ADSMOGO, "Unsupported ration type: " + offer.type);
    return null;
  }

  public static void clear(Context context, Offer offer)
  {
    try
    {
      // Building the adapter runs its constructor first. For AduuOfferAdapter this may do the
      // one-time setup and set aduuFlag before clear() resets it. Because the flags are static,
      // clearing through this new instance resets the flag for every instance.
      MogoOfferAdapter adapter = getAdapter(context, offer);
      if (adapter != null)
        adapter.clear();
      return;
    }
    catch (Exception e)
    {
    }
  }

  public abstract void addPoints(Context context, int points);

  public abstract void clear();

  /**
   * Callers pass a type: handle passes offer.type, getSinglePoints passes 0. The subclasses shown
   * here use their own offer.type instead.
   */
  public abstract long getPoints(Context context, int type);

  public abstract void handle(Context context);

  public abstract void showOffer(Context context);

  public abstract void spendPoints(Context context, int points);
}
