/*
 * Follows the path a host app takes to open the wall, with no server running at first. openOffer
 * on a plain activity must start the wall with the key as its "key" extra, and a theme set before
 * that must be stored (blue is 4). When the list request fails the wall shows the retry text. Once
 * AdServers has started, clicking that text hides it, shows the progress at once and loads four
 * rows.
 */
package net.bradavo.show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServers;

/** The wall's failure path: no server answers, then "重新加载" loads the list once one does. */
@RunWith(RobolectricTestRunner.class)
public class WallErrorTest {

	@Test
	public void unreachableServerShowsRetry() throws Exception {
		Wait.freshState();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MainLoadCavasManager.setTitleTheme(host, MainLoadCavasManager.OFFER_TITLE_THEME_BLUE);
		MainLoadCavasManager.setAdMogoKey("app-weight");
		MainLoadCavasManager.openOffer(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals("app-weight", intent.getStringExtra("key"));

		final MainLoadCavasActivity wall = Robolectric.buildActivity(MainLoadCavasActivity.class, intent).setup().get();
		// With no Params saved, the title falls back to this default text.
		assertEquals("下载免费应用赚积分", wall.titleText.getText().toString());
		assertEquals(4, new Config(wall).getInt("cs"));
		Wait.until(() -> wall.offerView.emptyErrorText.getVisibility() == View.VISIBLE);
		assertEquals("请求失败，请检查您的设备，重新加载", wall.offerView.emptyErrorText.getText().toString());

		AdServers servers = AdServers.start();
		try {
			wall.offerView.emptyErrorText.performClick();
			assertEquals(View.GONE, wall.offerView.emptyErrorText.getVisibility());
			assertEquals(View.VISIBLE, wall.offerView.emptyProgress.getVisibility());
			Wait.until(() -> WallTest.rows(wall) == 4);
		} finally {
			servers.stop();
		}
	}
}
