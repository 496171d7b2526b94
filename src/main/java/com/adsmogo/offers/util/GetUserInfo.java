/*
 * Gathers device, SIM, network, app and locale facts through static methods that read from a
 * Context or from static build properties. Telephony identifiers are padded with zeros to fixed
 * lengths, so callers get a string even without READ_PHONE_STATE, and getDeviceID joins the padded
 * device id with the Wi-Fi MAC. Hardware facts come from running cat on /proc files through run,
 * and app facts from the PackageManager. Many results are cached in static fields and never
 * refreshed. Most failures are caught and turned into empty strings, zeros or defaults rather than
 * thrown.
 */
package com.adsmogo.offers.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bradavo.show.util.L;

public class GetUserInfo {
    /**
     * Most of these static fields cache a value on its first successful lookup and keep it for the
     * life of the process, so later calls ignore the context they are given; where a lookup
     * throws, some getters store a default and others leave the field unset so the next call
     * retries.
     */
    private static String mcc;
    private static String mnc;
    private static String memoryInfo;
    private static String CPUInfo;
    private static String deviceName;
    private static String mAndroidId;
    /**
     * Minus one marks the version code as not yet read, so a package whose real version code is -1
     * would be queried on every call.
     */
    private static int versionCode = -1;
    private static String screenSize;
    private static String applicationName;
    private static String versionName;
    private static String ipAddress;
    private static String packageName;
    private static String languageCountry;

    public static String getDeviceName() {
        deviceName = Build.MODEL;
        return deviceName;
    }

