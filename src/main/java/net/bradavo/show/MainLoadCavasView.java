/*
 * Builds the offer wall screen in code. A 50-unit title bar, with a back button on the left, a
 * centred title and a score on the right, sits above a light panel. The panel holds two one-unit
 * divider lines, a list with a footer, and an empty-state area that the ListView shows while it
 * has no items. The constructor gives only defaults: an orange title image and empty texts.
 * refreshTitle must be called to load the title text, score, theme colours and score visibility
 * from Config and ScoreManager. setFooterViewEnable adds or removes the footer. The fields are
 * public so outside code can attach listeners and an adapter and toggle the empty-state texts.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

import net.bradavo.show.util.Util;

public class MainLoadCavasView extends RelativeLayout {
	
	Context context;
	public RelativeLayout topLayout;
	public Button backBtn;
	public TextView scoreText;
	public TextView titleText;
	public ProgressBar emptyProgress;
	public TextView emptyText;
	public TextView emptyErrorText;
	public ListView listView;
	public MainLoadCavasFooterView footerView;
	public MainLoadCavasView(Context context) {
		super(context);
		this.context = context;
		topLayout = new RelativeLayout(context);
		topLayout.setBackgroundColor(Color.BLACK);
		topLayout.setPadding(Util.getScreenPixels(context, 2), 0, Util.getScreenPixels(context, 10), 0);
		// The main panel's BELOW rule points to this id, so the panel starts under the title bar.
		topLayout.setId(100001);
		LayoutParams topLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 50));
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// This is the default background until refreshTitle applies the theme stored in Config.
		BitmapDrawable titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_orange.png"));
		
		topLayout.setBackgroundDrawable(titleBg);
		this.addView(topLayout, topLayoutParams);
		
		backBtn = new Button(context);
		backBtn.setGravity(Gravity.CENTER);
		backBtn.setId(200002);
		backBtn.setText("");
		InputStream backBtnStream1 = getClass().getResourceAsStream("/net/bradavo/show/assets/exit_normal.png");
		final BitmapDrawable backBtn1 = new BitmapDrawable(backBtnStream1);
		InputStream backBtnStream2 = getClass().getResourceAsStream("/net/bradavo/show/assets/exit_click.png");
		final BitmapDrawable backBtn2 = new BitmapDrawable(backBtnStream2);
		backBtn.setBackgroundDrawable(backBtn1);
		
		// Shows the pressed image on DOWN and restores the normal one on UP or CANCEL. CANCEL
		// covers a gesture that is taken away before release.
		backBtn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
		 			case MotionEvent.ACTION_DOWN:
		 				backBtn.setBackgroundDrawable(backBtn2);
		 				break;
		 			case MotionEvent.ACTION_CANCEL:
		 				backBtn.setBackgroundDrawable(backBtn1);
		 				break;
		 			case MotionEvent.ACTION_UP:
		 				backBtn.setBackgroundDrawable(backBtn1);
		 				break;
		 		}
				// Returning false leaves the event unconsumed, so a click listener set on backBtn
				// elsewhere still fires.
				return false;
			}
		});
		
		LayoutParams backBtnParams = new LayoutParams(Util.getScreenPixels(context, 75), Util.getScreenPixels(context, 80));
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		topLayout.addView(backBtn,backBtnParams);
		
		scoreText = new TextView(context);
		scoreText.setTextSize(16);
		scoreText.setTextColor(Color.WHITE);
		scoreText.setGravity(Gravity.CENTER);
		scoreText.setId(200001);
		scoreText.setText("");
		LayoutParams scoreTextParams = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Util.getScreenPixels(context, 40));
		scoreTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		scoreTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		topLayout.addView(scoreText,scoreTextParams);
		
		titleText = new TextView(context);
		titleText.setTextColor(0xffeeeeee);
		titleText.setTextSize(18);
		titleText.setGravity(Gravity.CENTER);
		titleText.setId(200003);
		titleText.setText("");
		LayoutParams titleTextParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 40));
		// The title spans the bar's full width with centred text, so it stays centred no matter
		// how wide the score text is.
		titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		topLayout.addView(titleText, titleTextParams);
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(0xffeeeeee);
		LayoutParams mainLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		mainLayoutParams.addRule(RelativeLayout.BELOW,100001);
		this.addView(mainLayout,mainLayoutParams);
		
		LayoutParams lineParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, Util.getScreenPixels(context, 1));
		LinearLayout line1 = new LinearLayout(context);
		line1.setBackgroundColor(0xffaaaaaa);
		RelativeLayout line2 = new RelativeLayout(context);
		line2.setBackgroundColor(0xffcccccc);
		mainLayout.addView(line1,lineParams);
		mainLayout.addView(line2,lineParams);
		
		//listview的属性设置 start
		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(2);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		footerView = new MainLoadCavasFooterView(context);
		footerView.setText("更 多 推 荐");
		// The null data and false flag make the footer a row that cannot be selected. The list's
		// item click does not fire for it.
		listView.addFooterView(footerView, null, false);
		//listview的属性设置 end
		
		LinearLayout emptyArea = new LinearLayout(context);
		emptyArea.setGravity(Gravity.CENTER);
		emptyArea.setOrientation(LinearLayout.HORIZONTAL);
		
		// The spinner is the visible part of the empty area by default. emptyText and
		// emptyErrorText start GONE and are swapped in by outside code once loading finishes or
		// fails.
		emptyProgress = new ProgressBar(context);
		emptyText = new TextView(context);
		emptyText.setTextColor(0xffaaaaaa);
		emptyText.setTextSize(18);
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setVisibility(View.GONE);
		emptyText.setText("暂时没有适合您的应用，请稍后再试！");
		
		emptyErrorText = new TextView(context);
		emptyErrorText.setTextColor(Color.BLUE);
		emptyErrorText.setTextSize(18);
		emptyErrorText.setGravity(Gravity.CENTER);
		emptyErrorText.setVisibility(View.GONE);
		
		emptyArea.addView(emptyProgress, new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		emptyArea.addView(emptyText, new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		emptyArea.addView(emptyErrorText, new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		LayoutParams emptyAreaParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		emptyAreaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainLayout.addView(emptyArea, emptyAreaParams);
		// While the adapter is missing or has no items, the ListView hides itself and shows
		// emptyArea. Once items arrive, the roles reverse.
		listView.setEmptyView(emptyArea);
		
		LayoutParams listViewParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mainLayout.addView(listView, listViewParams);
	}
	
	public void refreshTitle(){
		Config config = new Config(context);
		titleText.setText(config.getString("tit"));
		ScoreManager scoreManager = new ScoreManager(context);
		int score = 0;
		// The score source depends on DataLoader.serverID: 0 reads getScore, 4 reads getYJFScore,
		// and any other value leaves the score at 0.
		if(DataLoader.serverID == 0){
			score = scoreManager.getScore();
		}else if(DataLoader.serverID == 4){
			score = scoreManager.getYJFScore();
		}
		String sn = config.getString("sn");
		// The number and the Config unit name are joined with one space, for example 120 and sn
		// "X" give "120 X".
		String scoreString = score + " " + sn;
		Spannable WordtoSpan = new SpannableString(scoreString);  
		// The first span covers the digits only. In the "120 X" example that is characters 0 to 3,
		// shown at size 16.
		WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 16)), 0, (score+"").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The second span runs from the end of the digits to the end of the string. In the example
		// that is characters 3 to 5, the space and "X", shown at size 12.
		WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(context, 12)), (score+"").length(), scoreString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		scoreText.setText(WordtoSpan);
		
		// Applies the stored theme id. A value outside 1..6, for example one never set through
		// setTitleTheme, matches no case and leaves the current background and text colours as
		// they are.
		int cs = config.getInt("cs");
		BitmapDrawable titleBg;
		switch(cs)
		{
			case MainLoadCavasManager.OFFER_TITLE_THEME_ORANGE:
				titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_orange.png"));
				topLayout.setBackgroundDrawable(titleBg);
				titleText.setTextColor(Color.WHITE);
				scoreText.setTextColor(Color.WHITE);
				break;
			// Yellow and gray use black text, while the other themes use white, to keep the title
			// and score readable on the lighter images.
			case MainLoadCavasManager.OFFER_TITLE_THEME_YELLOW:
				titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_yellow.png"));
				topLayout.setBackgroundDrawable(titleBg);
				titleText.setTextColor(Color.BLACK);
				scoreText.setTextColor(Color.BLACK);
				break;
			case MainLoadCavasManager.OFFER_TITLE_THEME_GREEN:
				titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_green.png"));
				topLayout.setBackgroundDrawable(titleBg);
				titleText.setTextColor(Color.WHITE);
				scoreText.setTextColor(Color.WHITE);
				break;
			case MainLoadCavasManager.OFFER_TITLE_THEME_BLUE:
				titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_blue.png"));
				topLayout.setBackgroundDrawable(titleBg);
				titleText.setTextColor(Color.WHITE);
				scoreText.setTextColor(Color.WHITE);
				break;
			case MainLoadCavasManager.OFFER_TITLE_THEME_BLACK:
				titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_black.png"));
				topLayout.setBackgroundDrawable(titleBg);
				titleText.setTextColor(Color.WHITE);
				scoreText.setTextColor(Color.WHITE);
				break;
			case MainLoadCavasManager.OFFER_TITLE_THEME_GRAY:
				titleBg = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/title_bg_gray.png"));
				topLayout.setBackgroundDrawable(titleBg);
				titleText.setTextColor(Color.BLACK);
				scoreText.setTextColor(Color.BLACK);
				break;
		}
		
		// Both conditions must hold to show the score. INVISIBLE rather than GONE keeps the
		// score's space in the bar, so the layout does not shift when it is toggled.
		if(config.getInt("ss")==1 && MainLoadCavasManager.scoreVisibile == true){
			scoreText.setVisibility(View.VISIBLE);
		}else{
			scoreText.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Removing before adding keeps a single footer and puts it back at the end of the list.
	 * removeFooterView does nothing and returns false when the footer is not attached, so calling
	 * either branch twice does no harm.
	 */
	public void setFooterViewEnable(boolean bol){
		if(bol){
			listView.removeFooterView(footerView);
			listView.addFooterView(footerView, null, false);
		}else{
			listView.removeFooterView(footerView);
		}
	}
}
