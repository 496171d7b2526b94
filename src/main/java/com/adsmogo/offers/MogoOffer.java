/*
 * Static entry point for an offer wall. init builds a manager and queues an InitRunnable on a
 * one-thread scheduler, which picks a country code, loads configuration and, when offers exist,
 * refreshes points. Balances live in a PointManager. pointChange turns each offer's reported total
 * into credits by keeping a per-offer baseline in the preferences that init opens. Listener
 * callbacks and adapter queries are posted to handler, and clear resets the country code and
 * cached lists so a later init starts fresh.
 */
package com.adsmogo.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adsmogo.offers.adapters.MogoOfferAdapter;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.bradavo.show.MainLoadCavasManager;
import net.bradavo.show.util.L;

/**
 * 积分墙使用的API
 */
public class MogoOffer {
	public static MogoOffersManager mogoOffersManager;
	
	/**
	 * One-thread pool, so queued init tasks run one at a time in the order they were submitted.
	 */
	public final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Created at class load with no Looper argument, so it binds to the loading thread's Looper;
	 * that thread must have one, and every posted runnable runs there.
	 */
	private final static Handler handler = new Handler();
	/**
	 * Lowercase country code: filled from SIM or locale only when empty, replaced by the GPS
	 * result when that differs, and emptied by clear.
	 */
	public static String countryCode;
	public static boolean isRefreshing = false;

	static MogoOfferPointCallBack pointCallBack;

