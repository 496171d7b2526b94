/*
 * Runs the example host under Robolectric. It waits for the configuration, presses the host's
 * button, builds the wall from the recorded intent, and prints the wall's title, score and each
 * row's name, pay and description. It asserts nothing and serves as a runnable demonstration.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.adsmogo.offers.MogoOffersManager;

import net.bradavo.show.MainLoadCavasActivity;
import net.bradavo.show.MainLoadCavasItemView;
import net.bradavo.show.MainLoadCavasView;
import net.bradavo.show.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServers;

/**
 * The start (README): runs the example host under Robolectric against the stand-in, presses its
 * button and prints what the wall then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

	@Test
	public void run() throws Exception {
		AdServers servers = AdServers.start();
		try {
			// Downloads and installs are refused without mounted storage, so storage is mounted
			// before the wall opens.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
			// listSize turns positive once the host's init has loaded its offers, so the button
			// then has something to open.
			Wait.until(() -> MogoOffersManager.listSize > 0);
			host.showButton.performClick();
			MainLoadCavasActivity wall = Robolectric.buildActivity(MainLoadCavasActivity.class,
					shadowOf(host).getNextStartedActivity()).setup().get();
			MainLoadCavasView view = (MainLoadCavasView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
			final ListAdapter rows = ((HeaderViewListAdapter) view.listView.getAdapter()).getWrappedAdapter();
			Wait.until(() -> rows.getCount() > 0);
			System.out.println("== " + view.titleText.getText() + " (" + view.scoreText.getText() + ")");
			for (int i = 0; i < rows.getCount(); i++) {
				// getView is given no recycled view, so each row is built fresh for printing.
				MainLoadCavasItemView row = (MainLoadCavasItemView) rows.getView(i, null, view.listView);
				System.out.println(row.appNameText.getText() + " | " + row.scorePayText.getText() + " | " + row.desText.getText());
			}
		} finally {
			servers.stop();
		}
	}
}
