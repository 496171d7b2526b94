/*
 * Wraps Apache HttpClient to make one-shot GET and POST requests that return either the status
 * code or the UTF-8 body of a 200 response. Each request builds a fresh DefaultHttpClient with the
 * instance's timeout and keeps it in the httpClient field. The status-code and content methods
 * shut down that client's connection manager and clear the field once the response has been read.
 * Failures are logged through L and become null content or a -1 status instead of exceptions. The
 * String and header overloads only build the request object and then delegate to the HttpGet or
 * HttpPost versions.
 */
package net.bradavo.show.util;

import com.adsmogo.offers.util.MogoOffersUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AdsMogoNetWorkHelper {
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout of every client
	 * built here; 30000 unless the int constructor sets it.
	 */
	private int timeOut = 30000;
	/**
	 * Client of the latest request, set by executeGetType and executePostType and shut down and
	 * nulled by the methods that read the response; calling an execute method on its own leaves it
	 * open.
	 */
	private HttpClient httpClient;

	public AdsMogoNetWorkHelper() {
	}

	public HttpGet getHttpGet(String url, List<NameValuePair> parameterList,
			String charset) {
		HttpGet httpGet = null;
		if (null != url && null != parameterList) {

			String parameterString = URLEncodedUtils
					.format(parameterList, charset);
			if (!url.endsWith("?")) {
				url = url + "?" + parameterString;
			} else {
				url = url + parameterString;
			}

			httpGet = new HttpGet(url);

		}
		return httpGet;
	}

	/**
	 * Returns null when url or params is null; otherwise the parameters become a form-encoded
	 * request body.
	 */
	public HttpPost getHttpPost(String url, List<NameValuePair> params)
			throws UnsupportedEncodingException {

		HttpPost httpPost = null;

		if (null != url && null != params) {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params);
			httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
		}

		return httpPost;
	}

	public AdsMogoNetWorkHelper(int _timeOut) {
		timeOut = _timeOut;
	}

	/**
	 * Builds a new client whose connect and read timeouts are both timeOut, stores it in
	 * httpClient, then runs the request. Any exception is logged and yields null, so callers test
	 * for null instead of catching.
	 */
	public HttpResponse executeGetType(HttpGet httpGet) {

		HttpParams myParas = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParas, timeOut);// 设置超时
		HttpConnectionParams.setSoTimeout(myParas, timeOut);// 设置超时

		httpClient = new DefaultHttpClient(myParas);
		HttpResponse httpRep = null;
		try {
			httpRep = httpClient.execute(httpGet);
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO,
					"AdsMogoNetWorkHelper executeGetType url="
							+ httpGet.getURI() + ":" + e.getMessage());
		}

		return httpRep;
	}

	/**
	 * Returns the response status code, or -1 when the request produced no response, and releases
	 * the client either way.
	 */
	public int getStatusCodeByGetType(HttpGet httpGet) {

		int statusCode = -1;

		HttpResponse httpRep = executeGetType(httpGet);
		if (null != httpRep) {
			statusCode = httpRep.getStatusLine().getStatusCode();
		} else {
			statusCode = -1;
		}

		// Shutting down the connection manager closes the connection that the unread response
		// still holds.
		if (null != httpClient) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

		return statusCode;
	}

	/**
	 * Returns the body decoded as UTF-8 only for status 200. Any other status, a missing response,
	 * or an exception while reading gives null. The client is released in every case.
	 */
	public String getContentByGetType(HttpGet httpGet) {

		String content = null;

		try {

			HttpResponse httpRep = executeGetType(httpGet);

			if (null != httpRep
					&& (httpRep.getStatusLine().getStatusCode() == 200)) {
				L.i(MogoOffersUtil.ADSMOGO, "HttpGet StatusCode is  200 ");
				content = EntityUtils.toString(httpRep.getEntity(), "UTF-8");
			} else {

				L.e(MogoOffersUtil.ADSMOGO,
						"HttpGet StatusCode is not 200 ");

			}

		} catch (Exception e) {

			L.e(MogoOffersUtil.ADSMOGO,
					"Exception in getContentByGetType " + e.getMessage());
		}

		if (null != httpClient) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

		return content;
	}

	public int getStatusCodeByGetType(String url) {
		HttpGet httpGet = new HttpGet(url);
		return getStatusCodeByGetType(httpGet);
	}

	public String getContentByGetType(String url) {
		HttpGet httpGet = new HttpGet(url);
		return getContentByGetType(httpGet);
	}

	/**
	 * Each map entry is added as a request header; a null or empty map sends none.
	 */
	public int getStatusCodeByGetType(String url, HashMap<String, String> headers) {
		HttpGet httpGet = new HttpGet(url);
		if (null != headers && headers.size() > 0) {
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				httpGet.addHeader(key, headers.get(key));
			}
		}

		return getStatusCodeByGetType(httpGet);
	}

	public String getContentByGetType(String url, HashMap<String, String> headers) {
		HttpGet httpGet = new HttpGet(url);
		if (null != headers && headers.size() > 0) {
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				httpGet.addHeader(key, headers.get(key));
			}
		}

		return getContentByGetType(httpGet);

	}

	/**
	 * Posts with no extra headers and an empty body.
	 */
	public String getContentByPostType(String uri) {
		return getContentByPostType(uri, null, null);
	}

	/**
	 * The body is written when the request is sent: a ContentProducer wrapped in an EntityTemplate
	 * writes requestJson as UTF-8 text. The result follows the rules of
	 * getContentByPostType(HttpPost).
	 */
	public String getContentByPostType(String uri, final String requestJson, HashMap<String, String> headers) {

		HttpPost httpPost = new HttpPost(uri);

		if (null != headers && headers.size() > 0) {
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				httpPost.addHeader(key, headers.get(key));
			}
		}

		ContentProducer cp = new ContentProducer() {
			public void writeTo(OutputStream outstream) throws IOException {
				Writer writer = new OutputStreamWriter(outstream, "UTF-8");
				// 无请求体时发送空内容
				if (null != requestJson) {
					writer.write(requestJson);
				}
				writer.flush();
				// Closing the writer also closes the output stream that HttpClient handed in.
				writer.close();
			}
		};

		HttpEntity postEntity = new EntityTemplate(cp);
		httpPost.setEntity(postEntity);

		return getContentByPostType(httpPost);
	}

	/**
	 * Same contract as getContentByGetType: the UTF-8 body for status 200, otherwise null, and the
	 * client is released afterwards.
	 */
	public String getContentByPostType(HttpPost httpPost) {

		String content = null;

		try {

			HttpResponse httpRep = executePostType(httpPost);

			if (null != httpRep  && httpRep.getStatusLine().getStatusCode() == 200) {

				L.i(MogoOffersUtil.ADSMOGO, "HttpPost StatusCode is  200 ");

				content = EntityUtils
						.toString(httpRep.getEntity(), "UTF-8");
			} else {
				L.i(MogoOffersUtil.ADSMOGO,
						"HttpPost StatusCode is not 200 ");
				
			}

		} catch (Exception e) {
			L.i(MogoOffersUtil.ADSMOGO,
					"Exception in getContentByPostType(HttpPost httpPost) " + e);
		}

		if (null != httpClient) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

		return content;
	}

	/**
	 * POST counterpart of executeGetType: a fresh client with timeOut, kept in httpClient, and
	 * null on any exception.
	 */
	public HttpResponse executePostType(HttpPost httpPost) {
		// 设置连接网络
		HttpParams myParas = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParas, timeOut);// 设置超时

		HttpConnectionParams.setSoTimeout(myParas, timeOut);// 设置超时

		httpClient = new DefaultHttpClient(myParas);

		HttpResponse httpRep = null;
		try {
			httpRep = httpClient.execute(httpPost);
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO,
					"Exception in ExecuteGetType", e);

		}
		return httpRep;
	}

}