	public static HashMap<String, MogoOfferAdapter> adapterMap = new HashMap<String, MogoOfferAdapter>();
	static int iteratorSize = 0;
	static int iteratorIndex = 0;
	/**
	 * Holds per-offer point baselines and their Init flags for pointChange; stays null until init
	 * runs, so pointChange needs init first.
	 */
	static SharedPreferences share = null;
	static SharedPreferences.Editor edit = null;
	/**
	 * 初始化积分墙的API
	 * @param context 应用的context
	 * @param appId 广告平台提供的id
	 */
	public static void init(Context context,String appId){
		// A manager replaced by a new init has nothing left to schedule.
		if (mogoOffersManager != null) {
			mogoOffersManager.scheduler.shutdown();
		}
		mogoOffersManager = new MogoOffersManager(context,appId);
		// Zero delay means InitRunnable runs as soon as the scheduler thread is free, while init
		// itself returns at once.
		scheduler.schedule(new InitRunnable(context,appId), 0, TimeUnit.SECONDS);
		share = context.getSharedPreferences("platform_tmp_score", Context.MODE_PRIVATE);
		edit = share.edit();
	}
	/**
	 * 添加积分callback
	 * @param pointCallBack 积分回调
	 */
	public static void addPointCallBack(MogoOfferPointCallBack pointCallBack){
		MogoOffer.pointCallBack = pointCallBack;
	}
	/**
	 * 积分墙积分是否可见
	 * @param bol
	 */
	public static void setMogoOfferScoreVisible(boolean bol){
		MainLoadCavasManager.setScoreVisibile(bol);
	}
	private static void updatePoints(Context context){
			PointManager pm = new PointManager(context);
			// getScore returns an int, which is widened to long for the callback.
			final long oriPoint = pm.getScore();
			L.e("oriPoint",  "/" + oriPoint);
			// The callback is delivered on handler's thread rather than the caller's; with no
			// callback registered, the score is read and dropped.
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (pointCallBack != null) {
					pointCallBack.updatePoint(oriPoint);
				}
				}
			});
	}
	/**
	 * Reports the stored balance first, then, if an offer list exists, asks each offer's adapter
	 * for its points.
	 */
	public static void RefreshPoints(final Context context) {
		MogoOffer.updatePoints(context);
		L.i("refresh", "/refresh");
		SharedPreferences shared = context.getSharedPreferences("opened_offer", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shared.edit();
		String offers = shared.getString("offers", "");
		// clear() drops the list, and a refresh before any configuration has none yet.
		if (MogoOffersManager.offersList == null) {
			return;
		}
		L.i("offers",  "/" + offers +"/"+MogoOffersManager.offersList.size());
		// The regex [|] matches a literal pipe, so "12|34" yields two ids; an empty string still
		// yields one empty element, so iteratorSize becomes 1.
		String[] offerIds = offers.split("[|]");
		iteratorSize = offerIds.length;
		L.i("size", "." + iteratorSize);
		boolean got = false;
		try {
			for (int i = 0; i < MogoOffersManager.offersList.size(); i++) {
				final Offer offer = MogoOffersManager.offersList.get(i);
				// Each adapter lookup and getPoints query is posted to handler, so it runs later
				// on that thread, after this loop returns; an offer with no adapter is skipped.
				handler.post(new Runnable() {
					@Override
					public void run() {
						MogoOfferAdapter adapter = MogoOfferAdapter.getAdapter(context, offer);
						if (adapter != null) {
							adapter.getPoints(context, 1);
						}
					}
				});
			}
		} catch (Error e) {
		}
		if (got) {
			edit.clear();
			edit.commit();
		}
	}
	public static void setMogoOfferListCallback(
			MogoOfferListCallback mogoOfferListCallback) {
		MogoOffersManager.setMogoOfferListCallback(mogoOfferListCallback);
	}
	
	public static void showSingleOffer(Context context, int which) {
		MogoOffersManager.showSingleOffer(context,which);		
	}
	/**
	 * Synchronized on the class, so reports update baselines one at a time. Example: the first
	 * report of 100 for offer 7 stores baseline 100 and credits nothing. A later 130 credits 30
	 * and moves the baseline to 130. A report of 90 only logs a decrease and keeps 130, so a
	 * following 150 credits just 20.
	 */
	public static synchronized void pointChange(final Context context,final MogoOfferAdapter adapter,final int offerID,final int point) {	    
	    	L.d("type/point", "/" + offerID + "/" + point);	    	
	    	int oriPoint = share.getInt(offerID+"", -1);
	    	L.d("type/oripoint", "/" + oriPoint);
	    	boolean isInit = share.getBoolean("Init"+offerID, false);
	    	// The first report for an offer only records a baseline, if none exists, and sets the
	    	// Init flag; the points reported at that moment are never credited.
	    	if (!isInit) {
	    		if (oriPoint == -1) {
		    		oriPoint = point;
		    		edit.putInt(offerID+"", point);  
	    		}
		    		edit.putBoolean("Init"+offerID, true);	
		    		edit.commit();	    		
	    		return;
	    	}
	    	// If the Init flag is set but no baseline is stored, this report is adopted as the
	    	// baseline without any credit.
	    	if (oriPoint == -1) {
	    		oriPoint = point;
	    		edit.putInt(offerID+"", point);    
	    		edit.commit();
	    	} else {
	    		if (oriPoint != point) {
	    			int v = point - oriPoint;
	    			if (v != 0) {
	    				PointManager pm = new PointManager(context);
	    				if (v > 0) {
	    					L.d("add", "add/" + v);
	    					pm.plusScore(Math.abs(v));	    	    			
	    					edit.putInt(offerID+"", point);
	    		    		edit.commit();
	    				} else {
	    					L.d("minus", "minus/" + v);
	    				}	    						    			
	    			}
	    			// Posted whenever the report differs from the baseline, decreases included, so
	    			// the listener re-reads the balance on handler's thread.
	    			handler.post(new Runnable() {
						@Override
						public void run() {
							long point = 0;
							PointManager pm = new PointManager(context);
			    			point = pm.getScore();
							if (pointCallBack != null) {
				    			pointCallBack.updatePoint(point);
				    		}	
						}
	    			});	    			
	    		}
	    	}
	}
	public static void setOfferListTitle(String title){
		MogoOffersManager.setOfferListTitle(title);
	}
	public static void setOfferEntranceMsg(String msg){
		MogoOffersManager.setOfferEntranceMsg(msg);
	}
	private static class InitRunnable implements Runnable {
		private Context context;
		private String appId;

		public InitRunnable(Context context,String appId) {
			this.context = context;
			this.appId = appId;
		}

		/**
		 * Runs on the scheduler thread and does nothing when no manager exists.
		 */
		public void run() {
			// 初始化
			if (mogoOffersManager != null) {
				// Called before getConfiguration so that countryCode is already set when
				// configuration is fetched.
				getSimLocation();
				// 获取配置信息
				mogoOffersManager.getConfiguration();
				if (MogoOffersManager.listSize > 0) {
					if (mogoOffersManager.extra != null) {
						// 如果需要GPS更新当前国家地理位置,则调用GPS定位
						if (mogoOffersManager.extra.locationOn == 1) {
							getGPSLocation();
						}
					} else {
						L.v(MogoOffersUtil.ADSMOGO, "网络异常"); 
					}
					
				} else {
					L.d(MogoOffersUtil.ADSMOGO, "积分墙列表为null"); 
				}
				
				// Refreshes only when the configuration reported offers.
				if (MogoOffersManager.listSize > 0) {
					L.e("init over, refresh");
					MogoOffer.RefreshPoints(context);
				}					
			}
		}

		/**
		 * 获得GPS定位信息 
		 */
		private void getGPSLocation() {
			try {
				String contextString = Context.LOCATION_SERVICE;
				LocationManager locationManager = (LocationManager) context
						.getSystemService(contextString);
				// Uses the last known GPS fix and falls back to the network provider's; no new fix
				// is requested, so both may be null.
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location != null) {
					Geocoder geocoder = new Geocoder(context);
					List<Address> addressList = null;
					addressList = geocoder.getFromLocation(location.getLatitude(),
							location.getLongitude(), 5);
					if (addressList != null && addressList.size() > 0) {
						// Only the first of up to five geocoded addresses is used; a null country
						// code makes toLowerCase throw, and the catch below turns that into a
						// warning.
						String GPSCountry = addressList.get(0).getCountryCode().toLowerCase();
						// 只有当通过GPS获取到的国家地理位置与当前的国家地理位置不同时，
						// 更新当前的国家地理位置，并重置积分墙参数，请求新的数据
						if (!GPSCountry.equals(countryCode)) {
							// Configuration is refetched only on a change, e.g. the SIM gave "us"
							// and GPS gives "ca".
							countryCode = GPSCountry;
							mogoOffersManager.fetchConfig();
						}
					} else {
						L.e(MogoOffersUtil.ADSMOGO, "addressList is null or addressList.size() is 0");
					}
				} else {
					L.w(MogoOffersUtil.ADSMOGO, "location is null");
				}
			} catch (Exception e) {
				L.w(MogoOffersUtil.ADSMOGO, "get countryCode failed");
			}

		}
		
		/**
		 * 读取SIM信息
		 */
		private void getSimLocation() {
			// Fills countryCode only when it is empty, so an earlier GPS value survives; clear
			// empties it to force detection again.
			if(TextUtils.isEmpty(countryCode)){
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				boolean isEmulator = false;
				String deviceId = telephonyManager.getDeviceId();
				// A missing device id, or one of fifteen zeros, is treated as an emulator, and the
				// default locale's country is used instead of the network's.
				if (deviceId == null || deviceId.equals("000000000000000")) {
					isEmulator = true;
				}
				if (isEmulator) {
					countryCode = Locale.getDefault().getCountry().toLowerCase();
				} else {
					countryCode = telephonyManager.getNetworkCountryIso().toLowerCase();
					if(TextUtils.isEmpty(countryCode)){
						countryCode = Locale.getDefault().getCountry().toLowerCase();
					}
				}
			}
		}
	}

	/**
	 * 使用积分的API
	 * 
	 * @param context
	 * @param points
	 *            要减去的积分数量
	 * @return true 为使用成功；false 使用失败
	 */
	public static boolean spendPoints(Context context,int points) {
		// Returns false when init never ran; otherwise it returns the manager's result, and the
		// listener is sent the balance either way.
		boolean bol = false;
		if (mogoOffersManager != null) {
			bol = mogoOffersManager.spendPoints(points);
			updatePoints(context);
		} else {
			L.w(MogoOffersUtil.ADSMOGO, "操作积分失败"); 
		}
		return bol;
	}

	/**
	 * 添加积分的API
	 * 
	 * @param context
	 * @param points
	 *            要添加的积分数量
	 */
	public static void addPoints(Context context,int points) {
		if (mogoOffersManager != null) {
			mogoOffersManager.addPoints(points);
			updatePoints(context);
		} else {
			L.w(MogoOffersUtil.ADSMOGO, "操作积分失败"); 
		}
	}

	/**
	 * 获取当前积分
	 * @param context
	 * @return 当前积分；积分墙未初始化时返回0
	 */
	public static int getPoints(Context context) {
		
		int points = 0;
		if (mogoOffersManager != null) {
			points = mogoOffersManager.getPoints();

		} else {
			L.w(MogoOffersUtil.ADSMOGO, "操作积分失败"); 
		}
		return points;
	}
	// 防止快速重复弹出积分墙
	public static boolean offerShowed = false;
	/**
	 * 弹出积分列表的API
	 */
	public static void showOffer(Context context) {		
		// Debounce: a call within 500 ms of an accepted one is dropped, and the flag is cleared by
		// a delayed post on handler.
		if (offerShowed) {
			System.out.println("please don't operate too fast");
			return;
		}
		offerShowed = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				offerShowed = false;
			}
		}, 500);
		
		if (mogoOffersManager != null) {			
			// An empty or cleared list is reloaded from cache before showing.
			if (MogoOffersManager.offersList == null || MogoOffersManager.offersList.size() <= 0){
				mogoOffersManager.loadCache(true);
			}						
			mogoOffersManager.showOffers();
		} else {
			L.w(MogoOffersUtil.ADSMOGO, "显示积分墙失败"); 
		}		   
	}
	/**
	 * 退出积分墙清理空间
	 * @param context 请传入ApplicationContext
	 */
	public static void clear(Context context) {
		L.v(MogoOffersUtil.ADSMOGO, "clear data"); 
		try {
			// All steps share one try, so an exception silently skips the remaining resets.
			MogoOffersManager.clear(context);
			if (MogoOffersManager.offersList != null) {
				MogoOffersManager.offersList.clear();
				MogoOffersManager.offersList = null;
			}
			// An empty code makes the next InitRunnable detect the country again from SIM or
			// locale.
			countryCode = "";
			MogoOffersManager.URL_INDEX = 0;
			MogoOffersManager.offertempConfig.clear();
		}catch (Exception e) {
		}

	}
}
