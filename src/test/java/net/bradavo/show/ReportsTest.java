/*
 * Checks that DataLoader.sendCount keeps a report it could not deliver and sends it ahead of the
 * next one, and that each call leaves one trace. The test starts with no server listening, so the
 * action 1 report lands in AppSubmitFailDao. It then starts AdServers and sends action 4, which
 * delivers both reports in order and empties the fail list. The server must be absent for the
 * first step, so this class resets state itself rather than extending WithStandIn.
 */
package net.bradavo.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.obj.Traces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServers;

/** Action reports: a report that fails is kept and sent again with the next one; each leaves a trace. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@Test
	public void failedReportIsResentWithTheNext() throws Exception {
		Wait.freshState();
		Context context = RuntimeEnvironment.getApplication();
		// This key becomes the appId in the report URL and the aid of each trace.
		MainLoadCavasManager.setAdMogoKey("app-weight");
		Apps app = new Apps();
		app.id = "101";
		app.pkName = app.pkNameServer = "com.stub.notes";
		app.serverID = 1;
		DataLoader loader = new DataLoader(context);
		final AppSubmitFailDao failed = new AppSubmitFailDao(context);

		// With nothing listening, the URL is saved as failed; the wait polls because the send
		// finishes later.
		loader.sendCount(app, 1);
		Wait.until(() -> failed.getURLs().size() == 1);
		assertTrue(failed.getURLs().get(0).contains("adId=101&appId=app-weight&action=1"));

		final AdServers servers = AdServers.start();
		try {
			loader.sendCount(app, 4);
			// The stored action 1 query reaches the server before the new action 4 one.
			Wait.until(() -> servers.actions.size() == 2 && failed.getURLs().isEmpty());
			assertTrue(servers.actions.get(0).contains("action=1"));
			assertTrue(servers.actions.get(1).contains("action=4"));
		} finally {
			servers.stop();
		}

		// There are two traces for three requests, one per sendCount call, because the resend adds
		// none. Each trace copies the key, DataLoader.uuid, the ad id and package, with the action
		// as type; nwid is 3 here.
		ArrayList<Traces> traces = new AppTraceDao(context).getTraces();
		assertEquals(2, traces.size());
		assertEquals("app-weight", traces.get(0).aid);
		assertEquals(DataLoader.uuid, traces.get(0).uuid);
		assertEquals(3, traces.get(0).nwid);
		assertEquals("101", traces.get(0).adid);
		assertEquals("com.stub.notes", traces.get(0).adpk);
		assertEquals(1, traces.get(0).type);
		assertEquals(4, traces.get(1).type);
	}
}