    public static String getImei(final Context context) {
        String imei = "";
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final StringBuffer tmDevice =  new StringBuffer();
        try {
            if (isPermission(context, android.Manifest.permission.READ_PHONE_STATE)){
                tmDevice.append(tm.getDeviceId());
            }
        } catch (final Exception e) {
            L.w(MogoOffersUtil.ADSMOGO, "Failed to as IMEI：" + e.getMessage());
        }
        // Pads to at least 15 characters, so no permission, no id or a refused read gives 15 zeros.
        while(tmDevice.length() < 15) {
            tmDevice.append("0");
        }
        imei = tmDevice.toString();
        // StringBuffer.append of a null id writes the four letters null; after padding that is
        // null plus eleven zeros, and replacing it with 0000 leaves fifteen zeros.
        imei = imei.replace("null", "0000");
        return imei;
    }
    public static String getOS(){
        return android.os.Build.VERSION.RELEASE;
    }
    public static String getDeviceID(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final StringBuffer tmDevice = new StringBuffer();
        try {
            if (isPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                tmDevice.append(tm.getDeviceId());
            }
            while (tmDevice.length() < 15) {
                tmDevice.append("0");
            }
            tmDevice.append(":");
            String macAdd = getIDByMAC(context);
            // Strips colons, so a MAC such as 02:00:00:00:00:00 becomes the twelve digits
            // 020000000000; a null or empty MAC becomes twelve zeros instead.
            if (!TextUtils.isEmpty(macAdd)){
                macAdd = macAdd.replace(":", "");
            }else{
                macAdd = "000000000000";
            }
            tmDevice.append(macAdd);
            tmDevice.append(":");
            // Worked length: a 15-character id, two colons and 12 MAC digits make 29 characters,
            // so three zeros bring it to 32; a longer id is never cut back.
            while(tmDevice.length() < 32) {
                tmDevice.append("0");
            }
        } catch (final Exception e) {
            // An exception part way through returns whatever the buffer already holds, still with
            // null replaced by zeros.
            e.printStackTrace();
            L.w(MogoOffersUtil.ADSMOGO, "Failed to take mac as IMEI");
        }
        String imei =tmDevice.toString();
        imei = imei.replace("null", "0000");
        return imei;
    }
    public static boolean isPermission(Context context, String permition){
        PackageManager pm = context.getPackageManager();
        // Checks the permission as granted to this app's own package.
        if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permition, context.getPackageName())) {
            return true;
        }
        return false;
    }
    public static String getIDByMAC(final Context context) {
        String macid = null;
        try {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macid = wifiInfo.getMacAddress();
        } catch (final Exception e) {
            L.i(MogoOffersUtil.ADSMOGO, "Could not read MAC, forget to include ACCESS_WIFI_STATE permission?", e);
        }
        // Returns null when the Wi-Fi service, its connection info or the MAC cannot be read,
        // since the catch leaves macid untouched.
        return macid;
    }
    public static String getNetworkType(Context context) {

        String networkType="";
        final ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
        //NetworkType: Wifi = 2 Mobile = 1 no network = 0
        if (networkinfo != null) {
            // Type names other than mobile and wifi, such as ethernet, are returned as the raw
            // name rather than a digit.
            networkType = networkinfo.getTypeName();
            if (networkType.equalsIgnoreCase("mobile")) {
                networkType = "1";
            } else if (networkType.equalsIgnoreCase("wifi")) {
                networkType = "2";
            }
        } else {
            networkType = "0";
        }
        return networkType;
    }
    public static String getBrand(){
        return android.os.Build.BRAND;
    }
    public static String getOperators(Context context)
    {
        // Retrieve the operator codes
        String result = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC and MNC digits; an empty result becomes five zeros.
        String mno = tm.getSimOperator();
        if ( mno.equals("") || mno == null )
            mno = "00000";
        result = mno;
        return result;
    }

    /* CPU information */
    public static synchronized String GetCPUInfo () {
        // Filled once; when run reads nothing, no processor line is found and the cached result is
        // &cc=1&cm= with an empty MIPS value.
        if (CPUInfo == null){
            try{
                String str1="/system/bin/cat";
                String str2="/proc/cpuinfo";
                String[] cmd={str1,str2};
                String cpuIn=run(cmd, "/system/bin/");
                String[] cpuTotalInfo =cpuIn.split("\n");
                String[] cpuInfo;
                int cpuProcessorCount = 0;
                String cpuMIPS ="";
                for (int i = 0; i < cpuTotalInfo.length; i++){
                    // Each line is split on a tab, colon and space, so a line reading processor, a
                    // tab, then : 3 gives key processor and value 3; later matching lines
                    // overwrite earlier ones.
                    cpuInfo =cpuTotalInfo[i].split("\t: ");
                    if (cpuInfo[0].equals("processor")){
                        // A non-numeric value throws NumberFormatException, which the IOException
                        // catch does not stop, so it leaves the method and the cache stays empty.
                        cpuProcessorCount = Integer.parseInt(cpuInfo[1]);
                    }
                    if (cpuInfo[0].equals("BogoMIPS")){
                        cpuMIPS = cpuInfo[1];
                    }
                }
                // The last processor line holds the highest zero-based index, so index 3 gives a
                // count of four and a fragment such as &cc=4&cm= followed by the last BogoMIPS
                // value.
                cpuProcessorCount = cpuProcessorCount +1;
                CPUInfo = "&cc="+ cpuProcessorCount + "&cm=" + cpuMIPS;
            }catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return CPUInfo;
    }

    /* Internal memory information by means of reading the /proc/meminfo this file in the linux system, extracting the specific system of internal memory information*/
    public static synchronized String getMemoryInfo(Context context){
        // Cached only after a full parse; any exception, such as a first line with no colon,
        // leaves the field null for a retry.
        if (memoryInfo == null){
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            try {
                String str1="/system/bin/cat";
                String str2="/proc/meminfo";
                String[] cmd={str1,str2};
                String memoryTotalInfo =run(cmd, "/system/bin/");
                // Keeps only the first line of /proc/meminfo; for MemTotal: 1907344 kB the part
                // after the colon, stripped of tabs and spaces and lowercased, is 1907344kb.
                String memInfo = memoryTotalInfo =memoryTotalInfo.split("\n")[0];
                String[] memTotal = memInfo.split(":");
                memInfo = memTotal[1];
                memInfo = memInfo.replace("\t", "");
                memInfo = memInfo.replace(" ", "");
                memoryInfo= memInfo.toLowerCase();
            }catch(Exception e ){
                L.i("fetch_process_info", "ex="+e.toString());
            }
        }
        return memoryInfo;
    }

    /**
     * Runs the command with stderr merged into stdout and returns all output as one string; on any
     * failure it returns whatever was read so far, possibly empty. The process and its streams are
     * released in the end.
     */
    public static synchronized String run(String[] cmd, String workDirectory)throws IOException {
        // Being static and synchronized on the class, it runs one command at a time and shares its
        // lock with GetCPUInfo and getMemoryInfo, which call it while already holding that lock.
        String resultRun="";
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            if (workDirectory != null){
                processBuilder.directory(new File(workDirectory));
            }
            // Merging stderr into stdout lets one read loop drain all output, so the child cannot
            // block on a full error pipe.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            InputStream input = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = input.read(buffer)) != -1){
                resultRun = resultRun +(new String(buffer, 0, count));
            }
            if (input != null){
                input.close();
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return resultRun;
    }

    private static String getLocalIPAddress() {
        try {
            // Returns the first non-loopback address in interface enumeration order, which may be
            // IPv6; with none found or a SocketException it returns an empty string.
            for (final Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIPAddr = intf
                        .getInetAddresses(); enumIPAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIPAddr
                            .nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (final SocketException ex) {
            L.e("Error", ex.toString());
        }
        return "";
    }

    private static boolean mathStr(final String regex, final String str) {
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(str);
        // matches requires the whole string to fit the pattern, not just a part; the pattern is
        // compiled anew on every call.
        return matcher.matches();
    }

    public static String getPackageName(Context context) {
        packageName = packageName == null ? context.getPackageName() : packageName;
        return packageName;
    }


    public static String getVersionName(final Context context) {
        if (versionName == null) {
            try {
                // Spaces become %20 so the name can go into a URL, e.g. 1.2 beta becomes
                // 1.2%20beta.
                versionName = context.getPackageManager().getPackageInfo(
                        getPackageName(context), 0).versionName.replace(" ", "%20");
            } catch (final Exception e1) {
                // A missing package, or one without a version name, gives "1.0".
                versionName = "1.0";
            }
        }
        return versionName;
    }

    public static String getApplicationName(Context context) {
        if (applicationName == null) {
            try {
                applicationName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
            } catch (Exception e) {
                // Any failure caches an empty string, so the label is not looked up again.
                applicationName = "";
            }
        }
        return applicationName;
    }

    public static int getVersionCode(final Context context) {
        if (versionCode == -1) {
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        getPackageName(context), 0);
                versionCode = pinfo.versionCode;
            } catch (final PackageManager.NameNotFoundException e1) {
                versionCode = 1;
            }
        }
        return versionCode;
    }

    public static String getScreenSize(Context context){
        if (screenSize == null) {
            final WindowManager WM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = WM.getDefaultDisplay().getWidth();
            int height = WM.getDefaultDisplay().getHeight();
            // Puts the shorter side first so the result does not depend on orientation: a 1920 by
            // 1080 landscape display gives 1080*1920.
            if (width > height){
                screenSize = height+"*" + width;
            }else{
                screenSize = width +"*" + height;
            }
        }
        return screenSize;
    }
    public static String getScreenWidth(Context context){
        String sWH = "";
        try {
            sWH = getScreenSize(context);
            // The part before the asterisk is the shorter screen side, not necessarily the current
            // width; an exception from the size lookup leaves an empty string.
            sWH = sWH.split("\\*")[0];
        }catch (Exception ex){
        }
        return sWH;
    }

    public static String getScreenHeight(Context context){
        String sWH = "";
        try {
            sWH = getScreenSize(context);
            // The part after the asterisk is the longer side, e.g. 1920 from 1080*1920.
            sWH = sWH.split("\\*")[1];
        }catch (Exception ex){
        }
        return sWH;
    }

    public static String getProvidersName(Context context) {
        String ProvidersName = "";
        // Returns the unique subscriber ID, eg IMSI for GSM phones.
        String IMSI = getImsi(context);
        // The operator is identified by the first five digits
        if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
            ProvidersName = "China Mobile";
        } else if (IMSI.startsWith("46001")) {
            ProvidersName = "China Unicom";
        } else if (IMSI.startsWith("46003")) {
            ProvidersName = "China Telecom";
        }
        // An IMSI that getImsi padded with zeros matches no prefix, so unreadable SIMs and other
        // operators both give an empty string.
        return ProvidersName;
    }
    public static String getImsi(Context context){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final StringBuffer ImsiStr = new StringBuffer();
        try {
            if (isPermission(context, android.Manifest.permission.READ_PHONE_STATE)){
                // A null subscriber id appends nothing, so the padding below turns it into fifteen
                // zeros.
                ImsiStr.append(tm.getSubscriberId() == null ? "" : tm.getSubscriberId());
            }
        } catch (final Exception e) {
            e.printStackTrace();
            L.w(MogoOffersUtil.ADSMOGO, "Failed Get IMSI");
        }
        while(ImsiStr.length() < 15) {
            ImsiStr.append("0");
        }
        return ImsiStr.toString();
    }

    public static String getMccInfo(Context context) {
        try {
            if (mcc == null) {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String networkOperator = tel.getNetworkOperator();

                if (networkOperator != null) {
                    // For an operator such as 46000 this takes 460; a shorter or empty operator
                    // string throws, the catch returns an empty string and mcc stays null for a
                    // retry.
                    mcc = networkOperator.substring(0, 3);
                }
            }
            return (mcc == null ? "" : mcc);
        }catch (Exception ex){

        }
        return "";
    }

    public static String getAndroidId(Context appContext) {
        if (mAndroidId != null) {
            return mAndroidId;
        }

        mAndroidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // If for some reason we get a null
        if (mAndroidId == null) {
            // Falls back to the Settings.System key; if that is null too, null is returned and the
            // lookup repeats on the next call.
            mAndroidId = Settings.System.getString(appContext.getContentResolver(), Settings.System.ANDROID_ID);
        }

        return mAndroidId;
    }

    public static String getMncInfo(Context context) {
        try {
            if (mnc == null) {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // MCC+MNC of the registered network; the MNC follows the three-digit MCC
                String networkOperator = tel.getNetworkOperator();
                if (networkOperator != null) {
                    // Takes everything after the third character, so 46000 gives 00; a string
                    // shorter than three characters throws and is retried later, while exactly
                    // three caches an empty MNC.
                    mnc = networkOperator.substring(3);
                }
            }
            return (mnc == null ? "" : mnc);
        }catch (Exception ex){

        }
        return "";
    }

    public static String getCell(Context context) {
        String cell = "";
        try {
            TelephonyManager mTelNet = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The cast assumes a GSM location; any other cell location type throws
            // ClassCastException, which the empty catch turns into an empty string.
            GsmCellLocation location = (GsmCellLocation)mTelNet.getCellLocation();
            if(location == null)
                return cell;
            cell = location.getCid()+"";
        } catch(Exception e) {
        }
        return cell;
    }

    public static String getLac(Context context) {
        String lac = "";
        try {
            TelephonyManager mTelNet = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            GsmCellLocation location = (GsmCellLocation)mTelNet.getCellLocation();
            if(location == null)
                return lac;
            // Like getCell, returns a decimal string, or an empty string on a null location or any
            // exception.
            lac = location.getLac()+"";
        } catch(Exception e) {
        }
        return lac;
    }

    public static String getLineNumber(Context context) {
        String lineNum = "";
        try {
            TelephonyManager mTelNet = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            lineNum = mTelNet.getLine1Number();
            // A null number, or a call that throws before assigning, leaves an empty string.
            if( lineNum == null)
                lineNum = "";
        } catch(Exception e) {
            L.e(MogoOffersUtil.ADSMOGO, "get getLineNumber err:"+e.getMessage());
        }
        return lineNum;
    }

    public static boolean IsCanUseSdCard() {
        try {
            // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            L.e(MogoOffersUtil.ADSMOGO, "get IsCanUseSdCard err:"+e);
            return false;
        }
    }

    public static String getLanguageCountry() {
        // The built value always contains an underscore, so once set it is never empty and the
        // locale is read only once, e.g. zh_CN.
        if (!TextUtils.isEmpty(languageCountry)){
            return languageCountry;
        }
        languageCountry = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        return languageCountry;
    }

    public static String getLocationFromGPSOrNET(Activity activity){
        LocationManager loctionManager;
        String contextService = Context.LOCATION_SERVICE;
        loctionManager = (LocationManager) activity.getSystemService(contextService);
        Location location = null;
        String provider = "";
        String la = "";
        try {
            provider = LocationManager.GPS_PROVIDER;
            // Uses only the last known fixes, GPS first and network as fallback, and never
            // requests a new one.
            location = loctionManager.getLastKnownLocation(provider);
            if (location == null){
                provider = LocationManager.NETWORK_PROVIDER;
                location = loctionManager.getLastKnownLocation(provider);
            }
            if (location != null){
                // Latitude and longitude are joined by a space, e.g. 39.9 116.4; no fix, or an
                // exception such as a missing location permission, gives an empty string.
                la = location.getLatitude() + " " + location.getLongitude();
            }
        }catch (Exception ex){
        }
        return la;
    }
}
