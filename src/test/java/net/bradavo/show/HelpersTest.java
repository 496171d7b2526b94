/*
 * Checks the library's static helpers by calling them directly under Robolectric and comparing
 * fixed results: URL encoding, hex digests, country codes, number parsing, installed-package
 * lookup, pixel scaling, device identifiers and the defaults used when device details are absent.
 * Only the last test needs a server; it starts AdServers itself, stops it in a finally block, and
 * then calls again to see what comes back when nothing listens.
 */
package net.bradavo.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.adsmogo.offers.MogoOffersManager;
import com.adsmogo.offers.util.GetUserInfo;

import net.bradavo.show.util.AdsMogoNetWorkHelper;
import net.bradavo.show.util.AdsMogoScreenCalc;
import net.bradavo.show.util.MainLoadCavasUtil;
import net.bradavo.show.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServers;

/** The rules of the helpers that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void encodingHashesAndCountryCodes() {
		// Only the non-ASCII characters are escaped, each as its UTF-8 bytes, so two characters
		// give six escapes; the scheme, slashes, space and ampersand stay as written, so this is
		// not form encoding.
		assertEquals("http://a.b/%E4%B8%8B%E8%BD%BD x&y", Util.urlEncode("http://a.b/下载 x&y"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MainLoadCavasUtil.convertToHex("abc"));
		// The copy in MogoOffersManager must give the same 32-digit result as the one in
		// MainLoadCavasUtil.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MogoOffersManager.convertToHex("abc"));
		assertEquals("00000000000000000000000000000000", MainLoadCavasUtil.convertToHex("000000000000000"));
		assertEquals("", MainLoadCavasUtil.convertToHex(""));
		assertTrue(MainLoadCavasUtil.isCountryCode("cn"));
		assertFalse(MainLoadCavasUtil.isCountryCode("xx"));
		// A decimal string gives 0 rather than 12, and null gives 0 rather than throwing;
		// parseDouble keeps the fraction.
		assertEquals(0, Util.parseInt("12.5"));
		assertEquals(0, Util.parseInt(null));
		assertEquals(12.5, Util.parseDouble("12.5"), 0);
	}

	@Test
	public void packagesPixelsAndDeviceIds() {
		Context context = RuntimeEnvironment.getApplication();
		// The lookup ignores case, so "Com.A" matches "|com.a|". It also needs the whole name
		// between pipes, so "com.a" does not match inside "|com.ab|".
		assertTrue(Util.isAppInstalled(context, "Com.A", "|com.a|b|"));
		assertFalse(Util.isAppInstalled(context, "com.a", "|com.ab|"));
		// getInstalledPackages returns the same pipe-delimited form that isAppInstalled searches,
		// and that list includes the running package.
		assertTrue(Util.getInstalledPackages(context).contains("|" + context.getPackageName() + "|"));
		// 3 × 1.5 = 4.5 comes back as 4, so the fraction is dropped; a density of -1 leaves 3
		// unchanged.
		assertEquals(4, AdsMogoScreenCalc.convertToScreenPixels(3, 1.5));
		assertEquals(3, AdsMogoScreenCalc.convertToScreenPixels(3, -1));
		assertEquals(4, MainLoadCavasUtil.convertToScreenPixels(3, 1.5));
		// Robolectric's default screen density is 1.0, so 10 stays 10.
		assertEquals(10, Util.getScreenPixels(context, 10));
		// Under Robolectric the IMEI comes back as fifteen zeros, and Util.getDeviceID, 32
		// characters long, begins with that value.
		assertEquals("000000000000000", GetUserInfo.getImei(context));
		assertEquals(32, Util.getDeviceID(context).length());
		assertTrue(Util.getDeviceID(context).startsWith("000000000000000"));
		// GetUserInfo.getDeviceID has a different format from Util's: it is still 32 characters,
		// but has colons at indexes 15 and 28.
		String id = GetUserInfo.getDeviceID(context);
		assertEquals(32, id.length());
		assertEquals(':', id.charAt(15));
		assertEquals(':', id.charAt(28));
	}

	@Test
	public void missingDeviceDetailsGiveDefaults() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric supplies no memory details here, and the helper returns null instead of
		// throwing.
		assertNull(GetUserInfo.getMemoryInfo(context));
		// Clearing the version name in the shadow package info makes getVersionName fall back to
		// "1.0".
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;
		assertEquals("1.0", GetUserInfo.getVersionName(context));
	}

	@Test
	public void getAndPostAgainstTheStandIn() throws Exception {
		// AdServers answers getinfo.ashx with config-app-weight.json, which holds a "rations"
		// entry; any other path on the host falls through to 404.
		String url = "http://cfg.adnet-a.example/getinfo.ashx?appid=app-weight";
		AdServers servers = AdServers.start();
		try {
			AdsMogoNetWorkHelper helper = new AdsMogoNetWorkHelper(5000);
			assertTrue(helper.getContentByGetType(url).contains("\"rations\""));
			assertTrue(helper.getContentByPostType(url, "{}", null).contains("\"rations\""));
			assertEquals(200, helper.getStatusCodeByGetType(url));
			// A 404 gives null content.
			assertNull(helper.getContentByGetType("http://cfg.adnet-a.example/nothing"));
		} finally {
			servers.stop();
		}
		// Once the server is stopped the connection fails, so content is null and the status code
		// is -1.
		assertNull(new AdsMogoNetWorkHelper(5000).getContentByGetType(url));
		assertEquals(-1, new AdsMogoNetWorkHelper(5000).getStatusCodeByGetType(url));
	}
}
