/*
 * Robolectric tests of the offer adapters as MogoOffer drives them, with local ad servers started
 * through AdServers. The first test walks through init, opening walls by list index, the general
 * wall with its details, paying through ScoreManager, and seeing the points in the host. The
 * others check spending against the wall balance and what clear resets. Each test starts from
 * Wait.freshState, so static state from earlier tests does not carry over.
 */
package com.adsmogo.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.adsmogo.offers.adapters.AduuOfferAdapter;
import com.adsmogo.offers.adapters.MogoOfferAdapter;
import com.adsmogo.offers.adapters.MogoOffersAdapter;
import com.adsmogo.offers.obj.Offer;

import net.bradavo.show.MainLoadCavasActivity;
import net.bradavo.show.MainLoadCavasManager;
import net.bradavo.show.MainLoadCavasView;
import net.bradavo.show.ScoreManager;
import net.bradavo.show.Wait;
import net.bradavo.show.obj.Apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServers;

/** The adapters of offers 270, 267, -1 and of a type whose SDK is absent (224). */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	@Test
	public void adaptersOpenTheirWallsAndReportPoints() throws Exception {
		// Stopped in finally, so a failing assert still frees the servers.
		AdServers servers = AdServers.start();
		try {
			Wait.freshState();
			final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			MogoOffer.init(host, "app-list");
			// init completes in the background. The test waits for the Init-1 flag in
			// platform_tmp_score and then expects Init267 to be set as well.
			Wait.until(() -> host.getSharedPreferences("platform_tmp_score", 0).getBoolean("Init-1", false));
			assertEquals(true, host.getSharedPreferences("platform_tmp_score", 0).getBoolean("Init267", false));

			// For app-list, index 3 starts nothing. Indexes 1 and 0 start an activity that carries
			// the key app-list and leave serverID at 0.
			MogoOffer.showSingleOffer(host, 3);
			assertNull(shadowOf(host).getNextStartedActivity());
			MogoOffer.showSingleOffer(host, 1);
			assertEquals("app-list", shadowOf(host).getNextStartedActivity().getStringExtra("key"));
			MogoOffer.showSingleOffer(host, 0);
			assertEquals("app-list", shadowOf(host).getNextStartedActivity().getStringExtra("key"));
			assertEquals(0, MainLoadCavasManager.serverID);

			// Index 2 switches to server ID 4 and the platform key before it starts the wall.
			MogoOffer.showSingleOffer(host, 2);
			assertEquals(4, MainLoadCavasManager.serverID);
			assertEquals("platform-key", MainLoadCavasManager.PLATFORM_KEY);
			Intent general = shadowOf(host).getNextStartedActivity();
			// Robolectric records a started intent instead of launching it, so the wall is built
			// from that intent here.
			MainLoadCavasActivity wall = Robolectric.buildActivity(MainLoadCavasActivity.class, general).setup().get();
			MainLoadCavasView view = (MainLoadCavasView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
			// The list has header views, so the rows are read from the wrapped adapter.
			final ListAdapter rows = ((HeaderViewListAdapter) view.listView.getAdapter()).getWrappedAdapter();
			// The general list has four rows, and each already carries its detail text.
			Wait.until(() -> rows.getCount() == 4);
			Apps notes = (Apps) rows.getItem(0);
			assertEquals("Write notes and lists, kept on the phone.", notes.appDetail.appDes);

			// Paying under server ID 4 goes to yjf_score. The refreshed wall therefore shows 150
			// while the plain score stays 0.
			new ScoreManager(wall).checkPlusScore(notes, notes.action);
			wall.sendBroadcast(new Intent(MainLoadCavasActivity.ACTION));
			Wait.until(() -> view.scoreText.getText().toString().equals("150 分"));
			assertEquals(0, new ScoreManager(wall).getScore());
			// RefreshPoints passes the rise on to the host, whose balance then reads 150.
			MogoOffer.RefreshPoints(host);
			Wait.until(() -> MogoOffer.getPoints(host) == 150);
		} finally {
			servers.stop();
		}
	}

	@Test
	public void adaptersSpendUpToTheBalanceEvenBeforeAnyFetch() throws Exception {
		Wait.freshState();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MogoOffer.init(host, "no-such-app");
		// The adapters' cached balances are zeroed, so spending cannot rely on an earlier fetch.
		MogoOffersAdapter.mogoPoint = 0;
		AduuOfferAdapter.aduuPoint = 0;
		ScoreManager wall = new ScoreManager(host);
		// Each round adds 50 to a balance that the previous round left at 0. Spending 30 leaves
		// 20, and spending 30 and then 20 more ends at 0.
		for (int type : new int[] { 270, 267 }) {
			Offer offer = new Offer();
			offer.type = type;
			MogoOfferAdapter adapter = MogoOfferAdapter.getAdapter(host, offer);
			wall.plusScore(50);
			adapter.spendPoints(host, 30);
			assertEquals(20, wall.getScore());
			adapter.spendPoints(host, 30);
			adapter.spendPoints(host, 20);
			assertEquals(0, wall.getScore());
		}
	}

	@Test
	public void clearResetsOnceOnlySetUpAndOffers() throws Exception {
		Wait.freshState();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MogoOffer.mogoOffersManager = new MogoOffersManager(host, "my-key");
		Offer mogo = new Offer();
		mogo.type = 270;
		MogoOffersManager.offersList.add(mogo);
		MogoOfferAdapter.getAdapter(host, mogo);
		MainLoadCavasManager.setAdMogoKey("changed");
		// A second getAdapter for the same offer leaves the changed key in place, so setup ran
		// only once.
		MogoOfferAdapter.getAdapter(host, mogo);
		assertEquals("changed", MainLoadCavasManager.ADMOGO_KEY);

		MogoOffer.clear(host);
		assertNull(MogoOffersManager.offersList);
		MogoOffer.RefreshPoints(host);
		MogoOfferAdapter.getAdapter(host, mogo);
		assertEquals("my-key", MainLoadCavasManager.ADMOGO_KEY);
	}
}
