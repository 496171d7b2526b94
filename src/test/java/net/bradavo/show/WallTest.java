/*
 * Exercises the wall and detail activities against AdServers, which WithStandIn runs for the whole
 * class. Before any wall opens, setUp saves Params: a page size of 2, the score name used in the
 * title and row texts, the score shown and the green theme. Helpers open a wall by key and read
 * rows through the list's wrapped adapter. The tests cover paging with the footer, the 605 error
 * for an unknown key, row recycling, the detail screen and the general offer path.
 */
package net.bradavo.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.MogoOffersManager;
import com.adsmogo.offers.adapters.MogoOfferAdapter;
import com.adsmogo.offers.obj.Offer;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.obj.Params;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wall and detail screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallTest extends WithStandIn {

	@Before
	public void setUp() {
		Wait.freshState();
		Params params = new Params();
		params.title = "赚金币";
		params.pageSize = 2;
		params.scoreName = "金币";
		params.scoreRate = 2;
		params.ss = 1;
		params.cs = MainLoadCavasManager.OFFER_TITLE_THEME_GREEN;
		params.us = 1;
		// Written after freshState, so the wall reads these values instead of defaults when it
		// opens.
		new Config(RuntimeEnvironment.getApplication()).setParams(params);
	}

	static MainLoadCavasActivity openWall(String key) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainLoadCavasActivity.class).putExtra("key", key);
		return Robolectric.buildActivity(MainLoadCavasActivity.class, intent).setup().get();
	}

	/**
	 * Counts the wrapped adapter, so header and footer views are not included.
	 */
	static int rows(MainLoadCavasActivity wall) {
		return ((HeaderViewListAdapter) wall.listView.getAdapter()).getWrappedAdapter().getCount();
	}

	static MainLoadCavasItemView row(MainLoadCavasActivity wall, int position) {
		// The position goes through the header-wrapping adapter, so it matches data rows only
		// while the list has no header views; a footer position would fail the cast.
		return (MainLoadCavasItemView) wall.listView.getAdapter().getView(position, null, wall.listView);
	}

	@Test
	public void listsAppsWithPagingFooter() throws Exception {
		final MainLoadCavasActivity wall = openWall("app-weight");
		// A page size of 2 gives two rows first.
		Wait.until(() -> rows(wall) == 2);
		assertEquals("赚金币", wall.titleText.getText().toString());
		// The score starts at 0 after freshState and is shown with the configured score name.
		assertEquals("0 金币", wall.scoreText.getText().toString());
		assertEquals("Stub Notes", row(wall, 0).appNameText.getText().toString());
		assertEquals("下载送300金币", row(wall, 0).scorePayText.getText().toString());
		assertEquals("下载并运行送150金币", row(wall, 1).scorePayText.getText().toString());
		assertEquals(1, wall.listView.getFooterViewsCount());
		assertEquals("更 多 推 荐", wall.offerView.footerView.textView.getText().toString());

		// The footer loads the next page, and once all four rows are loaded the footer is removed.
		wall.offerView.footerView.performClick();
		Wait.until(() -> rows(wall) == 4);
		assertEquals("Stub Broken", row(wall, 3).appNameText.getText().toString());
		assertEquals(0, wall.listView.getFooterViewsCount());
	}

	@Test
	public void unknownKeyShows605() throws Exception {
		// AdServers answers 605 when no config file exists for the appId.
		final MainLoadCavasActivity wall = openWall("no-such-key");
		Wait.until(() -> wall.offerView.emptyErrorText.getVisibility() == View.VISIBLE);
		assertEquals("请求失败，无效APP，错误代码605", wall.offerView.emptyErrorText.getText().toString());
		wall.offerView.emptyErrorText.performClick();
		// Clicking the 605 text leaves it visible, unlike the network-failure text in
		// WallErrorTest, which hides and reloads.
		assertEquals(View.VISIBLE, wall.offerView.emptyErrorText.getVisibility());
	}

	@Test
	public void recycledRowShowsTheInstalledState() throws Exception {
		final MainLoadCavasActivity wall = openWall("app-weight");
		Wait.until(() -> rows(wall) == 2);
		ListAdapter rows = ((HeaderViewListAdapter) wall.listView.getAdapter()).getWrappedAdapter();
		((Apps) rows.getItem(0)).status = 1;
		// Row 0, set to status 1, is drawn first to get a view that is then reused for row 1.
		View recycled = rows.getView(0, null, wall.listView);
		Apps installed = (Apps) rows.getItem(1);
		installed.status = 4;
		PackageInfo info = new PackageInfo();
		info.packageName = installed.pkNameServer;
		// The server package name is installed in the shadow package manager, so row 1 at status 4
		// is drawn as installed on the reused view. Progress must be hidden and the score
		// description shown again.
		shadowOf(wall.getPackageManager()).installPackage(info);
		MainLoadCavasItemView row = (MainLoadCavasItemView) rows.getView(1, recycled, wall.listView);
		assertEquals(View.GONE, row.progress.getVisibility());
		assertEquals(View.GONE, row.progressText.getVisibility());
		assertEquals(View.VISIBLE, row.scoreDesArea.getVisibility());
	}

	@Test
	public void rowOpensDetailWithDescriptionAndScreenshots() throws Exception {
		final MainLoadCavasActivity wall = openWall("app-weight");
		Wait.until(() -> rows(wall) == 2);
		// The row's click starts the detail screen for a result, and the test builds the detail
		// from that intent.
		row(wall, 0).main.performClick();
		Intent intent = shadowOf(wall).getNextStartedActivityForResult().intent;
		final MainLoadCavasDetailActivity detail = Robolectric.buildActivity(MainLoadCavasDetailActivity.class, intent).setup().get();
		assertEquals("Stub Notes", detail.offerDetailView.appNameText.getText().toString());
		assertEquals("点击下载 (大小:1.0M)", detail.offerDetailView.downloadBtn.textView.getText().toString());
		// The description and screenshots come from the detail request, which AdServers answers
		// from detail-<adId>.json, so the test waits for the gallery adapter.
		Wait.until(() -> detail.offerDetailView.gallery.getAdapter() != null);
		assertEquals("Write notes and lists, kept on the phone.", detail.offerDetailView.descText.getText().toString());
		assertEquals(2, detail.offerDetailView.gallery.getAdapter().getCount());
		assertEquals("http://files.adnet-a.example/img/notes-2.png", detail.offerDetailView.gallery.getAdapter().getItem(1));
		assertTrue(detail.offerDetailView.contentBottomLayout.getVisibility() == View.VISIBLE);
	}

	@Test
	public void generalWallDetailComesWithTheList() throws Exception {
		// An Offer of type -1, with a manager for app-weight, loads the general adapter, which
		// sets MainLoadCavasManager.serverID to 4 before the wall opens.
		Offer general = new Offer();
		general.type = -1;
		MogoOffer.mogoOffersManager = new MogoOffersManager(RuntimeEnvironment.getApplication(), "app-weight");
		MogoOfferAdapter.getAdapter(RuntimeEnvironment.getApplication(), general);
		assertEquals(4, MainLoadCavasManager.serverID);
		final MainLoadCavasActivity wall = openWall("app-weight");
		Wait.until(() -> rows(wall) == 2);
		// With that server id, row 1's detail still shows its description and two screenshots.
		row(wall, 1).main.performClick();
		Intent intent = shadowOf(wall).getNextStartedActivityForResult().intent;
		final MainLoadCavasDetailActivity detail = Robolectric.buildActivity(MainLoadCavasDetailActivity.class, intent).setup().get();
		Wait.until(() -> detail.offerDetailView.gallery.getAdapter() != null);
		assertEquals("Forecasts for the next seven days.", detail.offerDetailView.descText.getText().toString());
		assertEquals(2, detail.offerDetailView.gallery.getAdapter().getCount());
	}
}
