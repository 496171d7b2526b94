/*
 * Robolectric tests of downloading from a wall row. They cover a full run that saves the file,
 * asks the system to install it, records the app, starts the monitor and pays once the action is
 * reported. They also cover pause and resume using the saved resume rows, refusal without external
 * storage, and a damaged package that puts the row back to download. Each test first opens the
 * app-weight wall with its four rows. In these tests a click sets status 1, a second click 2, a
 * finished file 3, and a reset row 0.
 */
package net.bradavo.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.bradavo.show.obj.Apps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloading an app from the wall's row button. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends WithStandIn {

	MainLoadCavasActivity wall;

	@Before
	public void setUp() throws Exception {
		Wait.freshState();
		// The recorded actions are shared with other tests, so they are cleared before the
		// counting asserts below.
		servers.actions.clear();
		wall = WallTest.openWall("app-weight");
		Wait.until(() -> WallTest.rows(wall) == 4);
	}

	/** The row as the list shows it, and its app. */
	static MainLoadCavasItemView shown(MainLoadCavasActivity wall, int position) {
		// Rows are tagged with position × 10000, so row 2 is found by tag 20000.
		return (MainLoadCavasItemView) wall.listView.findViewWithTag(position * 10000);
	}

	static Apps app(MainLoadCavasActivity wall, int position) {
		return (Apps) wall.listView.getAdapter().getItem(position);
	}

	static File apk(String pkName) {
		// Downloads are saved under external storage at Mogo/Offer/Cache, then the host package,
		// then the package name with .apk.
		return new File(Environment.getExternalStorageDirectory(), "Mogo/Offer/Cache/" + RuntimeEnvironment.getApplication().getPackageName() + "/" + pkName + ".apk");
	}

	/** The device installs the downloaded package, with its launcher activity. */
	static void install(String pkName) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Reads the downloaded archive, installs it into the shadow package manager, and registers
		// its first activity with a MAIN/LAUNCHER filter so a launch intent exists for it.
		PackageInfo info = pm.getPackageArchiveInfo(apk(pkName).getPath(), PackageManager.GET_ACTIVITIES);
		ComponentName main = new ComponentName(pkName, info.activities[0].name);
		// The activities are removed before installPackage. The launcher activity is added on its
		// own below.
		info.activities = null;
		shadowOf(pm).installPackage(info);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addActivityIfNotPresent(main);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
	}

	/** Presses the row's button and waits for the download to end (downloaded, or back to 0). */
	static Apps download(MainLoadCavasActivity wall, int position) throws Exception {
		final Apps app = app(wall, position);
		shown(wall, position).actionBtn.performClick();
		// Ends on status 3, or on status 0 with a toast, which is how a failed download shows
		// here.
		Wait.until(() -> app.status == 3 || (app.status == 0 && ShadowToast.getLatestToast() != null));
		return app;
	}

	@Test
	public void downloadInstallsRecordsReportsAndPays() throws Exception {
		Apps app = app(wall, 0);
		shown(wall, 0).actionBtn.performClick();
		// The click sets status 1 at once, before any bytes arrive.
		assertEquals(1, app.status);
		Wait.until(() -> shown(wall, 0).progress.getVisibility() == View.VISIBLE);
		assertTrue(shown(wall, 0).progressText.getText().toString().endsWith("% 已下载"));
		Wait.until(() -> app.status == 3);

		File apk = apk("com.stub.notes");
		// The saved file must match the served package byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("target/stub-apks/com.stub.notes.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// The install view intent is started first, then the monitor service for the package.
		Intent install = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new AppRecordDao(wall).existApp("com.stub.notes"));
		assertEquals(1, new AppRecordDao(wall).getCurAct("com.stub.notes"));
		Intent monitor = shadowOf(wall).getNextStartedService();
		assertEquals(MonitorService.class.getName(), monitor.getComponent().getClassName());
		assertEquals("com.stub.notes", monitor.getStringExtra("package_name"));

		// Once the action report reaches the server, the wall score is 150 and the wall shows it.
		Wait.until(() -> servers.actions.size() == 1);
		assertTrue(servers.actions.get(0).contains("adId=101&appId=app-weight&action=1"));
		assertEquals(150, new ScoreManager(wall).getScore());
		assertEquals("150 分", wall.scoreText.getText().toString());
		assertEquals(wall.installNormal, shown(wall, 0).actionBtn.getBackground());
	}

	@Test
	public void pauseKeepsProgressAndContinueFinishesTheFile() throws Exception {
		final Apps app = app(wall, 2);
		shown(wall, 2).actionBtn.performClick();
		final DownloadDao dao = new DownloadDao(wall);
		// Waits until the resume row exists and has some bytes done, so the pause lands
		// mid-download.
		Wait.until(() -> dao.isHasInfors(app) && dao.getInfos(app.url).get(0).getCompeleteSize() > 0);
		shown(wall, 2).actionBtn.performClick();
		assertEquals(2, app.status);
		assertEquals(wall.continueNormal, shown(wall, 2).actionBtn.getBackground());
		// Gives the download thread time to stop and save its last completed size.
		Thread.sleep(200);
		List<DownloadInfo> kept = dao.getInfos(app.url);
		int size = (int) new File("target/stub-apks/com.stub.chess.apk").length();
		// A single resume row covers the whole file. Its endPos is the size minus one, and its
		// completed size is still short of the size.
		assertEquals(size, kept.get(0).getEndPos() + 1);
		assertTrue(kept.get(0).getCompeleteSize() < size);
		// The partial data stays in a .tmp file next to the final name.
		assertTrue(new File(apk("com.stub.chess").getPath() + ".tmp").exists());

		// A third click continues the download. The finished file must equal the source, and its
		// resume rows must be deleted.
		shown(wall, 2).actionBtn.performClick();
		Wait.until(() -> app.status == 3);
		assertArrayEquals(Files.readAllBytes(new File("target/stub-apks/com.stub.chess.apk").toPath()), Files.readAllBytes(apk("com.stub.chess").toPath()));
		assertTrue(dao.getInfos(app.url).isEmpty());
	}

	@Test
	public void withoutStorageTheInstallIsRefused() throws Exception {
		Apps app = download(wall, 0);
		// Storage is unmounted after the download. Both the row button and the detail page must
		// then refuse to install with a toast, and the status stays 3.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shown(wall, 0).actionBtn.performClick();
		assertEquals("您没有安装SD卡, 无法安装", ShadowToast.getTextOfLatestToast());
		assertEquals(3, app.status);

		Intent intent = new Intent(wall, MainLoadCavasDetailActivity.class).putExtra("Apps", app);
		MainLoadCavasDetailActivity detail = Robolectric.buildActivity(MainLoadCavasDetailActivity.class, intent).setup().get();
		// The toast log is reset so the detail page's own toast is the one checked.
		ShadowToast.reset();
		detail.offerDetailView.downloadBtn.performClick();
		assertEquals("您没有安装SD卡, 无法安装", ShadowToast.getTextOfLatestToast());

		// Without storage, downloadComplete resets the row to status 0 with the download button.
		wall.downloadComplete(app, shown(wall, 0));
		assertEquals(0, app.status);
		assertEquals(wall.downloadNormal, shown(wall, 0).actionBtn.getBackground());
	}

	@Test
	public void brokenPackageGoesBackToDownload() throws Exception {
		// Row 3's package is damaged. The download ends at status 0 with a toast, the file is
		// deleted and no app record is kept.
		Apps app = download(wall, 3);
		assertEquals(0, app.status);
		assertEquals("安装包损坏, 请重新下载", ShadowToast.getTextOfLatestToast());
		assertEquals(wall.downloadNormal, shown(wall, 3).actionBtn.getBackground());
		assertTrue(!apk("com.stub.broken").exists());
		assertTrue(!new AppRecordDao(wall).existApp("com.stub.broken"));
	}
}
