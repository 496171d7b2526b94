/*
 * Fetches an offer-wall app list and per-app details over HTTP and reports ad actions back to the
 * server. getJsonString and getDetailJsonString each run a request on a new thread. They hand the
 * parsed result to the Handler given at construction, never through a return value.
 * parseAppListJsonString merges the server offers with apps already recorded locally, drops
 * installed or already-recorded packages, and orders the result by status. sendCount and
 * sendCountForInstallAndActive log an action remotely and then record it locally through
 * AppTraceDao.
 */
package net.bradavo.show;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.bradavo.show.obj.Action;
import net.bradavo.show.obj.AppDetail;
import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.L;
import net.bradavo.show.util.MainLoadCavasUtil;
import net.bradavo.show.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoaderForYijifen {

	Context context;
	Handler handler;

	/**
	 * Placeholders are filled positionally by String.format, so argument order in the callers must
	 * match the order of the query parameters here.
	 */
	public static final String appListURL = "http://www.yijifen.com/EScore_SDK/common/manGoAdWall/getList.do?appId=%s&appName=&udId=%s&cpId=%s&appType=&phoneType=%s&city=%s";
	public static final String appDetailURL = "http://www.yijifen.com/EScore_SDK/common/manGoAdWall/getAppDetail.do?appId=%s&udId=%s&adId=%s";
	public static final String submitURL = "http://www.yijifen.com/EScore_SDK/common/mango/actionLog.do?udId=%s&adId=%s&appId=%s&action=%d&cpId=%s";

	public static final boolean hasDetail = true;
	public static final String partnerID = "YOUR_PARTNER_ID";

	/**
	 * Multiplier from the server price to app.score; a price of 0.5 gives (int) 37.5 = 37, since
	 * the cast truncates.
	 */
	public final double rate = 75d;
	public static final int nwid = 3;

	public DataLoaderForYijifen(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * The list reaches the caller only as a Handler message: what=1 with the sorted ArrayList in
	 * obj and the stored "ps" value in arg1, or what=-1 on failure. The returned string is the
	 * initial empty value, because the request finishes later on its own thread.
	 */
	public String getJsonString() {
		String jsonString = "";
		new Thread(new Runnable() {
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
				// Both connect and read time out after 30 seconds, which bounds how long the
				// worker thread can block before the catch blocks report -1.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 超时设置
				HttpConnectionParams.setSoTimeout(httpParams, 30000);// 读取超时
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				String url = ""; // 在地址中添加动态参数是必须的
				// The last parameter joins province and city with a comma, for example "A,B", and
				// any spaces become %20 on the next line, since the URL is not otherwise encoded.
				url = String.format(appListURL, MainLoadCavasManager.ADMOGO_KEY,
						DataLoader.uuid, partnerID, DataLoader.deviceName,
						DataLoader.provinceName + "," + DataLoader.cityName);
				url = url.replace(" ", "%20");
				// Prepare a request object

				HttpGet httpGet = new HttpGet(url);
				try {
					/** 执行请求，取得响应结果 对象 **/
					HttpResponse httpResponse = httpClient.execute(httpGet);

					HttpEntity entity = httpResponse.getEntity();
					int status = httpResponse.getStatusLine().getStatusCode();
					L.v("offer", status);
					// A 200 response with a null entity sends no message at all, so the Handler
					// must not rely on always getting a reply.
					if (status == 200) {
						if (entity != null) {
							/** 获取响应内容的输入流来读取响应内容 **/

							String jsonString = EntityUtils.toString(entity);
							L.v("offer", jsonString);
							ArrayList<Apps> appList = parseAppListJsonString(jsonString);

							Config config = new Config(context);
							int ps = config.getInt("ps");

							Message msg = new Message();
							// Only in this mode does the message carry a Bundle with the host part
							// of appListURL; splitting on "/" gives ["http:", "", host, ...], so
							// index 2 is the host.
							if (L.debug) {
								String curServerUrl = "";
								String[] strs = appListURL.split("/");
								if (strs.length > 2) {
									curServerUrl = strs[2];
								}

								Bundle data = new Bundle();
								data.putString("ServerURL", curServerUrl);
								msg.setData(data);
							}

							msg.what = 1;
							msg.obj = appList;
							msg.arg1 = ps;
							handler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = -1;
						// A non-200 reply passes the HTTP status in arg1, for example 404. The
						// exception paths below use -1 instead, with the exception in obj.
						msg.arg1 = status;
						msg.obj = null;
						handler.sendMessage(msg);
					}

				} catch (ClientProtocolException e) {
					Message msg = new Message();
					msg.what = -1;
					msg.arg1 = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					L.e(MainLoadCavasUtil.ADMOGO,
							"Caught ClientProtocolException in getAd()", e);

				} catch (IOException e) {
					Message msg = new Message();
					msg.what = -1;
					msg.arg1 = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					L.e(MainLoadCavasUtil.ADMOGO,
							"Caught IOException in getAd()", e);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = -1;
					msg.arg1 = -1;
					msg.obj = e;
					handler.sendMessage(msg);
				} finally {
					// Runs on every path, including after the message is sent, so each call builds
					// and releases its own client.
					httpClient.getConnectionManager().shutdown();
				}
				L.e("finish", "finish");
			}
		}).start();
		return jsonString;
	}

	// Parsing Json
	public ArrayList<Apps> parseAppListJsonString(String jsonString) {

		// Filled by getRecordAppList; the duplicate check below needs it to contain package names
		// wrapped in "|".
		StringBuilder pkBuilder = new StringBuilder();
		AppRecordDao recordDao = new AppRecordDao(context);

		ArrayList<Apps> recordAppList = recordDao.getRecordAppList(pkBuilder);

		try {
			// This early return skips the sort at the end, so only the locally recorded list comes
			// back in its stored order.
			if (jsonString == null) {
				return recordAppList;
			}

			JSONObject json = new JSONObject(jsonString);
			JSONObject data = json.getJSONObject("data");
			JSONArray jsonArray = data.getJSONArray("adWallListData");
			String pks = Util.getInstalledPackages(context);

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject obj = jsonArray.getJSONObject(i);
				Apps app = new Apps();

				String pkName = obj.getString("packageName").trim();
				int action = obj.getInt("pointDesc_statu");

				// Case-insensitive whole-name match: a server name "Com.A" is looked up as
				// "|com.a|", so "com.ab" will not match it.
				if (pkBuilder.toString().toLowerCase()
						.contains("|" + pkName.toLowerCase() + "|")) {
					// 本地已记录的应用
					continue;
				}

				if (Util.isAppInstalled(context, pkName, pks)) {
					// 应用已安装
					continue;
				}

				// 过滤掉action为0的应用
				if (action == 0) {
					continue;
				}

				String url = obj.getString("resourceUrl");
				// 对url进行编码
				url = Util.urlEncode(url);
				String icon = obj.getString("iconUrl");
				icon = Util.urlEncode(icon);

				app.id = obj.getString("adId");
				app.appName = obj.getString("title");
				app.pkName = pkName;
				app.pkNameServer = pkName;
				app.icon = icon;
				app.url = url;
				app.desction = obj.getString("description");
				// Scores are computed per offer from price times rate, not taken from the server.
				app.score = (int) (obj.getDouble("price") * rate);
				app.nwid = 0;
				app.asize = obj.getInt("resourceSize");
				app.action = action;
				app.curact = 0;
				app.hash = "";
				// Computed after the other fields are set, because getAppStatus receives the
				// filled Apps object and the installed-package list.
				app.status = recordDao.getAppStatus(app, pks);
				app.serverID = 1;

				String actdes = obj.getString("pointDesc");
				// 如果actdes无用的话,可根据action处理默认值
				if (actdes == null
						|| "".equals(actdes.trim())
						|| "null".equalsIgnoreCase(actdes.trim())) {
					switch (action) {
						case Action.ACTION_DOWNLOAD:
							actdes = "下载";
							break;
						case Action.ACTION_INSTALL:
							actdes = "下载并安装";
							break;
						case Action.ACTION_ACTIVE:
							actdes = "下载并运行";
							break;
						case Action.ACTION_ACTIVE_TWICE:
							actdes = "二次运行";
							break;

						default:
							break;
					}
				}
				app.actdes = actdes;
				recordAppList.add(app);
			}

		} catch (JSONException e) {
			// Apps added before the malformed entry stay in the list, and the list is still sorted
			// and returned.
			L.w(MainLoadCavasUtil.ADMOGO,
					"parsePublicCustomJson Exception or not have ads");
		}

		// Sorts by status from highest to lowest. Collections.sort is stable, so apps with equal
		// status keep their order: recorded apps first, then server order.
		Collections.sort(recordAppList, new Comparator<Apps>() {
			public int compare(Apps lhs, Apps rhs) {
				// 按status从大到小排序
				if (lhs.status < rhs.status) {
					return 1;
				} else if (lhs.status > rhs.status) {
					return -1;
				}
				return 0;
			}
		});

		return recordAppList;
	}

	/**
	 * Reports success as what=1 with an AppDetail in obj; every failure, including a non-200
	 * status, is an empty what=-1 message with no status or exception attached.
	 */
	public void getDetailJsonString(final String adid, final int nwid) {
		new Thread(new Runnable() {
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 超时设置
				HttpConnectionParams.setSoTimeout(httpParams, 30000);// 读取超时
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				String url = ""; // 在地址中添加动态参数是必须的

				// Unlike the list request, this URL carries the ad id, so adid must be the id
				// returned as app.id by the list.
				url = String.format(appDetailURL, MainLoadCavasManager.ADMOGO_KEY,
						DataLoader.uuid, adid);
				url = url.replace(" ", "%20");
				// Prepare a request object

				HttpGet httpGet = new HttpGet(url);
				try {
					/** 执行请求，取得响应结果 对象 **/
					HttpResponse httpResponse = httpClient.execute(httpGet);

					HttpEntity entity = httpResponse.getEntity();
					int status = httpResponse.getStatusLine().getStatusCode();
					L.v("offer", status);
					if (status == 200) {
						if (entity != null) {
							/** 获取响应内容的输入流来读取响应内容 **/

							String jsonString = EntityUtils.toString(entity);
							L.v("offer", jsonString);
							AppDetail detail = parseAppDetail(jsonString);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = detail;
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(-1);
					}

				} catch (ClientProtocolException e) {
					handler.sendEmptyMessage(-1);
					L.e(MainLoadCavasUtil.ADMOGO,
							"Caught ClientProtocolException in getAd()", e);
				} catch (IOException e) {
					handler.sendEmptyMessage(-1);
					L.e(MainLoadCavasUtil.ADMOGO,
							"Caught IOException in getAd()", e);
				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				L.e("finish", "finish");
			}
		}).start();
	}

	// 解析数据
	public AppDetail parseAppDetail(String jsonString) {

		AppDetail detail = new AppDetail();

		// A JSONException part way through returns a detail with only the fields read before the
		// failure, so callers may see empty fields rather than an error.
		try {
			if (jsonString == null) {
				return detail;
			}

			JSONObject json = new JSONObject(jsonString);
			JSONObject data = json.getJSONObject("data");
			detail.version = data.getString("version");
			detail.appDes = data.getString("appDesc");
			String url = data.getString("iconsDesc");
			url = Util.urlEncode(url);
			// no size
			detail.appIcon = url;
			// The detail response gives no size, so asize is always 0 here.
			detail.asize = 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return detail;

	}

	public void sendCount(Apps app, int type) {

		// The remote log is queued through DataSubmitor first, then the action is recorded
		// locally; type is formatted with %d into the action parameter.
		DataSubmitor submit = new DataSubmitor(context);
		String urlsubmit = String.format(submitURL, DataLoader.uuid, app.id,
				MainLoadCavasManager.ADMOGO_KEY, type, partnerID);
		submit.submitGet(new String[]{urlsubmit});
		AppTraceDao traceDao = new AppTraceDao(context);
		traceDao.traceApp(app, type);
	}

	/**
	 * Submits the install and active logs in one submitGet call, in that order, and traces both
	 * actions locally in the same order.
	 */
	public void sendCountForInstallAndActive(Apps app) {
		DataSubmitor submit = new DataSubmitor(context);

		String urlsubmit1 = String.format(submitURL, DataLoader.uuid, app.id,
				MainLoadCavasManager.ADMOGO_KEY, Action.ACTION_INSTALL, partnerID);
		String urlsubmit2 = String.format(submitURL, DataLoader.uuid, app.id,
				MainLoadCavasManager.ADMOGO_KEY, Action.ACTION_ACTIVE, partnerID);
		submit.submitGet(new String[]{urlsubmit1, urlsubmit2});
		AppTraceDao traceDao = new AppTraceDao(context);
		traceDao.traceApp(app, Action.ACTION_INSTALL);
		traceDao.traceApp(app, Action.ACTION_ACTIVE);
	}

}
