/*
 * Checks the host's own point balance. It covers adding, an overspend that is refused and leaves
 * the balance unchanged, a successful spend, and the callback report after each change. It uses
 * the application context and an app ID with no configuration.
 */
package com.adsmogo.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.bradavo.show.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's points. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	@Test
	public void addSpendAndCallback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MogoOffer.init(app, "no-such-app");
		final long[] reported = { -1 };
		MogoOffer.addPointCallBack(point -> reported[0] = point);

		MogoOffer.addPoints(app, 50);
		assertEquals(50, MogoOffer.getPoints(app));
		assertFalse(MogoOffer.spendPoints(app, 80));
		assertEquals(50, MogoOffer.getPoints(app));
		// The report arrives in the background, so the test waits for it rather than asserting at
		// once.
		Wait.until(() -> reported[0] == 50);

		assertTrue(MogoOffer.spendPoints(app, 20));
		Wait.until(() -> reported[0] == 30);
		assertEquals(30, MogoOffer.getPoints(app));
	}
}
