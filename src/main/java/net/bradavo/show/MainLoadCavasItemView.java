/*
 * Builds one row of an offer list in code. It has a pressed-state background, an icon on the left,
 * an action button with a hidden progress label on the right, and a middle column between them.
 * The middle column holds a bold name, a one-line text and a hidden horizontal progress bar. The
 * child views are public fields that start empty or hidden, so code outside the class fills them
 * in and shows or hides them after construction. Numeric view ids tie the pieces together through
 * RelativeLayout rules. A Config value read once here decides whether the score text or the
 * description text is shown.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bradavo.show.util.L;
import net.bradavo.show.util.Util;

public class MainLoadCavasItemView extends RelativeLayout {
	/**
	 * Kept so the constructor's helpers and Config get the same context the row was built with.
	 */
	Context context;
	public RelativeLayout main;
	public ImageView iconImage;
	public TextView appNameText;
	public LinearLayout scoreDesArea;
	public TextView scorePayText;
	public TextView desText;
	public ProgressBar progress;
	public Button actionBtn;
	public TextView progressText;
	public MainLoadCavasItemView(Context context) {
		super(context);
		this.context = context;
		
		main = new RelativeLayout(context);
		// Each size in this class passes through Util.getScreenPixels before use, except the raw
		// 5s in the padding of the two inner center areas.
		main.setPadding(Util.getScreenPixels(context, 10), Util.getScreenPixels(context, 5), Util.getScreenPixels(context, 10), Util.getScreenPixels(context, 3));
		// The row images come from classpath resources bundled with the classes, not from Android
		// resource ids. They are final so the touch listener below can capture them.
		final BitmapDrawable listBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/list_bg.png"));
		final BitmapDrawable listBgClick = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/list_bg_click.png"));
		
		final BitmapDrawable progressEmpty = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/progressbar_empty.png"));
		final BitmapDrawable progressFull = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/progressbar_full.png"));
		
		main.setMinimumHeight(Util.getScreenPixels(context, 80));
		
		LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(main,params);
		main.setBackgroundDrawable(listBg);
		
		// Swaps the row background on touch: pressed image on DOWN, normal image on UP or CANCEL.
		// CANCEL matters because a list scroll that takes over the gesture sends CANCEL, not UP,
		// and without it the row would stay pressed.
		main.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Logs the raw action code of every touch event under the "offer" tag.
				L.v("offer", event.getAction());
				switch(event.getAction()){
		 			case MotionEvent.ACTION_DOWN:
		 				main.setBackgroundDrawable(listBgClick);
		 				break;
		 			case MotionEvent.ACTION_CANCEL:
		 				main.setBackgroundDrawable(listBg);
		 				break;
		 			case MotionEvent.ACTION_UP:
		 				main.setBackgroundDrawable(listBg);
		 				break;
		 		}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// and any click listener on the row still run.
				return false;
			}
		});
		
		iconImage = new ImageView(context);
		// This id is what the middle column's RIGHT_OF rule points to. Changing it means changing
		// that rule too.
		iconImage.setId(100001);
		LayoutParams iconImageParams = new LayoutParams(Util.getScreenPixels(context, 55), Util.getScreenPixels(context, 55));
		iconImageParams.addRule(RelativeLayout.ALIGN_LEFT);
		iconImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		main.addView(iconImage, iconImageParams);
		
		
		//右边2个元素
		RelativeLayout rightArea = new RelativeLayout(context);
		// This id is what the middle column's LEFT_OF rule points to. The middle column is
		// squeezed between the icon and this area.
		rightArea.setId(200000);
		LayoutParams rightAreaParams = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rightAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightAreaParams.addRule(RelativeLayout.CENTER_VERTICAL);
		main.addView(rightArea, rightAreaParams);
		//中间2个元素
		LinearLayout centerArea = new LinearLayout(context);
		centerArea.setPadding(Util.getScreenPixels(context, 8), Util.getScreenPixels(context, 5), Util.getScreenPixels(context, 5), Util.getScreenPixels(context, 5));
		centerArea.setOrientation(LinearLayout.VERTICAL);
		centerArea.setGravity(Gravity.CENTER_VERTICAL);
		// The middle column takes whatever width is left between the icon and the right-hand area,
		// so a long name wraps or narrows there instead of pushing the button off the row.
		LayoutParams centerAreaParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		centerAreaParams.addRule(RelativeLayout.LEFT_OF,200000);
		centerAreaParams.addRule(RelativeLayout.RIGHT_OF,100001);
		centerAreaParams.addRule(RelativeLayout.CENTER_VERTICAL);
		main.addView(centerArea, centerAreaParams);
		
		LinearLayout centerTopArea = new LinearLayout(context);
		centerTopArea.setPadding(5, Util.getScreenPixels(context, 5), 5, 0);
		LayoutParams centerTopAreaParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		centerArea.addView(centerTopArea, centerTopAreaParams);
		
		LinearLayout centerBottomArea = new LinearLayout(context);
		centerBottomArea.setPadding(5, 5, 5, 5);
		LayoutParams centerBottomAreaParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		centerArea.addView(centerBottomArea, centerBottomAreaParams);
		
		// Vertical, so the score or description line sits above the progress bar in the same slot.
		centerBottomArea.setOrientation(LinearLayout.VERTICAL);
		scoreDesArea = new LinearLayout(context);
		
		// The same LayoutParams object is reused here, so scoreDesArea fills the width and wraps
		// its height like its parent.
		centerBottomArea.addView(scoreDesArea,centerBottomAreaParams);
		
	
		appNameText = new TextView(context);
		appNameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		appNameText.setTextSize(17);
		appNameText.setTextColor(Color.BLACK);
		appNameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		appNameText.setText("");
		LayoutParams appNameTextParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		centerTopArea.addView(appNameText, appNameTextParams);
		
		scorePayText = new TextView(context);
		scorePayText.setMaxLines(1);
		scorePayText.setSingleLine();
		scorePayText.setTextSize(14);
		scorePayText.setTextColor(Color.GRAY);
		scorePayText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		scorePayText.setText("");
		LayoutParams scorePayTextParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		scoreDesArea.addView(scorePayText, scorePayTextParams);
		
		desText = new TextView(context);
		desText.setMaxLines(1);
		desText.setSingleLine();
		desText.setTextSize(14);
		desText.setTextColor(Color.GRAY);
		desText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		desText.setText("");
		// The choice is made once per row at construction. Rows that already exist keep their
		// choice even if the "ss" value changes later. Example: getInt("ss") of 1 shows
		// scorePayText and hides desText; any other value, such as 0, does the reverse.
		Config config = new Config(context);
		if(config.getInt("ss") == 1){
			scorePayText.setVisibility(View.VISIBLE);
			desText.setVisibility(View.GONE);
		}else{
			scorePayText.setVisibility(View.GONE);
			desText.setVisibility(View.VISIBLE);
		}
		// Both one-line texts share the same params, and only one of them is ever visible, so they
		// occupy the same spot.
		scoreDesArea.addView(desText, scorePayTextParams);
		
		
		
		// The three-argument constructor with progressBarStyleHorizontal gives a bar rather than a
		// spinner. It starts GONE, so it takes no space until outside code shows it.
		progress = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		LayoutParams progressParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 15));
		centerBottomArea.addView(progress, progressParams);
		progress.setVisibility(View.GONE);
		
		actionBtn = new Button(context);
		actionBtn.setTextSize(14);
		// This id is what progressText's BELOW rule points to, placing the label under the button.
		actionBtn.setId(200003);
		actionBtn.setText("");
		LayoutParams actionBtnParams = new LayoutParams(Util.getScreenPixels(context, 90), Util.getScreenPixels(context, 45));
		actionBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rightArea.addView(actionBtn, actionBtnParams);
		
		progressText = new TextView(context);
		progressText.setVisibility(View.GONE);
		progressText.setMaxLines(1);
		progressText.setSingleLine();
		progressText.setTextSize(10);
		progressText.setTextColor(Color.GRAY);
		progressText.setGravity(Gravity.CENTER);
		// This is a placeholder label. It stays hidden until outside code makes it visible and
		// updates it.
		progressText.setText("0%已下载");
		LayoutParams progressTextParams = new LayoutParams(Util.getScreenPixels(context, 80), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		progressTextParams.addRule(RelativeLayout.BELOW,200003);
		progressTextParams.topMargin = Util.getScreenPixels(context, 15);
		rightArea.addView(progressText, progressTextParams);
	}

}
