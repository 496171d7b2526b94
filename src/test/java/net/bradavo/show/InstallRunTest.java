/*
 * Drives the download, install and run flow of the wall against the AdServers that WithStandIn
 * keeps running for the whole class. Each test opens a fresh wall with key app-weight, downloads
 * rows through DownloadTest and installs the packages. It then runs MonitorService with the start
 * intents the wall issued, while a chosen package is set as the top running task. Results are read
 * from three places: the action-log queries the server records (adId, appId and action number),
 * AppRecordDao's per-package action, and ScoreManager. The server object is shared by every test
 * of the class, so setUp clears its action list before anything runs.
 */
package net.bradavo.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import net.bradavo.show.obj.Apps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Install, run and be paid; the records across visits. */
@RunWith(RobolectricTestRunner.class)
public class InstallRunTest extends WithStandIn {

	ActivityController<MainLoadCavasActivity> controller;
	MainLoadCavasActivity wall;

	@Before
	public void setUp() throws Exception {
		// The reset comes first so the wall opens on an empty database and cleared statics.
		Wait.freshState();
		// The servers object outlives each test, so reports from earlier tests would otherwise be
		// counted by reports().
		servers.actions.clear();
		controller = open();
		wall = controller.get();
	}

	/**
	 * Returns only once the list adapter holds four data rows, so callers may index rows 0 to 3
	 * straight away.
	 */
	static ActivityController<MainLoadCavasActivity> open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainLoadCavasActivity.class).putExtra("key", "app-weight");
		final ActivityController<MainLoadCavasActivity> controller = Robolectric.buildActivity(MainLoadCavasActivity.class, intent).setup();
		Wait.until(() -> WallTest.rows(controller.get()) == 4);
		return controller;
	}

	/** Runs MonitorService for a downloaded app while that app is the running task on top. */
	private MonitorService monitor(Intent start, String pkName) throws Exception {
		// The package is put on top before the start command is delivered with start id 1. The
		// helper then waits, up to Wait's limit, for the service to stop itself, and returns the
		// service so the activities it started can be read.
		onTop(pkName);
		ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1);
		Wait.until(() -> shadowOf(service.get()).isStoppedBySelf());
		return service.get();
	}

	/** The device brings the package's task to the top. */
	private void onTop(String pkName) {
		// The whole task list is replaced with this one task, so a package set on top earlier is
		// no longer there.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(pkName, pkName + ".MainActivity");
		shadowOf((ActivityManager) wall.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	/**
	 * Counts matches rather than just detecting them, so a test can prove a report was sent
	 * exactly once.
	 */
	private int reports(String adId, int action) {
		int count = 0;
		// Server threads append to the synchronized list while the test reads it. toArray copies
		// it under the list's lock, so the loop never iterates the live list.
		for (String query : servers.actions.toArray(new String[0])) {
			// The fragment fixes the parameter order adId, appId, action; matching "action=2"
			// alone would also hit other ads' reports.
			if (query.contains("adId=" + adId + "&appId=app-weight&action=" + action)) {
				count++;
			}
		}
		return count;
	}

	private boolean reported(String adId, int action) {
		return reports(adId, action) > 0;
	}

	@Test
	public void installedAppIsLaunchedReportedAndPaidOnce() throws Exception {
		// Rows 1 and 2 are downloaded, and the service intent each download starts is kept so the
		// test can run MonitorService with it by hand.
		Apps weather = DownloadTest.download(wall, 1);
		Intent weatherStart = shadowOf(wall).getNextStartedService();
		final Apps chess = DownloadTest.download(wall, 2);
		Intent chessStart = shadowOf(wall).getNextStartedService();
		DownloadTest.install("com.stub.weather");
		DownloadTest.install("com.stub.chess");
		// Pausing and resuming makes the wall look at installs again. The list drops to three
		// rows, chess reaches status 4, and row 1's button shows the run background.
		controller.pause().resume();
		assertEquals(3, WallTest.rows(wall));
		assertEquals(4, chess.status);
		assertEquals(wall.runNormal, DownloadTest.shown(wall, 1).actionBtn.getBackground());

		// Cleared so that the activity read next is the one MonitorService starts, not one the
		// wall started.
		shadowOf(wall.getApplication()).clearNextStartedActivities();
		MonitorService service = monitor(weatherStart, "com.stub.weather");
		assertEquals("com.stub.weather", shadowOf(service).getNextStartedActivity().getPackage());
		// Weather's run brings action 2 and 3 reports for ad 102 and a score of 75 on the wall.
		// Its record moves to action 3.
		Wait.until(() -> reported("102", 2) && reported("102", 3) && wall.scoreText.getText().toString().equals("75 分"));
		assertEquals(3, new AppRecordDao(wall).getCurAct("com.stub.weather"));
		assertEquals(75, new ScoreManager(wall).getScore());

		// Chess runs the same way, but the score stays 75: the run through the service pays
		// nothing for this ad.
		monitor(chessStart, "com.stub.chess");
		Wait.until(() -> reported("103", 2) && reported("103", 3) && new AppRecordDao(wall).getCurAct("com.stub.chess") == 3);
		assertEquals(75, new ScoreManager(wall).getScore());

		// Row 1 is now chess. Pressing its button launches the package, moves the record to action
		// 4 and reports action 4, and the score becomes 375, that is 75 + 300.
		DownloadTest.shown(wall, 1).actionBtn.performClick();
		assertEquals("com.stub.chess", shadowOf(wall).getNextStartedActivity().getPackage());
		assertEquals(4, new AppRecordDao(wall).getCurAct("com.stub.chess"));
		Wait.until(() -> reported("103", 4));
		assertEquals(375, new ScoreManager(wall).getScore());

		// A second press must pay nothing. With the log cleared, no action 4 report arrives within
		// 300 ms and the score stays at 375.
		servers.actions.clear();
		DownloadTest.shown(wall, 1).actionBtn.performClick();
		Thread.sleep(300);
		assertFalse(reported("103", 4));
		assertEquals(375, new ScoreManager(wall).getScore());
	}

	@Test
	public void twoAppsInstalledAtOnceAreReportedOnceEach() throws Exception {
		DownloadTest.download(wall, 1);
		Intent weatherStart = shadowOf(wall).getNextStartedService();
		DownloadTest.download(wall, 2);
		Intent chessStart = shadowOf(wall).getNextStartedService();
		// The wall's own package is on top while one service instance takes both start commands
		// (ids 1 and 2), before either app is installed.
		onTop(wall.getPackageName());
		final ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, weatherStart).create().startCommand(0, 1);
		service.get().onStartCommand(chessStart, 0, 2);
		DownloadTest.install("com.stub.weather");
		DownloadTest.install("com.stub.chess");

		// Each app is brought to the top in turn. The second wait ends only once chess is reported
		// and the service has stopped itself.
		onTop("com.stub.weather");
		Wait.until(() -> reported("102", 2) && reported("102", 3));
		onTop("com.stub.chess");
		Wait.until(() -> reported("103", 2) && reported("103", 3) && shadowOf(service.get()).isStoppedBySelf());
		// The pause gives any duplicate report time to reach the server before each action is
		// counted exactly once.
		Thread.sleep(1500);
		for (String adId : new String[] { "102", "103" }) {
			assertEquals(1, reports(adId, 2));
			assertEquals(1, reports(adId, 3));
		}
	}

	@Test
	public void restartWithoutIntentOrStartTimeEndsCleanly() throws Exception {
		// A null intent must make the service stop itself at once.
		MonitorService restarted = Robolectric.buildService(MonitorService.class).create().get();
		restarted.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());

		// An exception on a background thread would not fail the test, so the default handler
		// collects such exceptions instead. The earlier handler is restored in finally so later
		// tests are unaffected.
		final List<Throwable> crashes = new Vector<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			onTop("com.stub.chess");
			// The start names the wall's own package with an empty Apps while another package is
			// on top. The service must stop without any thread throwing.
			Intent start = new Intent(wall, MonitorService.class).putExtra("package_name", wall.getPackageName()).putExtra("apps", new Apps());
			final MonitorService service = Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1).get();
			Wait.until(() -> shadowOf(service).isStoppedBySelf());
			// Leaves time for background threads to finish before the crash list is read.
			Thread.sleep(1500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void recordsComeBackWithTheirStatus() throws Exception {
		// Rows 0 to 2 are downloaded, but only chess is installed and its record set to action 3.
		// Weather's downloaded APK file is then deleted.
		DownloadTest.download(wall, 0);
		DownloadTest.download(wall, 1);
		DownloadTest.download(wall, 2);
		DownloadTest.install("com.stub.chess");
		new AppRecordDao(wall).updateCurAct("com.stub.chess", 3);
		assertTrue(DownloadTest.apk("com.stub.weather").delete());

		// A new wall reads the saved records, in this order. Chess comes first with status 5 and
		// the run background. Notes, downloaded but not installed, has status 3 and the install
		// background. Weather, whose APK is gone, falls back to status 0 and its record is
		// removed.
		MainLoadCavasActivity again = open().get();
		MainLoadCavasAdapter rows = (MainLoadCavasAdapter) ((HeaderViewListAdapter) again.listView.getAdapter()).getWrappedAdapter();
		assertEquals("com.stub.chess", DownloadTest.app(again, 0).pkName);
		assertEquals(5, DownloadTest.app(again, 0).status);
		assertEquals(rows.runNormal, DownloadTest.shown(again, 0).actionBtn.getBackground());
		assertEquals("com.stub.notes", DownloadTest.app(again, 1).pkName);
		assertEquals(3, DownloadTest.app(again, 1).status);
		assertEquals(rows.installNormal, DownloadTest.shown(again, 1).actionBtn.getBackground());
		assertEquals("com.stub.weather", DownloadTest.app(again, 2).pkName);
		assertEquals(0, DownloadTest.app(again, 2).status);
		assertFalse(new AppRecordDao(again).existApp("com.stub.weather"));
	}
}
