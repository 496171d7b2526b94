/*
 * Example host screen. On create it starts the library with its app ID, shows each reported point
 * total in the title, and opens the wall from a single button.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.MogoOfferPointCallBack;

/** The example host: an app that starts the library, shows its points and opens the wall. */
public class HostActivity extends Activity {

	Button showButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init returns before the configuration arrives. showOffer has offers to show only once
		// that background load has finished.
		MogoOffer.init(this, "app-weight");
		MogoOffer.addPointCallBack(new MogoOfferPointCallBack() {
			public void updatePoint(long point) {
				// The library calls this whenever it reports points, possibly long after onCreate.
				setTitle("积分: " + point);
			}
		});
		showButton = new Button(this);
		showButton.setText("赚取积分");
		showButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MogoOffer.showOffer(HostActivity.this);
			}
		});
		setContentView(showButton);
	}
}
