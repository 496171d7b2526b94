/*
 * Checks when the title theme may change and how score visibility is decided on the wall and
 * detail screens. A theme set after the first wall has opened is not stored. So the yellow theme
 * set before it stays in Config under "cs", and the wall's title is drawn black. Score visibility
 * follows the "ss" config value, but MogoOffer.setMogoOfferScoreVisible overrides it. The test
 * refreshes each screen's title to apply a change.
 */
package net.bradavo.show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.adsmogo.offers.MogoOffer;

import net.bradavo.show.obj.Apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings: score visibility and the title theme (the key the wall sends: WallErrorTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void themeOnlyBeforeFirstWallAndScoreVisibility() throws Exception {
		Wait.freshState();
		Context context = RuntimeEnvironment.getApplication();
		MainLoadCavasManager.setTitleTheme(context, 9);
		MainLoadCavasManager.setTitleTheme(context, MainLoadCavasManager.OFFER_TITLE_THEME_YELLOW);
		MainLoadCavasActivity wall = WallTest.openWall("no-server-needed");
		// Set after the wall has opened, so blue is ignored.
		MainLoadCavasManager.setTitleTheme(context, MainLoadCavasManager.OFFER_TITLE_THEME_BLUE);
		assertEquals(MainLoadCavasManager.OFFER_TITLE_THEME_YELLOW, new Config(context).getInt("cs"));
		assertEquals(Color.BLACK, wall.titleText.getCurrentTextColor());

		new Config(context).setConfig("ss", 1);
		wall.offerView.refreshTitle();
		assertEquals(View.VISIBLE, wall.scoreText.getVisibility());
		// The static flag hides the score even though "ss" is 1. It stays set until changed, which
		// is why the detail screen below opens with the score hidden.
		MogoOffer.setMogoOfferScoreVisible(false);
		wall.offerView.refreshTitle();
		assertEquals(View.INVISIBLE, wall.scoreText.getVisibility());

		Apps app = new Apps();
		app.appName = "Stub Notes";
		app.pkName = "com.stub.notes";
		app.desction = "";
		Intent intent = new Intent(context, MainLoadCavasDetailActivity.class).putExtra("Apps", app);
		MainLoadCavasDetailActivity detail = Robolectric.buildActivity(MainLoadCavasDetailActivity.class, intent).setup().get();
		assertEquals(View.INVISIBLE, detail.scoreText.getVisibility());
		assertEquals(Color.BLACK, detail.titleText.getCurrentTextColor());
		MogoOffer.setMogoOfferScoreVisible(true);
		detail.offerDetailView.refreshTitle();
		assertEquals(View.VISIBLE, detail.scoreText.getVisibility());
	}
}
