/*
 * Static entry point for an offer wall. It keeps the keys, a server id and a score-visibility flag
 * as static fields shared by every instance. Score reads and changes are passed to a new
 * ScoreManager on each call, in both instance and static forms. The title theme is written to
 * Config only before Config reports itself initialised. openOffer starts MainLoadCavasActivity
 * with whatever ADMOGO_KEY holds at that moment. Only the constructor fills a blank key from
 * Util.getAdMogoKey, so the static openOffer relies on setAdMogoKey or an earlier construction.
 */
package net.bradavo.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.bradavo.show.util.Util;

public class MainLoadCavasManager {
	
	
	/**
	 * Theme ids run from 1 to 6 with no gaps. The range check in setTitleTheme and the switch in
	 * MainLoadCavasView.refreshTitle both rely on ORANGE being the lowest and GRAY the highest.
	 */
	public static final int OFFER_TITLE_THEME_ORANGE = 0x01;
	public static final int OFFER_TITLE_THEME_YELLOW = 0x02;
	public static final int OFFER_TITLE_THEME_GREEN  = 0x03;
	public static final int OFFER_TITLE_THEME_BLUE   = 0x04;
	public static final int OFFER_TITLE_THEME_BLACK  = 0x05;
	public static final int OFFER_TITLE_THEME_GRAY   = 0x06;
	
	public static String ADMOGO_KEY = "";
	public static String PLATFORM_KEY = "";
	public static int serverID = 0;



	Context context;
	/**
	 * MainLoadCavasView.refreshTitle reads this flag. The score shows only when the flag is true
	 * and the Config value "ss" equals 1.
	 */
	public static boolean scoreVisibile = true;
	
	public static void setScoreVisibile(boolean bol){
		scoreVisibile = bol;
	}
	
	public MainLoadCavasManager(Context context){
		this.context = context;
		// A null, empty or whitespace-only key is replaced by Util.getAdMogoKey. A key already set
		// through setAdMogoKey is left as it is.
		if (ADMOGO_KEY == null || "".equals(ADMOGO_KEY.trim())) {
			ADMOGO_KEY = Util.getAdMogoKey(context);
		}
	}
	
	public int getScore() {
		ScoreManager scoreManager = new ScoreManager(context);
		return scoreManager.getScore();
	}
	
	public static int getScore(Context context){
		ScoreManager scoreManager = new ScoreManager(context);
		return scoreManager.getScore();
	}
	
	/**
	 * Returns whatever ScoreManager.minusScore reports. No checks are added here.
	 */
	public boolean minusScore(int score){
		ScoreManager scoreManager = new ScoreManager(context);
		return scoreManager.minusScore(score);
	}
	
	public static boolean minusScore(Context context,int score) {
		ScoreManager scoreManager = new ScoreManager(context);
		return scoreManager.minusScore(score);
	}
	
	public void plusScore(int score){
		ScoreManager scoreManager = new ScoreManager(context);
		scoreManager.plusScore(score);
	}
	
	public static void plusScore(Context context,int score){
		ScoreManager scoreManager = new ScoreManager(context);
		scoreManager.plusScore(score);
	}
	
	public static void setAdMogoKey(String AdMogoKey){
		ADMOGO_KEY = AdMogoKey;
	}
	
	public static void setPlatformKey(String pKey){
		PLATFORM_KEY = pKey;
		
	}

	/**
	 * 设置offer墙主题色 
	 * 仅第一次设置有效
	 **/
	public void setTitleTheme(int themeID){
		Config config = new Config(context);
		// Ids outside 1..6, such as 0 or 7, are ignored silently.
		if(themeID<OFFER_TITLE_THEME_ORANGE||themeID>OFFER_TITLE_THEME_GRAY){
			return;
		}
		// Once Config reports isInited, the write is skipped, so a later call cannot change the
		// theme.
		if(!config.isInited()){
			config.setConfig("cs", themeID);
		}
	}
	
	/**
	 * 设置offer墙主题色 
	 * 仅第一次设置有效
	 **/
	public static void setTitleTheme(Context context,int themeID){
		Config config = new Config(context);
		if(themeID<OFFER_TITLE_THEME_ORANGE||themeID>OFFER_TITLE_THEME_GRAY){
			return;
		}
		if(!config.isInited()){
			config.setConfig("cs", themeID);
		}
	}
	
	/**
	 * 打开推荐列表
	 **/
	public void openOffer(){
		openOffer(this.context);
	}
	
	/**
	 * 打开推荐列表
	 **/
	public static void openOffer(Context context){
		Intent intent = new Intent(context,MainLoadCavasActivity.class);
		intent.putExtra("key", ADMOGO_KEY);
		// Starting an activity from a non-Activity context, such as the application context, needs
		// FLAG_ACTIVITY_NEW_TASK; without it Android refuses the start with an exception.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
