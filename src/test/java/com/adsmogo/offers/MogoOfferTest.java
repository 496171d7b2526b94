/*
 * Robolectric tests of MogoOffer's public calls as a host app makes them, against the servers the
 * base class provides as servers. They cover fetching and caching the configuration, failing over
 * between hosts, the offline fallback, opening the wall by weight or from a list, and the point
 * refresh that credits only rises in the wall score.
 */
package com.adsmogo.offers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.adsmogo.offers.obj.Offer;

import java.time.Duration;

import net.bradavo.show.MainLoadCavasActivity;
import net.bradavo.show.ScoreManager;
import net.bradavo.show.Wait;
import net.bradavo.show.WithStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AdServers;

/** MogoOffer as a host calls it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MogoOfferTest extends WithStandIn {

	Activity host;

	@Before
	public void setUp() {
		Wait.freshState();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * init finishes in the background, so this waits until the list has the expected size and the
	 * extra settings are parsed.
	 */
	private void init(String appId, final int offers) throws Exception {
		MogoOffer.init(host, appId);
		Wait.until(() -> MogoOffersManager.offersList.size() == offers && MogoOffer.mogoOffersManager.extra != null);
	}

	@Test
	public void initFetchesConfigurationOrHandlesEmpty() throws Exception {
		init("app-weight", 1);
		Offer offer = MogoOffersManager.offersList.get(0);
		assertEquals("w270", offer.nid);
		assertEquals(270, offer.type);
		assertEquals(100, offer.weight, 0);
		assertEquals(1, MogoOffer.mogoOffersManager.extra.offerType);
		assertEquals("2026-12-01 10:00:00", MogoOffer.mogoOffersManager.extra.timestamp);
		// The configuration is also kept in preferences named after the app ID, under the app ID
		// followed by cn512offer_config.
		assertTrue(host.getSharedPreferences("app-weight", Context.MODE_PRIVATE).getString("app-weightcn512offer_config", "").contains("w270"));

		// clear allows a second init with another app ID. An unknown ID yields an empty list, not
		// null.
		MogoOffer.clear(host);
		init("unknown-app", 0);
		assertEquals(0, MogoOffersManager.offersList.size());
	}

	@Test
	public void aConfigurationHostThatIsDownFailsOverToAnother() throws Exception {
		// With one configuration host marked down, init must still return the same offer from
		// another host.
		servers.down.add("cfg.adnet-a.example");
		try {
			init("app-weight", 1);
			assertEquals("w270", MogoOffersManager.offersList.get(0).nid);
		} finally {
			servers.down.clear();
		}
	}

	@Test
	public void offlineConfigurationWhenEveryServerFails() throws Exception {
		// With every server stopped, init must fall back to an offline configuration of two offers
		// and still cache it.
		servers.stop();
		try {
			init("offline-app", 2);
			assertEquals("en1", MogoOffersManager.offersList.get(0).nid);
			assertEquals(2, MogoOffer.mogoOffersManager.extra.offerType);
			assertTrue(host.getSharedPreferences("offline-app", Context.MODE_PRIVATE).getString("offline-appcn512offer_config", "").contains("en1"));
		} finally {
			// A new server set replaces the stopped one for whatever runs after this test.
			servers = AdServers.start();
		}
	}

	@Test
	public void showOfferByWeightCountsImpressionAndOpensWall() throws Exception {
		init("app-weight", 1);
		// With a single offer, showOffer opens the wall directly with the app key.
		MogoOffer.showOffer(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(MainLoadCavasActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("app-weight", intent.getStringExtra("key"));
		// The impression is sent in the background, so the test waits until the server has
		// recorded it.
		Wait.until(() -> servers.impressions.size() == 1);
		assertTrue(servers.impressions.get(0).contains("appid=app-weight&nid=w270&type=270"));
	}

	@Test
	public void showOfferListDialogOrHostCallback() throws Exception {
		init("app-list", 4);
		// With four offers, showOffer builds a dialog titled by setOfferListTitle. Its items are
		// the entrance message plus a Chinese numeral, 入口一 to 入口四.
		MogoOffer.setOfferListTitle("选择积分墙");
		MogoOffer.setOfferEntranceMsg("入口");
		MogoOffer.showOffer(host);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择积分墙", shadowOf(dialog).getTitle().toString());
		ListView list = (ListView) shadowOf(dialog).getView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("入口一", list.getAdapter().getItem(0));
		assertEquals("入口四", list.getAdapter().getItem(3));
		list.performItemClick(null, 0, 0);
		assertEquals(MainLoadCavasActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		final Object[] shown = new Object[2];
		// Once a host callback is set, showOffer gives it the same title and four items.
		MogoOffer.setMogoOfferListCallback((context, title, tips) -> {
			shown[0] = title;
			shown[1] = tips;
		});
		// The main looper is advanced 600 ms, so anything the first showing posted with a delay up
		// to that time has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		MogoOffer.showOffer(host);
		// The callback is static, so it is cleared here for the tests that follow.
		MogoOffer.setMogoOfferListCallback(null);
		assertEquals("选择积分墙", shown[0]);
		assertArrayEquals(new String[] { "入口一", "入口二", "入口三", "入口四" }, (String[]) shown[1]);
	}

	@Test
	public void refreshPointsCreditsRisesAfterBaseline() throws Exception {
		ScoreManager wall = new ScoreManager(host);
		wall.plusScore(25);
		final long[] reported = { -1 };
		// Registered before init so the first report, 0, is caught.
		MogoOffer.addPointCallBack(point -> reported[0] = point);
		init("app-weight", 1);
		Wait.until(() -> reported[0] == 0 && host.getSharedPreferences("platform_tmp_score", 0).getBoolean("Init270", false));
		assertEquals(25, host.getSharedPreferences("platform_tmp_score", 0).getInt("270", -1));

		wall.plusScore(15);
		MogoOffer.RefreshPoints(host);
		Wait.until(() -> reported[0] == 15);
		assertEquals(15, MogoOffer.getPoints(host));

		wall.minusScore(30);
		MogoOffer.RefreshPoints(host);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, MogoOffer.getPoints(host));

		wall.plusScore(35);
		MogoOffer.RefreshPoints(host);
		Wait.until(() -> MogoOffer.getPoints(host) == 20);
		// pointCallBack is a static field, so it is reset to null and later tests are not reported
		// to.
		assertNotNull(MogoOffer.pointCallBack);
		MogoOffer.addPointCallBack(null);
	}
}
