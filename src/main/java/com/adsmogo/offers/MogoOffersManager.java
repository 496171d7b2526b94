/*
 * Loads an offer-wall configuration for one app key and turns it into a sorted, static list of
 * Offer objects. The configuration is a JSON object holding "extra" settings and a weighted
 * "rations" array, and it can come from an in-memory table, SharedPreferences, a remote endpoint
 * or a bundled asset. The constructor fixes the order in which fallback endpoints are tried and
 * reads a test-mode flag from external storage. getConfiguration or fetchConfig must then run
 * before showOffers, which either draws one offer by weight or shows a numbered list dialog.
 * Failed fetches advance the static URL_INDEX and retry the next endpoint; impression pings go
 * through a one-thread scheduler.
 */
package com.adsmogo.offers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adsmogo.offers.adapters.MogoOfferAdapter;
import com.adsmogo.offers.obj.Extra;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.bradavo.show.util.L;
import net.bradavo.show.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MogoOffersManager {
	private Context context;
	public Extra extra;
	/**
	 * Static, so it is shared by every manager and by the static showSingleOffer and clear.
	 * parseOffersJson replaces the whole list rather than editing it.
	 */
	static List<Offer> offersList;
	Iterator<Offer> rollovers;
	/**
	 * Milliseconds, used for both the connect and the socket timeout of the config request and of
	 * impression pings.
	 */
	private static int GETINFO_TIMEOUT_TIME = 30000;
	public static String keyAdMogo;

	/**
	 * parseOffersJson stores the sum of all offer weights here, but getRandomOffer sets it to 100
	 * before each draw.
	 */
	private double totalWeight = 0d;
	/**
	 * Passed into both request URLs and built into every preference key, so configurations stored
	 * under another value are never read.
	 */
	private int adType = 512;
	/**
	 * Sent as the uuid parameter of every impression URL.
	 */
	private String deviceIDHash;
	private static int index = 0;

	// 积分列表积分list的大小
	public static int listSize;
	// 积分墙请求配置文件时间的sharePreferences
	private static final String PREFS_STRING_GETINFOTIME = "getInfoTime";
	// 积分墙配置文件本地缓存有效时间为半小时
	private static long configExpireTimeout = 1000 * 60 * 30;

	// 广告请求地址，用于请求配置文件
	private static String urlConfig = "http://cfg.adnet-a.example/getinfo.ashx?appid=%s&appver=%d&adtype=%d&client=2&country=%s";
	// 广告请求地址，用于请求广告展示的事件
	private static String urlImpression = "http://imp.adnet-a.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";

	// 按权重展示offer
	private static final int OFFER_TYPE_WEIGHT = 1;
	// 以列表展示offer
	private static final int OFFER_TYPE_LIST = 2;
	// 当前链接下标
	public static int URL_INDEX = 0;
	// URL个数
	public static int URL_COUNT = 4;
	// 链接池
	private static int[] URL_INDEXARRAY = new int[4];

	/**
	 * A single worker thread, so impression pings and scheduled config retries run one at a time
	 * in the order they were queued.
	 */
	public final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	// 配置文件的sharedPreferences
	private static final String PREFS_STRING_CONFIG = "offer_config";
	// 配置文件操作时间戳的sharedPreferences
	private static final String PREFS_STRING_TIMESTAMP = "timestamp";

	// 内存中缓存的配置文件
	public static Hashtable<String, String> offertempConfig = new Hashtable<String, String>();
	// 国家代码
	private static String PREFS_STRING_COUNTRY = "cn";
	// 配置文件的HashTable
	private static final String PREFS_STRING_TEMPCONFIG = "tempConfig";
	/**
	 * Set to 1 only when the first line of testMode.cof, trimmed, is "1".
	 */
	public static int testMode = 0;
	// 列表对话框的标题
	private static String dialogTitle = "";
	// 入口提示语
	private static String entranceMsg = "";
	/**
	 * The latest configuration text this instance knows, taken from the cache or the server. The
	 * failure path in fetchConfig parses it again as a fallback.
	 */
	String jsonString = "";
	private static Handler handler = new Handler();

	/**
	 * 初始化，随机选择请求链接并读取测试模式
	 * 
	 * @param context
	 * @param keyAdMogo
	 */
	public MogoOffersManager(Context context, String keyAdMogo) {
		this.context = context;
		// The key is static, so a newer manager changes the preference keys and URLs used by every
		// instance.
		MogoOffersManager.keyAdMogo = keyAdMogo;
		offersList = new ArrayList<Offer>();
		deviceIDHash = Util.getDeviceID(context);
		Random r = new Random();
		// 随机设置链接
		int index = (int) (r.nextDouble() * 3);
		URL_INDEXARRAY[0] = index;
		// The first request goes to link 0; the retries take links 1 to 3, starting at a random one.
		for (int i = 1; i < URL_INDEXARRAY.length; i++) {
			// With index 1, slots 1 to 3 become 2, 3, 1. With index 0 they become 1, 2, 3. Each
			// retry endpoint therefore appears exactly once.
			URL_INDEXARRAY[i] = (index + i - 1) % 3 + 1;
		}
		// Any storage failure is swallowed and leaves testMode as it was. A newly created flag
		// file is empty, so readLine gives null and the mode is 0.
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				File sdDir = null;
				sdDir = Environment.getExternalStorageDirectory();
				String path = sdDir.getAbsoluteFile() + "/AdNet/Offer/";
				File pathFile = new File(path);
				if (pathFile != null && !pathFile.exists()) {
					pathFile.mkdirs();
				}
				File file = new File(path + "testMode.cof");
				if (file != null && !file.exists()) {
					file.createNewFile();
				}
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String line = br.readLine();
				// 判断是否处于预发布测试模式
				if (line != null && "1".equals(line.trim())) {
					testMode = 1;
				} else {
					testMode = 0;
				}
				br.close();
				fr.close();
			}
		} catch (Exception e) {
		}
		// This resets the live endpoints to the first production pair or the test pair, undoing
		// any switch made by changeURL on an earlier instance.
		if (1 == testMode) {
			//设置链接为测试链接
			URL_COUNT = 1;
			urlConfig = "http://cfg.adnet-test.example/getinfo.ashx?appid=%s&appver=%d&adtype=%d&client=2&country=%s";
			urlImpression = "http://imp.adnet-test.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
		} else {
			URL_COUNT = 4;
			urlConfig = "http://cfg.adnet-a.example/getinfo.ashx?appid=%s&appver=%d&adtype=%d&client=2&country=%s";
			urlImpression = "http://imp.adnet-a.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
		}
	}

	/**
	 * 获得配置信息
	 */
	public void getConfiguration() {
		if (context == null) {
			return;
		}
		// Memory-cache key. The preference keys below use the same prefix with a different suffix.
		String jsonStr = offertempConfig.get(keyAdMogo + PREFS_STRING_COUNTRY
				+ adType + PREFS_STRING_TEMPCONFIG);
		SharedPreferences adMogoPrefs = context.getSharedPreferences(
				keyAdMogo, Context.MODE_PRIVATE);
		// The default -1 makes the expiry test at the next step pass, so a cached text with no
		// saved fetch time is always refetched.
		long TIMESTAMP = adMogoPrefs.getLong(keyAdMogo + PREFS_STRING_COUNTRY
				+ adType + PREFS_STRING_TIMESTAMP, -1);
		if (TextUtils.isEmpty(jsonStr)) {
			fetchConfig();
		} else {
			this.jsonString = jsonStr;
			// Example: text fetched at time T is parsed without network access until T + 1,800,000
			// ms. After that fetchConfig runs synchronously on the calling thread and can block
			// for up to the HTTP timeouts.
			if (System.currentTimeMillis() >= TIMESTAMP + configExpireTimeout) {
				fetchConfig();
			} else {
				parseConfigurationString(jsonString);
			}
		}

	}

	/**
	 * 加载缓存的json配置文件
	 * 
	 * @param needParse
	 */
	public void loadCache(boolean needParse) {
		SharedPreferences adMogoPrefs = context.getSharedPreferences(
				keyAdMogo, Context.MODE_PRIVATE);
		// Preferences are read only on the first attempt, unless the caller asks for parsing.
		// Retries keep the jsonString that is already loaded.
		if (URL_INDEX == 0 || needParse) {
			L.i("AdNet Offer", "读取离线缓存");
			String jsonStr = adMogoPrefs.getString(keyAdMogo
					+ PREFS_STRING_COUNTRY + adType + PREFS_STRING_CONFIG, "");
			L.i("AdNet Offer", jsonStr);
			if (jsonStr != null && !TextUtils.isEmpty(jsonStr)
					&& isDataEnable(jsonStr)) {
				if (needParse) {
					parseConfigurationString(jsonStr);
				} else {
					// The text is only stored here. fetchConfig uses it to decide whether to send
					// a timestamp and what to fall back to.
					this.jsonString = jsonStr;
				}
			}
		}
	}

	/**
	 * 从服务端获取配置信息
	 */
	public void fetchConfig() {
		if (context == null) {
			return;
		}
		boolean getInfoSeccess = false;
		// The stored copy is loaded first so that a failed or empty reply can fall back to it.
		loadCache(false);
		SharedPreferences adMogoPrefs = context.getSharedPreferences(
				keyAdMogo, Context.MODE_PRIVATE);
		// The server's extra.timestamp, which parseExtraJson saved from an earlier parse.
		String getInfoTime = adMogoPrefs.getString(keyAdMogo
				+ PREFS_STRING_COUNTRY + adType + PREFS_STRING_GETINFOTIME,
				null);
		String url = String.format(urlConfig, keyAdMogo, MogoOffersUtil.VERSION, adType,
				MogoOffer.countryCode);
		// The timestamp is sent only when a usable cached configuration exists, with spaces
		// encoded as %20. When the reply is then unusable, the else branch below parses that
		// cached copy.
		if (!TextUtils.isEmpty(getInfoTime) && isDataEnable(jsonString)) {
			url += "&timestamp=" + getInfoTime.replace(" ", "%20");
		}
		L.v("AdNet Offer", "getinfoUrl:" + url);
		HttpGet httpGet = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				GETINFO_TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, GETINFO_TIMEOUT_TIME);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			L.d(MogoOffersUtil.ADSMOGO, httpResponse.getStatusLine().toString());
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				// A non-200 status counts as a failure. A null entity also leaves getInfoSeccess
				// false.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					inputStream = entity.getContent();
					String jsonStr = this.convertStreamToString(inputStream);
					L.i("AdNet Offer", "GetInfo返回json");
					L.i("AdNet Offer", jsonStr);
					if (jsonStr == null) {
						jsonStr = "";
					}
					// convertStreamToString appends "\n" after every line, so the newlines are
					// stripped before the text is compared and validated.
					jsonStr = jsonStr.replace("\n", "").trim();
					boolean ifEmpty = false;
					if (jsonStr.equals("[\"empty\"]") || jsonStr.equals("")
							|| !isDataEnable(jsonStr)) {
						ifEmpty = true;
					}
					if (!ifEmpty) {
						jsonString = jsonStr;
						L.d(
										MogoOffersUtil.ADSMOGO,
										"Prefs{" + keyAdMogo
												+ "}: {\""
												+ PREFS_STRING_CONFIG + "\": \""
												+ jsonString + "\"" + "}");
						if (isDataEnable(jsonString)) {
							SharedPreferences.Editor editor = adMogoPrefs
									.edit();
							// The text, the fetch time and the memory-cache entry are all written
							// before commit. Later getConfiguration calls then find a fresh cache.
							editor.putString(keyAdMogo
									+ PREFS_STRING_COUNTRY + adType
									+ PREFS_STRING_CONFIG, jsonString);
							editor.putLong(keyAdMogo
									+ PREFS_STRING_COUNTRY + adType
									+ PREFS_STRING_TIMESTAMP,
									System.currentTimeMillis());
							offertempConfig.put(keyAdMogo
									+ PREFS_STRING_COUNTRY + adType
									+ PREFS_STRING_TEMPCONFIG, jsonString);
							editor.commit();
							// A new configuration replaces the offers already loaded.
							offersList = new ArrayList<Offer>();
							// parseConfigurationString returns at once while offersList has
							// entries, so the reset above is what lets this new configuration take
							// effect.
							parseConfigurationString(jsonString);
							getInfoSeccess = true;
						}
					} else {
						// The server sent nothing usable, so the cached jsonString is parsed
						// instead. If that text is empty, this only makes sure an Extra exists.
						parseConfigurationString(jsonString);
						getInfoSeccess = true;
					}
				} else {
					getInfoSeccess = false;
				}
			}
		} catch (Exception e) {
			L.w(MogoOffersUtil.ADSMOGO, "Caught Exception in fetchConfig()+/"
							+ e.getMessage());
			getInfoSeccess = false;
		} finally {
			// Shutting down releases the connection whether or not the request threw.
			httpClient.getConnectionManager().shutdown();
		}
		// Without cached text, the first attempt parses the bundled asset and the next endpoint is
		// then tried recursively on this thread. With cached text, the first attempt parses it so
		// offers are available at once, and the retry goes to the scheduler. Either way there are
		// at most URL_COUNT requests in total.
		if (!getInfoSeccess) {
			L.i("AdNet", "getInfo 不成功");
			if (TextUtils.isEmpty(jsonString)) {
				if (URL_INDEX == 0) {
					readOfflineFile();
				}
				searchURL();
			} else {
				if (URL_INDEX == 0) {
					parseConfigurationString(jsonString);
				}
				scheduler.schedule(searchURL, 0, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 *   检测json数据是否可用
	 * @param jsonString
	 * @return
	 */
	private boolean isDataEnable(String jsonString) {
		// Text that is not a JSON object containing a "rations" key is rejected, and parse errors
		// are caught as false.
		try {
			JSONObject json = new JSONObject(jsonString);
			if (!json.has("rations")) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Same logic as the searchURL method, wrapped as a Runnable so fetchConfig can queue it on the
	 * scheduler.
	 */
	private Runnable searchURL = new Runnable() {
		@Override
		public void run() {
			// The index is incremented before the bound check, so once all endpoints are used,
			// further failures stop here.
			URL_INDEX++;
			if (URL_INDEX < URL_COUNT) {
				changeURL(URL_INDEXARRAY[URL_INDEX]);
				fetchConfig();
			}
		}
	};

	/**
	 * 根据下标切换请求链接
	 * 
	 * @param index
	 */
	private static void changeURL(int index) {
		// Index values 0 to 3 pick an endpoint pair, and any other value falls back to the first.
		// In test mode the index is ignored.
		if (1 != testMode) {
			switch (index) {
			case 0:
				urlConfig = "http://cfg.adnet-a.example/getinfo.ashx?appid=%s&appver=%d&adtype=%s&client=2&country=%s";
				urlImpression = "http://imp.adnet-a.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
				break;
			case 1:
				urlConfig = "http://cfg.adnet-b.example/getinfo.ashx?appid=%s&appver=%d&adtype=%s&client=2&country=%s";
				urlImpression = "http://imp.adnet-b.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
				break;
			case 2:
				urlConfig = "http://cfg.adnet-c.example/getinfo.ashx?appid=%s&appver=%d&adtype=%s&client=2&country=%s";
				urlImpression = "http://imp.adnet-c.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
				break;
			case 3:
				urlConfig = "http://cfg.adnet-d.example/getinfo.ashx?appid=%s&appver=%d&adtype=%s&client=2&country=%s";
				urlImpression = "http://imp.adnet-d.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
				break;
			default:
				urlConfig = "http://cfg.adnet-a.example/getinfo.ashx?appid=%s&appver=%d&adtype=%s&client=2&country=%s";
				urlImpression = "http://imp.adnet-a.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
				break;
			}
		} else {
			urlConfig = "http://cfg.adnet-test.example/getinfo.ashx?appid=%s&appver=%d&adtype=%d&client=2&country=%s";
			urlImpression = "http://imp.adnet-test.example/exmet.ashx?appid=%s&nid=%s&type=%d&uuid=%s&client=2&adtype=%s&country=%s";
		}
	}

	/**
	 *   搜索URL
	 */
	private void searchURL() {
		URL_INDEX++;
		if (URL_INDEX < URL_COUNT) {
			changeURL(URL_INDEXARRAY[URL_INDEX]);
			fetchConfig();
		}
	}

	/**
	 * 将输入流读取为字符串，出错时返回null
	 * 
	 * @param is
	 * @return
	 */
	private String convertStreamToString(InputStream is) {
		// The stream is closed in every case. The method returns null on a read failure, and also
		// on a close failure even after a full read.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			L.e(MogoOffersUtil.ADSMOGO, "Caught IOException in convertStreamToString()",
					e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				L.e(MogoOffersUtil.ADSMOGO, "Caught IOException in convertStreamToString()",
						e);
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * parse json informatino
	 * 
	 * @param jsonString
	 */
	private void parseConfigurationString(String jsonString) {
		// Once offers are loaded, later parses are skipped unless the text is blank. Callers clear
		// offersList first when a new configuration must replace the current one.
		if (offersList != null && !"".equals(jsonString.trim())
				&& offersList.size() != 0) {
			return;
		}
		try {
			L.d("parse json", "/" + jsonString);
			// Blank text keeps the current Extra, or creates a default one if none exists, so
			// showOffers has something to switch on.
			if (jsonString == null || "".equals(jsonString.trim())) {
				if (extra == null) {
					extra = new Extra();
				}
				return;
			}
			JSONObject json = new JSONObject(jsonString);
			// Extra is parsed before rations. A missing "extra" object throws JSONException, so no
			// offers are parsed and extra is reset to a default.
			parseExtraJson(json.getJSONObject("extra"));
			parseOffersJson(json.getJSONArray("rations"));
		} catch (org.json.JSONException e) {
			L.e(MogoOffersUtil.ADSMOGO,"Unable to parse response from JSON. This may or may not be fatal.",
							e);
			extra = new Extra();
		} catch (java.lang.NullPointerException e) {
			L.e(MogoOffersUtil.ADSMOGO,"Unable to parse response from JSON. This may or may not be fatal.",
							e);
			extra = new Extra();
		}
	}

	/**
	 *  解析json数据
	 * @param json
	 */
	private void parseExtraJson(JSONObject json) {
		// The Extra is built locally and published at the end, even when parsing stopped partway.
		Extra extra = new Extra();
		try {
			// "location_on" is required. If it is missing, the timestamp, the offerType and the
			// preference write are all skipped.
			extra.locationOn = json.getInt("location_on");
			try {
				extra.timestamp = json.getString("timestamp");
			} catch (Exception e) {
				extra.timestamp = "";
			}
			try {
				extra.offerType = json.getInt("offerType");
			} catch (Exception e) {
				// A missing or non-integer offerType falls back to weight mode.
				extra.offerType = OFFER_TYPE_WEIGHT;
			}
			SharedPreferences adMogoPrefs = context.getSharedPreferences(
					keyAdMogo, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = adMogoPrefs.edit();
			// This runs for cached and offline text too. Parsing a stored copy therefore also
			// restarts the 30-minute expiry window that getConfiguration checks.
			editor.putString(keyAdMogo + PREFS_STRING_COUNTRY + adType
					+ PREFS_STRING_GETINFOTIME, extra.timestamp);
			editor.putLong(keyAdMogo + PREFS_STRING_COUNTRY + adType
					+ PREFS_STRING_TIMESTAMP, System.currentTimeMillis());
			editor.commit();

		} catch (JSONException e) {
			L.e(MogoOffersUtil.ADSMOGO,
							"Exception in parsing config.extra JSON. This may or may not be fatal.",
							e);
		}
		this.extra = extra;
	}

	/**
	 * parse offer
	 * 
	 * @param json
	 */
	private void parseOffersJson(JSONArray json) {
		// This local list hides the static field until it is published below.
		List<Offer> offersList = new ArrayList<Offer>();
		totalWeight = 0d;
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonOffer = json.getJSONObject(i);
				if (jsonOffer != null) {
					Offer offer = new Offer();
					// Each of these keys is required. A missing key in any entry ends the loop,
					// and entries added before it are kept.
					offer.nid = jsonOffer.getString("nid");
					offer.type = jsonOffer.getInt("type");
					offer.key = jsonOffer.getString("key");
					offer.name = jsonOffer.getString("nname");
					offer.weight = jsonOffer.getInt("weight");
					switch (offer.type) {
					case MogoOffersUtil.OFFER_TYPE_BAIFEN:
						// 此类型的积分墙ID必须为数字
						try {
							// A key that is not numeric for this type only triggers a warning. The
							// offer is still added.
							Integer.valueOf(offer.key);
						} catch (Exception e) {
							L.w(MogoOffersUtil.ADSMOGO, "请检查您百分通联积分墙ID填写是否正确");
						}
						break;
					default:
						break;
					}
					totalWeight += offer.weight;
					offersList.add(offer);
				}
			}
		} catch (JSONException e) {
			L.e(MogoOffersUtil.ADSMOGO,
							"JSONException in parsing config.offer JSON. This may or may not be fatal.",
							e);
		}
		// Offer's own compareTo decides the order, which is also the order used for the
		// list-dialog positions.
		Collections.sort(offersList);
		// The list is published only after sorting, and listSize and the iterator are refreshed to
		// match it.
		MogoOffersManager.offersList = offersList;
		rollovers = MogoOffersManager.offersList.iterator();
		listSize = offersList.size();
	}

	/**
	 * 读取本地json数据文件
	 */
	private boolean readOfflineFile() {
		try {
			L.i("读取离线文件");
			// The bundled asset is named after the app key plus ".config".
			InputStream is = context.getAssets().open(keyAdMogo + ".config");
			String jsonString = convertStreamToString(is);
			L.i(jsonString);
			parseOfflineConfigurationString(jsonString);
			return true;
		} catch (IOException e) {
			L.e(MogoOffersUtil.ADSMOGO, "No Offline File");
			return false;
		}
	}

	/**
	 *  解析离线的json数据文件
	 * @param jsonString
	 */
	private void parseOfflineConfigurationString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// A "cn" country code, compared without regard to case, selects "offer_cn". Every
			// other code selects "offer_en".
			if (MogoOffer.countryCode.equalsIgnoreCase("cn")) {
				json = json.getJSONObject("offer_cn");
			} else {
				json = json.getJSONObject("offer_en");
			}
			SharedPreferences adMogoPrefs = context.getSharedPreferences(
					keyAdMogo, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = adMogoPrefs.edit();
			// The chosen section is saved as the stored configuration, so later loadCache calls
			// find it.
			editor.putString(keyAdMogo + PREFS_STRING_COUNTRY + adType
					+ PREFS_STRING_CONFIG, json.toString());
			editor.commit();
			// This parses directly and bypasses the early return in parseConfigurationString.
			parseExtraJson(json.getJSONObject("extra"));
			parseOffersJson(json.getJSONArray("rations"));
		} catch (org.json.JSONException e) {
			L.e(MogoOffersUtil.ADSMOGO,"Unable to parse response from JSON. This may or may not be fatal.",
							e);
			extra = new Extra();
		} catch (java.lang.NullPointerException e) {
			L.e(MogoOffersUtil.ADSMOGO,"Unable to parse response from JSON. This may or may not be fatal.",
							e);
			extra = new Extra();
		}
	}

	/**
	 *   按权重随机选取offer
	 * @return
	 */
	public Offer getRandomOffer() {
		Random r = new Random();
		// The dart is drawn from [0, 100), regardless of the parsed weight total.
		totalWeight = 100;
		double dart = r.nextDouble() * totalWeight;
		double s = 0.0;
		L.d(MogoOffersUtil.ADSMOGO,"Dart is <" + dart + "> of <" + totalWeight + ">");
		Iterator<Offer> it = null;
		it = offersList.iterator();
		Offer offer = null;
		while (it.hasNext()) {
			offer = it.next();
			// Example: with weights 30, 50, 20 and a dart of 65, the sum goes to 30 and then 80,
			// so the second offer is chosen. If the weights sum below the dart, the last offer is
			// returned. An empty list returns null.
			s += offer.weight;
			if (s >= dart) {
				break;
			}
		}
		return offer;
	}

	/**
	 * 显示offer列表
	 */
	public void showOffers() {
		// Nothing is shown until a configuration has been parsed into extra.
		if (extra == null) {
			return;
		}
		switch (extra.offerType) {
		case OFFER_TYPE_WEIGHT:
			showOfferByWeight();
			break;
		case OFFER_TYPE_LIST:
			showOfferBySort();
			break;
		default:
			showOfferByWeight();
			break;
		}
	}

	/**
	 * 设置offer列表的标题
	 * 
	 * @param title
	 */
	static void setOfferListTitle(String title) {
		// Static, so the title is shared by all managers and applies to the next dialog that is
		// built.
		dialogTitle = title;
	}

	/**
	 * 设置入口语的提示语
	 * 
	 * @param msg
	 */
	static void setOfferEntranceMsg(String msg) {
		entranceMsg = msg;
	}

	/**
	 * 外移显示积分墙列表的回掉函数
	 * 
	 * @param mogoOfferListCallback
	 */
	static void setMogoOfferListCallback(
			MogoOfferListCallback mogoOfferListCallback) {
		// When set, this callback replaces the built-in dialog in showOfferBySort.
		MogoOffersManager.mogoOfferListCallback = mogoOfferListCallback;
	}

	static MogoOfferListCallback mogoOfferListCallback;

	private AlertDialog offerListDialog;

	/**
	 * 显示积分墙列表供用户点击
	 * 
	 * @param context
	 *            上下文
	 * @param titleMsg
	 *            标题
	 * @param tips
	 *            积分墙列表供展示点击使用
	 */
	private void showOfferListDialog(final Context context, String titleMsg,
			String[] tips) {
		// The dialog is built only once per manager. Later calls show that same dialog and ignore
		// new tips. The title comes from the static dialogTitle.
		if (offerListDialog == null) {
			offerListDialog = new AlertDialog.Builder(context).create();

			MogoOfferChooserAdapter adapter = new MogoOfferChooserAdapter(
					context, tips);
			offerListDialog.setTitle(dialogTitle);
			ListView listView = new ListView(context);
			listView.setBackgroundColor(Color.WHITE);
			listView.setPadding(0, 0, 0, 0);
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int which, long arg3) {

					if (offerListDialog != null) {
						offerListDialog.dismiss();
					}
					// Rows were built in list order, so a row position is also the index into
					// offersList.
					showSingleOffer(context, which);
				}

			});
			offerListDialog.setView(listView);
			offerListDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
		}

		offerListDialog.show();

	}

	/**
	 * 显示offer
	 * 
	 * @param context
	 * @param which
	 */
	static void showSingleOffer(Context context, int which) {
		try {
			// An out-of-range index, or a failure in the handler, is logged and swallowed.
			Offer offer = offersList.get(which);
			MogoOfferAdapter.handle(context, offer);
		} catch (Throwable e) {
			L.w(MogoOffersUtil.ADSMOGO, "Caught an exception in adapter:" + e);
		}

	}

	/**
	 * 显示offer列表的dialog
	 */
	private void showOfferBySort() {
		String[] tips = null;
		if (entranceMsg == null || "".equals(entranceMsg.trim())) {
			// A default entry label is used when none was set.
			entranceMsg = "入口";
		}
		String[] nums = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
		// 序号超过99时不生成提示语
		if (offersList != null && offersList.size() > 0) {
			tips = new String[offersList.size()];
			for (int i = 0; i < offersList.size(); i++) {
				if (i < 10) {
					tips[i] = entranceMsg + nums[i];
				} else if (i >= 10 && i < 19) {
					tips[i] = entranceMsg + nums[9] + nums[i % 10];
				} else if (i < 99) {
					tips[i] = entranceMsg + nums[((i + 1) / 10) - 1]
							+ nums[9];
					if ((i + 1) % 10 != 0) {
						tips[i] += nums[i % 10];
					}
				}
			}
		}
		// Without offers nothing is shown, and neither the callback nor the dialog is used.
		if (tips == null || tips.length == 0) {
			return;
		}
		if (dialogTitle == null || "".equals(dialogTitle)) {
			dialogTitle = "获取积分";
		}
		if (mogoOfferListCallback != null) {
			mogoOfferListCallback.showOfferListDialog(context, dialogTitle,
					tips);
		} else {
			showOfferListDialog(context, dialogTitle, tips);
		}
	}

	/**
	 * 按权重展示offer
	 */
	private void showOfferByWeight() {
		try {
			// Errors from drawing or handling the offer, including a null offer from an empty
			// list, are logged instead of thrown.
			Offer offer = getRandomOffer();
			MogoOfferAdapter.handle(context, offer);
		} catch (Throwable e) {
			L.w(MogoOffersUtil.ADSMOGO, "Caught an exception in adapter:" + e);
		}
	}

	/**
	 * 增加积分
	 * 
	 * @param points
	 */
	public void addPoints(int points) {
		// A new PointManager is created on every call. The score itself is kept inside
		// PointManager.
		PointManager pm = new PointManager(this.context);
		pm.plusScore(points);
	}

	/**
	 * 使用积分
	 * 
	 * @param points
	 * @return
	 */
	public boolean spendPoints(int points) {
		PointManager pm = new PointManager(this.context);
		return pm.minusScore(points);
	}

	/**
	 * 获取积分
	 * 
	 * @return
	 */
	public int getPoints() {
		PointManager pm = new PointManager(this.context);
		return pm.getScore();
	}

	/**
	 * Sends a fire-and-forget GET. Only the status line is logged, and the response body is never
	 * read.
	 */
	private static class PingUrlRunnable implements Runnable {
		private String url;

		public PingUrlRunnable(String url) {
			this.url = url;
		}

		public void run() {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					GETINFO_TIMEOUT_TIME);
			HttpConnectionParams
					.setSoTimeout(httpParameters, GETINFO_TIMEOUT_TIME);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = null;
			try {
				try {
					httpResponse = httpClient.execute(httpGet);
				} catch (IOException e) {
					e.printStackTrace();
				}
				L.d(MogoOffersUtil.ADSMOGO, httpResponse.getStatusLine().toString());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

		}
	}

	/**
	 * count impression
	 * 
	 * @param offer
	 *            Offer
	 */
	public void countImpression(Offer offer) {
		if (offer != null) {
			// The arguments fill, in order, appid, nid, type, uuid, adtype and country.
			String url = String.format(urlImpression, keyAdMogo, offer.nid,
					offer.type, deviceIDHash, adType, MogoOffer.countryCode);
			L.v("ImpURL", url);
			String impression = String.format(
					"Showing Impression:\n nid: %s\n Type: %s", offer.nid,
					offer.type);
			L.d(MogoOffersUtil.ADSMOGO, impression);
			// The ping shares the single scheduler thread, so it waits behind any config retry
			// that is running.
			scheduler.schedule(new PingUrlRunnable(url), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 *   获取设备ID (IMEI or MAC)
	 * @param context
	 * @return
	 */
	public static String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "";
		try {
			// The telephony ID is read only when READ_PHONE_STATE is granted. If it is missing or
			// empty, the Wi-Fi MAC is used instead, and "" is returned when both fail.
			if (isPermission(context, "android.permission.READ_PHONE_STATE")) {
				tmDevice = tm.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(tmDevice)) {
			L.w(MogoOffersUtil.ADSMOGO, "No IMEI");
			tmDevice = getIDByMAC(context);
			if (tmDevice == null) {
				L.w(MogoOffersUtil.ADSMOGO, "Failed to take mac as IMEI");
				return "";
			}
		}
		return tmDevice;
	}

	/**
	 * 是否授权
	 * 
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean isPermission(Context context, String permission) {
		PackageManager packageManager = context.getPackageManager();
		// Checks the permission for this app's own package.
		if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;

	}

	/**
	 * 获取设备MAC地址
	 * 
	 * @param context
	 * @return
	 */
	private static String getIDByMAC(Context context) {
		String str = null;
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Returns null when the Wi-Fi service or its connection info throws.
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			str = wifiInfo.getMacAddress();
		} catch (Exception e) {
			L.i(
							MogoOffersUtil.ADSMOGO,
							"Could not read MAC, forget to include ACCESS_WIFI_STATE permission?",
							e);
		}
		return str;

	}

	/**
	 * 返回MD5编码后的串
	 * 
	 * @param data
	 * @return
	 */
	public static String convertToHex(String data) {
		try {
			if (!TextUtils.isEmpty(data)) {
				// 全0排除
				if (data.equals("000000000000000")) {
					return data + data + "00";
				}
				// Hashes the bytes of the string in the platform default charset with MD5, giving
				// 32 lowercase hex characters.
				byte[] tempData = data.getBytes();
				MessageDigest md = MessageDigest.getInstance("MD5");
				tempData = md.digest(tempData);
				StringBuffer buf = new StringBuffer();
				int offset = 0;
				while (offset < tempData.length) {
					int value = tempData[offset];
					// Java bytes are signed, so -1 becomes 255 and prints as "ff".
					if (value < 0) {
						value += 256;
					}
					// Values below 16 are padded, so 10 prints as "0a" and every byte keeps two
					// digits.
					if (value < 16) {
						buf.append("0");
					}
					buf.append(Integer.toHexString(value));
					offset++;

				}
				return buf.toString();
			}
			// Empty input, or a missing MD5 algorithm, yields "".
			return "";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void clear(Context context) {

		// Works on the shared static list and hands each offer to MogoOfferAdapter.clear.
		if (offersList != null) {
			for (int i = 0; i < offersList.size(); i++) {
				Offer offer = offersList.get(i);
				MogoOfferAdapter.clear(context, offer);
			}
		}
	}
}
