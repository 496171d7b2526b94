/*
 * Polls a condition on the test thread while running the main looper, and resets the library state
 * shared between tests. until checks every 20 ms for up to 15 seconds, idling the main looper each
 * time, and idles once more after success. freshState clears cached adapters and offers, closes
 * the database and deletes its file, and resets the static keys and flags.
 */
package net.bradavo.show;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.adapters.MogoOfferAdapter;
import com.adsmogo.offers.obj.Offer;

import java.io.File;
import java.util.concurrent.Callable;

import net.bradavo.show.util.DBHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: runs the main looper until a condition holds, and resets the library's state that
 * outlives one test (the database file and the statics).
 */
public class Wait {

	public static void until(Callable<Boolean> condition) throws Exception {
		// The 15 second limit turns a condition that never holds into a test failure instead of a
		// hang.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			// Work that other threads post to the main thread runs only when the paused main
			// looper is idled, so without this the condition could never change.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs anything posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void freshState() {
		for (int type : new int[] { 270, 267, -1 }) {
			Offer offer = new Offer();
			offer.type = type;
			MogoOfferAdapter.clear(RuntimeEnvironment.getApplication(), offer);
		}
		// The connection is closed first, so the next DBHelper opens a new file instead of going
		// on with the deleted one.
		new DBHelper(RuntimeEnvironment.getApplication()).closeConnection();
		new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/databases/mogo_offer.db").delete();
		MainLoadCavasManager.ADMOGO_KEY = "";
		MainLoadCavasManager.PLATFORM_KEY = "";
		MainLoadCavasManager.serverID = 0;
		MainLoadCavasManager.scoreVisibile = true;
		DataLoader.serverID = 0;
		MogoOffer.offerShowed = false;
		MogoOffer.clear(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
