/*
 * Provides four static helpers: an MD5 hex digest of a string, a two-letter lower-case country
 * code, a check of that code against a fixed allowlist, and a conversion from density-independent
 * pixels to screen pixels. getCountryCode picks its source by the phone's device id. If there is
 * an id, it reads the network country; if not, it reads the default locale. Whichever candidate it
 * gets must pass a two-letter pattern and then isCountryCode, and it becomes "cn" otherwise. The
 * two pixel overloads share one rule, and the int form calls the double form.
 */
package net.bradavo.show.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainLoadCavasUtil {
	/**
	 * Public and mutable; Util passes it as the log tag for its warnings and info messages.
	 */
	public static String ADMOGO = "MainLoadCavas";

	/**
	 * MD5 digest of the string as lower-case hex; an all-zero IMEI is
	 * doubled and padded instead of hashed.
	 */
	public static String convertToHex(String data) {
		// Stays "" for null or empty input and when MD5 is unavailable, so callers get "" rather
		// than null.
		String ret = "";
		try {
			if (!TextUtils.isEmpty(data)) {
				// For this fixed input the result is 15 + 15 + 2 = 32 characters, the same length
				// as the hex digest produced below.
				if (data.equals("000000000000000")) {
					ret = data + data + "00";
				} else {
					// String.getBytes() with no argument encodes with the platform default
					// charset, so the digest depends on that charset for non-ASCII input.
					byte[] tempData = data.getBytes();
					MessageDigest md = MessageDigest.getInstance("MD5");
					tempData = md.digest(tempData);
					StringBuffer buf = new StringBuffer();
					for (int offset = 0; offset < tempData.length; offset++) {
						// Java bytes are signed (-128..127); adding 256 maps them to 0..255, for
						// example -1 becomes 255 and prints as "ff".
						int value = tempData[offset];
						if (value < 0)
							value += 256;
						// Pads to two hex digits per byte, for example 10 gives "0a" instead of
						// "a"; 16 digest bytes therefore always give 32 characters.
						if (value < 16)
							buf.append("0");
						buf.append(Integer.toHexString(value));
					}
					ret = buf.toString();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// On failure ret keeps its initial "".
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Always returns a lower-case code that matched the pattern and is in the allowlist, or "cn".
	 * Example: a device with an id on a network reporting "US" gives "us". A locale country "XK"
	 * passes the pattern but fails isCountryCode, so it gives "cn".
	 */
	public static String getCountryCode(Context ctx) {
		String countryCode = "cn".toLowerCase();
		// matches() tests the whole string, so only exactly two lower-case ASCII letters pass; ""
		// or "usa" fail.
		final String regex = "[a-z][a-z]";
		final Pattern pattern = Pattern.compile(regex);

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// Without a usable device id the network country is never consulted and only the default
		// locale is tried.
		if (imei == null || imei.equals("000000000000000")) {
			countryCode = Locale.getDefault().getCountry().toLowerCase();
			if (pattern.matcher(countryCode).matches()) {
				countryCode = countryCode.toLowerCase();
				if (!isCountryCode(countryCode))
					countryCode = "cn";
			} else {
				countryCode = "cn";
			}
		} else {
			// Lower-cased before the pattern check because the pattern accepts lower-case letters
			// only.
			countryCode = tm.getNetworkCountryIso();
			countryCode = countryCode.toLowerCase();
			if (pattern.matcher(countryCode).matches()) {
				if (!isCountryCode(countryCode))
					countryCode = "cn";
			} else {
				// Second source when the network value is not two letters, for example an empty
				// string; it goes through the same pattern and allowlist checks.
				countryCode = Locale.getDefault().getCountry().toLowerCase();

				if (pattern.matcher(countryCode).matches()) {
					countryCode = countryCode.toLowerCase();
					if (!isCountryCode(countryCode))
						countryCode = "cn";
				} else {
					countryCode = "cn";
				}
			}
		}

		return countryCode;
	}

	/**
	 * Case-insensitive membership test: the input is upper-cased before lookup, so "us" and "US"
	 * both match. The map is rebuilt on every call and only its keys matter. A null code throws
	 * NullPointerException.
	 */
	public static boolean isCountryCode(String code) {
		HashMap<String, Boolean> countryCodeMap = new HashMap<String, Boolean>();
		countryCodeMap.put("AO", true);
		countryCodeMap.put("AF", true);
		countryCodeMap.put("AL", true);
		countryCodeMap.put("DZ", true);
		countryCodeMap.put("AD", true);
		countryCodeMap.put("AI", true);
		countryCodeMap.put("AG", true);
		countryCodeMap.put("AR", true);
		countryCodeMap.put("AM", true);
		countryCodeMap.put("AU", true);
		countryCodeMap.put("AT", true);
		countryCodeMap.put("AZ", true);
		countryCodeMap.put("BS", true);
		countryCodeMap.put("BH", true);
		countryCodeMap.put("BD", true);
		countryCodeMap.put("BB", true);
		countryCodeMap.put("BY", true);
		countryCodeMap.put("BE", true);
		countryCodeMap.put("BZ", true);
		countryCodeMap.put("BJ", true);
		countryCodeMap.put("BM", true);
		countryCodeMap.put("BO", true);
		countryCodeMap.put("BW", true);
		countryCodeMap.put("BR", true);
		countryCodeMap.put("BN", true);
		countryCodeMap.put("BG", true);
		countryCodeMap.put("BF", true);
		countryCodeMap.put("MM", true);
		countryCodeMap.put("BI", true);
		countryCodeMap.put("CM", true);
		countryCodeMap.put("CA", true);
		countryCodeMap.put("CF", true);
		countryCodeMap.put("TD", true);
		countryCodeMap.put("CL", true);
		countryCodeMap.put("CN", true);
		countryCodeMap.put("CO", true);
		countryCodeMap.put("CG", true);
		countryCodeMap.put("CK", true);
		countryCodeMap.put("CR", true);
		countryCodeMap.put("CU", true);
		countryCodeMap.put("CY", true);
		countryCodeMap.put("CZ", true);
		countryCodeMap.put("DK", true);
		countryCodeMap.put("DJ", true);
		countryCodeMap.put("DO", true);
		countryCodeMap.put("EC", true);
		countryCodeMap.put("EG", true);
		countryCodeMap.put("SV", true);
		countryCodeMap.put("EE", true);
		countryCodeMap.put("ET", true);
		countryCodeMap.put("FJ", true);
		countryCodeMap.put("FI", true);
		countryCodeMap.put("FR", true);
		countryCodeMap.put("GF", true);
		countryCodeMap.put("GA", true);
		countryCodeMap.put("GM", true);
		countryCodeMap.put("GE", true);
		countryCodeMap.put("DE", true);
		countryCodeMap.put("GH", true);
		countryCodeMap.put("GI", true);
		countryCodeMap.put("GR", true);
		countryCodeMap.put("GD", true);
		countryCodeMap.put("GU", true);
		countryCodeMap.put("GT", true);
		countryCodeMap.put("GN", true);
		countryCodeMap.put("GY", true);
		countryCodeMap.put("HT", true);
		countryCodeMap.put("HN", true);
		countryCodeMap.put("HK", true);
		countryCodeMap.put("HU", true);
		countryCodeMap.put("IS", true);
		countryCodeMap.put("IN", true);
		countryCodeMap.put("ID", true);
		countryCodeMap.put("IR", true);
		countryCodeMap.put("IQ", true);
		countryCodeMap.put("IE", true);
		countryCodeMap.put("IL", true);
		countryCodeMap.put("IT", true);
		countryCodeMap.put("JM", true);
		countryCodeMap.put("JP", true);
		countryCodeMap.put("JO", true);
		countryCodeMap.put("KH", true);
		countryCodeMap.put("KZ", true);
		countryCodeMap.put("KE", true);
		countryCodeMap.put("KR", true);
		countryCodeMap.put("KW", true);
		countryCodeMap.put("KG", true);
		countryCodeMap.put("LA", true);
		countryCodeMap.put("LV", true);
		countryCodeMap.put("LB", true);
		countryCodeMap.put("LS", true);
		countryCodeMap.put("LR", true);
		countryCodeMap.put("LY", true);
		countryCodeMap.put("LI", true);
		countryCodeMap.put("LT", true);
		countryCodeMap.put("LU", true);
		countryCodeMap.put("MO", true);
		countryCodeMap.put("MG", true);
		countryCodeMap.put("MW", true);
		countryCodeMap.put("MY", true);
		countryCodeMap.put("MV", true);
		countryCodeMap.put("ML", true);
		countryCodeMap.put("MT", true);
		countryCodeMap.put("MU", true);
		countryCodeMap.put("MX", true);
		countryCodeMap.put("MD", true);
		countryCodeMap.put("MC", true);
		countryCodeMap.put("MN", true);
		countryCodeMap.put("MS", true);
		countryCodeMap.put("MA", true);
		countryCodeMap.put("MZ", true);
		countryCodeMap.put("NA", true);
		countryCodeMap.put("NR", true);
		countryCodeMap.put("NP", true);
		countryCodeMap.put("NL", true);
		countryCodeMap.put("NZ", true);
		countryCodeMap.put("NI", true);
		countryCodeMap.put("NE", true);
		countryCodeMap.put("NG", true);
		countryCodeMap.put("KP", true);
		countryCodeMap.put("NO", true);
		countryCodeMap.put("OM", true);
		countryCodeMap.put("PK", true);
		countryCodeMap.put("PA", true);
		countryCodeMap.put("PG", true);
		countryCodeMap.put("PY", true);
		countryCodeMap.put("PE", true);
		countryCodeMap.put("PH", true);
		countryCodeMap.put("PL", true);
		countryCodeMap.put("PF", true);
		countryCodeMap.put("PT", true);
		countryCodeMap.put("PR", true);
		countryCodeMap.put("QA", true);
		countryCodeMap.put("RO", true);
		countryCodeMap.put("RU", true);
		countryCodeMap.put("LC", true);
		countryCodeMap.put("VC", true);
		countryCodeMap.put("SM", true);
		countryCodeMap.put("ST", true);
		countryCodeMap.put("SA", true);
		countryCodeMap.put("SN", true);
		countryCodeMap.put("SC", true);
		countryCodeMap.put("SL", true);
		countryCodeMap.put("SG", true);
		countryCodeMap.put("SK", true);
		countryCodeMap.put("SI", true);
		countryCodeMap.put("SB", true);
		countryCodeMap.put("SO", true);
		countryCodeMap.put("ZA", true);
		countryCodeMap.put("ES", true);
		countryCodeMap.put("LK", true);
		countryCodeMap.put("LC", true);
		countryCodeMap.put("VC", true);
		countryCodeMap.put("SD", true);
		countryCodeMap.put("SR", true);
		countryCodeMap.put("SZ", true);
		countryCodeMap.put("SE", true);
		countryCodeMap.put("CH", true);
		countryCodeMap.put("SY", true);
		countryCodeMap.put("TW", true);
		countryCodeMap.put("TJ", true);
		countryCodeMap.put("TZ", true);
		countryCodeMap.put("TH", true);
		countryCodeMap.put("TG", true);
		countryCodeMap.put("TO", true);
		countryCodeMap.put("TT", true);
		countryCodeMap.put("TN", true);
		countryCodeMap.put("TR", true);
		countryCodeMap.put("TM", true);
		countryCodeMap.put("UG", true);
		countryCodeMap.put("UA", true);
		countryCodeMap.put("AE", true);
		countryCodeMap.put("GB", true);
		countryCodeMap.put("US", true);
		countryCodeMap.put("UY", true);
		countryCodeMap.put("UZ", true);
		countryCodeMap.put("VE", true);
		countryCodeMap.put("VN", true);
		countryCodeMap.put("YE", true);
		countryCodeMap.put("YU", true);
		countryCodeMap.put("ZA", true);
		countryCodeMap.put("ZW", true);
		countryCodeMap.put("ZR", true);
		countryCodeMap.put("ZM", true);

		return countryCodeMap.containsKey(code.toUpperCase());
	}

	/**
	 * The double result is cast to int, which truncates toward zero. For example, 10 dp at density
	 * 1.5 gives 15, and 3 dp at density 1.33 gives 3.99, which becomes 3.
	 */
	public static int convertToScreenPixels(int dipPixels, double density) {

		return (int) convertToScreenPixels((double) dipPixels, density);
	}

	public static double convertToScreenPixels(double dipPixels, double density) {
		// A density of zero or below, such as the -1.0 that Util uses for "not yet read", leaves
		// the value unscaled.
		return (density > 0) ? density * dipPixels : dipPixels;
	}
}
