/*
 * Collects device and environment helpers that read state from the Android framework. There is dp
 * scaling with a density cached in a static field, and lenient number parsing. There are
 * installed-app checks, either direct or against a pipe-delimited package list. Other helpers test
 * for download files in a per-app external storage folder, or read phone identifiers, network
 * type, operator prefix, OS version and a meta-data key. The three-argument isAppInstalled expects
 * the string built by getInstalledPackages. getDeviceID combines getImei with the Wi-Fi MAC from
 * getIDByMAC.
 */
package net.bradavo.show.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import net.bradavo.show.obj.Apps;

public class Util 
{
	/**
	 * -1.0 means the density has not been read yet. getScreenPixels sets it once and reuses it
	 * afterwards, so a 1.0 set by the low-SDK or error path also sticks for later calls.
	 */
	public static double density = -1.0;
	public static String installedPks = "";
	public static int getScreenPixels(Context context, int dipPixels) 
	{
		
    	try
    	{
	    	// Reads this app's target SDK from its own ApplicationInfo, not the device's SDK
	    	// level.
	    	int sdkVersion = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), 0).targetSdkVersion;
			// Apps targeting SDK levels below 4 get no density scaling,
			// so one density-independent pixel is taken as one pixel.
			if (sdkVersion < 4) 
			{
				density = 1.0;
			} else {
				if (density == -1.0)
				{
					DisplayMetrics dm = new DisplayMetrics();
					dm = context.getResources().getDisplayMetrics();
					density = dm.density;
				}
			}
		} catch (Exception e) {
			// Any failure falls back to density 1.0, which makes the scaling below an identity,
			// and that value stays cached.
			L.e("", "get density error", e);
			density = 1.0;
		} 
		// Truncating cast, for example density 2.0 and 15 dp give 30, while 1.5 and 5 dp give 7.
		return (int)((density > 0) ? density * dipPixels : dipPixels);
	}
    
    /**
     * Returns 0 for null (the NullPointerException from toString is caught), for non-numeric text
     * and for values outside int range. For example "12" gives 12 and "1.5" gives 0, so a real 0
     * cannot be told from a failure.
     */
    public static int parseInt(Object obj)
	{
		int i = 0;
		try
		{
			i = Integer.parseInt(obj.toString());
		}catch(Exception e){}
		
		return i;
	}
	
	/**
	 * Same lenient rule as parseInt: "1.5" gives 1.5, while "abc" or null give 0.
	 */
	public static double parseDouble(Object obj)
	{
		double i = 0;
		try
		{
			i = Double.parseDouble(obj.toString());
		}catch(Exception e){}
		
		return i;
	}
	
    /**
     * 是否安装某个软件
     */
    public static boolean isAppInstalled(Context context,String pkName) 
    {
    	boolean bol = false;
		try
		{
			// The lookup throws NameNotFoundException for an unknown package, and the catch turns
			// that into false. The flag also matches packages that were removed but still have
			// data kept.
			context.getPackageManager().getApplicationInfo(pkName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		}catch(Exception e){}
		return bol;
	}
    
    /**
     * Produces "|pkgA|pkgB|", with every name enclosed in pipes. An empty package list gives just
     * "|".
     */
    public static String getInstalledPackages(Context context)
    {
    	 StringBuilder pkBuilder = new StringBuilder();
    	 List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
    	 // The leading pipe lets each name, including the first, be matched as "|name|".
    	 pkBuilder.append("|");
    	 for (int i = 0; i < packs.size(); i++) 
    	 {
    	    PackageInfo p = packs.get(i);
    	    pkBuilder.append(p.packageName);
    	    pkBuilder.append("|");
    	 }
    	 
    	 return pkBuilder.toString();
    }
    
    /**
     * 是否安装某个软件
     */
    public static boolean isAppInstalled(Context context,String pkName,String packages) 
    {
    	boolean bol = false;
		try
		{
			
			// Matching the pipe-wrapped name stops prefixes from matching. For example, with
			// "|com.a.b|com.c|", "COM.C" is found case-insensitively but "com.a" is not. A null
			// list or name throws inside the try and yields false.
			if(packages.toLowerCase().contains("|"+pkName.toLowerCase()+"|"))
				return true;
		}catch(Exception e){}
		return bol;
	}
    
    /**
     * Percent-encodes only characters in the range 0x4E00 up to, but not including, 0x9EAF, using
     * URLEncoder's platform-default charset. Every other character, including spaces and reserved
     * URL characters, is copied unchanged.
     */
    public static String urlEncode(String s)
	{
		StringBuilder sb = new StringBuilder();
		int n = 0;    
		for ( int i = 0; i < s.length(); i++ )     
		{    
		  n = s.charAt(i);
		  if ( 0x4e00 <= n && n < 0x9EAF )     
		  {    
			sb.append(URLEncoder.encode((char)n+""));
		  }    
		  else     
		  {    
		    sb.append((char)n);
		  }    
		}
		return sb.toString();
	}
	/**
	 * 是否已经下载完
	 */
	public static boolean isAppDownloadeds(Context context,Apps app) 
	{
		boolean bol = false;
		try
		{
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState()  
			.equals(Environment.MEDIA_MOUNTED);    
			// Without mounted external storage the file cannot exist, so the method answers false.
			if(!sdCardExist)
			{
				return bol;
			}
			sdDir = Environment.getExternalStorageDirectory();
			
			// The cache folder is scoped by the host app's package name; a finished download is
			// "<pkName>.apk" and an in-progress one is "<pkName>.apk.tmp".
			String dowloadPaths = sdDir.getAbsolutePath()+"/"+"Mogo/Offer/Cache/"+
			"/"+context.getApplicationContext().getPackageName()+"/";
			
			//********** file is exist ***********
			File file= new File(dowloadPaths+app.pkName+".apk");
			if(file.exists())
			{
				bol = true;
			}
			
		}catch(Exception e){e.printStackTrace();}
		return bol;
	}
	
	/**
	 * 删除正在下载的slient包
	 */
	public static void deleteDownloadingApp(Context context,Apps app)
	{
		try
		{
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState()  
			.equals(Environment.MEDIA_MOUNTED);    
			if(!sdCardExist)
			{
				return;
			}
			sdDir = Environment.getExternalStorageDirectory();
			
			String dowloadPaths = sdDir.getAbsolutePath()+"/"+"Mogo/Offer/Cache/"+
			"/"+context.getApplicationContext().getPackageName()+"/";
			
			//********** file is exist ***********
			File file= new File(dowloadPaths+app.pkName+".apk.tmp");
			if(file.exists())
			{
				// Only the partial ".apk.tmp" file is removed; a finished ".apk" for the same
				// package is left alone.
				file.delete();
			}
			
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * 下载中
	 */
	public static boolean isAppDownloading(Context context,Apps app) 
	{
		boolean bol = false;
		try
		{
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState()  
			.equals(Environment.MEDIA_MOUNTED);    
			if(!sdCardExist)
			{
				return bol;
			}
			sdDir = Environment.getExternalStorageDirectory();
			
			String dowloadPaths = sdDir.getAbsolutePath()+"/"+"Mogo/Offer/Cache/"+
			"/"+context.getApplicationContext().getPackageName()+"/";
			
			//********** file is exist ***********
			File file= new File(dowloadPaths+app.pkName+".apk.tmp");
			if(file.exists())
			{
				bol = true;
			}
			
		}catch(Exception e){e.printStackTrace();}
		
		// Logs the result only for this one package name; other packages are not logged.
		if(app.pkName.equals("com.oupeng.mini.android"))
		{
			L.v("bol","/"+bol);
		}
		
		
		return bol;
	}
	
	/**
	 * 是否已经下载完
	 */
	public static boolean isAppDownloaded(Context context,String pkName) 
	{
		boolean bol = false;
		try
		{
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState()  
			.equals(Environment.MEDIA_MOUNTED);    
			if(!sdCardExist)
			{
				return bol;
			}
			sdDir = Environment.getExternalStorageDirectory();
			
			String dowloadPaths = sdDir.getAbsolutePath()+"/"+"Mogo/Offer/Cache/"+
			"/"+context.getApplicationContext().getPackageName()+"/";
			
			//********** file is exist ***********
			File file= new File(dowloadPaths+pkName+".apk");
			if(file.exists())
			{
				bol = true;
			}
			
		}catch(Exception e){e.printStackTrace();}
		return bol;
	}
	
	public static String getDeviceID(Context context)
	{
		StringBuffer tmDevice = new StringBuffer();
		
		try
		{
			// getImei always yields at least 15 characters, so the MAC starts at index 15 or
			// later.
			tmDevice.append(getImei(context));
			
			String macAdd = getIDByMAC(context);
			
			// Colons are removed so a MAC contributes 12 hex characters; when none can be read, 12
			// zeros take its place.
			if(!TextUtils.isEmpty(macAdd))
				macAdd = macAdd.replace(":", "");
			else
				macAdd = "000000000000";
			
			tmDevice.append(macAdd);
			
			// Pads to 32 characters. For example, a 15-character IMEI plus a 12-character MAC
			// gives 27, and five zeros are appended; longer parts are not cut.
			while(tmDevice.length()<32)
			{
				tmDevice.append("0");
			}
			
		}catch (Exception ex) {
			ex.printStackTrace();
			L.w(MainLoadCavasUtil.ADMOGO, "Failed to take mac as IMEI");
		}
		L.e(tmDevice);
		return tmDevice.toString();
	}
	
	
	public static String getLocalIpAddress() 
	{    
		try 
		{    
			// Returns the first non-loopback address in interface enumeration order, which may be
			// IPv4 or IPv6. It returns null when there is none or on a SocketException.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();    
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr .hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();  
					
					if (!inetAddress.isLoopbackAddress()) 
					{  
						return inetAddress.getHostAddress().toString();  
					}    
				}
			}    
		} 
		catch (SocketException ex)
		{    
			L.e("WifiPreference IpAddress", ex.toString());    
		}    
		return null;    
	}
	
	public static String getImei(Context context)
	{    
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuffer ImeiStr = new StringBuffer();
		try 
		{
			// The id is read only when READ_PHONE_STATE is granted; otherwise the buffer stays
			// empty and the padding below yields 15 zeros.
			if(Util.isPermission(context,"android.permission.READ_PHONE_STATE"))
			{
				String id = tm.getDeviceId();
				ImeiStr.append(id == null ? "" : id);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			L.w(MainLoadCavasUtil.ADMOGO, "Failed Get IMEI");
		}
		
		// Ids shorter than 15 are right-padded with zeros, and longer ids are left as-is. A refused
		// read is padded too.
		while(ImeiStr.length()<15)
		{
			ImeiStr.append("0");
		}
		return ImeiStr.toString();
	}
	
	public static String getImsi(Context context)
	{    
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuffer ImsiStr = new StringBuffer();
		try 
		{
			if(Util.isPermission(context,"android.permission.READ_PHONE_STATE"))
			{
				// Same permission gate as getImei; a null subscriber id adds nothing.
				ImsiStr.append(tm.getSubscriberId() == null ? "" : tm.getSubscriberId());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			L.w(MainLoadCavasUtil.ADMOGO, "Failed Get IMSI");
		}
		// Pads to 15 characters, so getOR and getOperator always receive at least five characters
		// from this method.
		while(ImsiStr.length() < 15)
		{
			ImsiStr.append("0");
		}
		return ImsiStr.toString();
	}
	
	public static boolean isPermission(Context ctx, String name) 
    {  
         PackageManager packageManager = ctx.getPackageManager();  
         // Checks this app's own package, so the answer is about permissions granted to the host
         // app.
         if(packageManager.checkPermission(name, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED)  
         {
              return true;  
         } 
         else 
         {  
              return false;  
         }  
    }
	
	/**
	 * Returns the Wi-Fi MAC or null. If Wi-Fi was neither enabled nor enabling and
	 * CHANGE_WIFI_STATE is granted, it turns Wi-Fi on to read the MAC. The finally block then
	 * turns it off again.
	 */
	private static String getIDByMAC(Context context)
	{
		String macAddress = null;
		boolean isOpened = false;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
		try
		{
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
					wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
			{
				isOpened = true;
			}
			
			if (isOpened == false && (isPermission(context, "android.permission.CHANGE_WIFI_STATE") == true))
			{
	            wifiManager.setWifiEnabled(true);
			}
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
			macAddress = wifiInfo.getMacAddress();  
		}
		catch (Exception ex)
		{
			L.i(MainLoadCavasUtil.ADMOGO, "Could not read MAC, forget to include ACCESS_WIFI_STATE permission?", ex);
		}
		finally
		{
			// Runs after both success and exception, so Wi-Fi that this method switched on is
			// switched back off.
			if (isOpened == false && (isPermission(context, "android.permission.CHANGE_WIFI_STATE") == true))
			{
		            wifiManager.setWifiEnabled(false);
			}
		}
		
		return macAddress;
	}
	
	/**
	 * 获取手机分辨率
	 * **/
	public static String getResolution(Context context) {
		String rn = "";
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		// Current display metrics in pixels, width first, for example "1080x1920"; it changes with
		// orientation.
		rn = String.valueOf(dm.widthPixels) + "x"
				+ String.valueOf(dm.heightPixels);
		return rn;
	}

	/**
	 * 获取手机分辨率
	 * **/
	public static String getScreenSize(Context context) {
		String rn = "";
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		// Same computation as getResolution.
		rn = String.valueOf(dm.widthPixels) + "x"
				+ String.valueOf(dm.heightPixels);
		return rn;
	}
	
	/**
	 * 获取网络方式
	 * **/
	public static String getNT(Context context) {
		String typeName = "";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// No active network gives ""; otherwise the framework type name, lower-cased, such as
		// "wifi" or "mobile".
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null) {
			typeName = info.getTypeName();
			if (typeName != null) {
				typeName = typeName.toLowerCase();
			} else {
				typeName = "";
			}
		}
		return typeName;
	}

	/**
	 * 获取网络状态
	 * 
	 * **/
	public static String getNetType(Context context) {
		String typeName = "";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Same computation as getNT.
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null) {
			typeName = info.getTypeName();
			if (typeName != null) {
				typeName = typeName.toLowerCase();
			} else {
				typeName = "";
			}
		}
		return typeName;
	}

	/**
	 * 获取运营商代码
	 * **/
	public static String getOR(Context context, String imsi) {
		String or = "";
		// An IMSI begins with the country and network codes, and this keeps its first five
		// characters. Inputs shorter than five give "00000", and a null imsi throws.
		if (imsi.length() >= 5) {
			or = imsi.substring(0, 5);
		} else {
			or = "00000";
		}
		return or;
	}
	
	/**
	 * 获取运营商代码
	 * **/
	public static String getOperator(Context context, String imsi) {
		String or = "";
		// Same rule as getOR.
		if (imsi.length() >= 5) {
			or = imsi.substring(0, 5);
		} else {
			or = "00000";
		}
		return or;
	}
	
	/**
	 * 获取手机操作系统版本
	 * **/
	public static String getOS(Context context) {
		String os = "";
		// The user-visible release string, such as "4.4.2", not the numeric API level.
		os = Build.VERSION.RELEASE;
		return os;
	}
	
	/**
	 * 获取手机操作系统版本
	 * **/
	public static String getOSInfo(Context context) {
		String os = "";
		os = Build.VERSION.RELEASE;
		return os;
	}
	
	public static String getAdMogoKey(Context context)
	{
		// The "activity" looked up is the runtime class of the given context, so this only finds
		// activity meta-data when the context is a declared activity.
		String packageName = context.getPackageName();
		String activityName = context.getClass().getName();
		
		PackageManager pm = context.getPackageManager();
		Bundle bundle = null;
		
		try 
		{
			ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(packageName, activityName), PackageManager.GET_META_DATA);
			bundle = activityInfo.metaData;
			// If the activity has meta-data, its value is returned, or null when ADMOGO_KEY is
			// absent, and the application meta-data is not consulted.
			if (bundle != null)
				return bundle.getString("ADMOGO_KEY");
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// An activity that is not found ends the lookup with null here, before the
			// application-level meta-data is tried.
			return null;
		}
		
		try 
		{
			// Reached only when the activity exists but has no meta-data bundle at all.
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			bundle = appInfo.metaData;
			if (bundle != null)
				return bundle.getString("ADMOGO_KEY");
			else
				return null;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return null;
		}
	}
}
