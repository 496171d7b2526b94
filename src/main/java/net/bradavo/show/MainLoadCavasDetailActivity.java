/*
 * Shows the detail screen for one Apps offer passed in the launching Intent, and maps the offer's
 * status to one action button: return with result 1 to start a download, install a cached APK, or
 * launch the installed app. onCreate fills the MainLoadCavasDetailView from the Apps object and
 * asks DataLoader for more detail, which returns through handler as message 1 and fills in size,
 * description and gallery. onResume checks the device's install state again, updates app.status,
 * and finishes with result 2 once the offer's required action is reached. All these paths change
 * the same app object, and closeDetail hands it back to the caller.
 */
package net.bradavo.show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.bradavo.show.obj.Action;
import net.bradavo.show.obj.AppDetail;
import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.Util;

public class MainLoadCavasDetailActivity extends Activity {

	Activity activity;
	MainLoadCavasDetailView offerDetailView;
	
	Button backBtn;
	TextView scoreText;
	TextView titleText;
	
	DataLoader dataLoader;
	
	Apps app;
	
	AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	Drawable defaultIcon;
	HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
	
	/**
	 * Only the launch branch of the button sets this, and the next onResume clears it, so launch
	 * completion is checked once, on return from the launched app.
	 */
	boolean isLaunched = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// restore the admogo key if it was lost
		if (savedInstanceState != null) {
			String keyStr = savedInstanceState.getString("ADMOGO_KEY");
			// The static key is restored only when it was lost (null or empty) and the saved copy
			// is non-empty, so a live value is never overwritten.
			if ((MainLoadCavasManager.ADMOGO_KEY == null || "".equals(MainLoadCavasManager.ADMOGO_KEY)) && (keyStr != null && !"".equals(keyStr))) {
				MainLoadCavasManager.ADMOGO_KEY = keyStr;
			}
		}
		
				
		// request no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView below, or Android throws.
		activity = this;

		// get the app passed in by the caller
		Intent myIntent = getIntent();
		if (myIntent != null) {
			Object obj = myIntent.getSerializableExtra("Apps");
			if (obj != null) {
				app = (Apps) obj;
			}
		}
		
		// if app is null, finish this activity
		if (app == null) {
			// Nearly every later step dereferences app, so without an Apps extra the screen
			// closes, and return stops onCreate.
			finish();
			return;
		}
		
		dataLoader = new DataLoader(activity, handler);
		// handler was created on the main thread, so any reply posted to it is handled only after
		// onCreate has built the view.
		dataLoader.getDetailJsonString(app.id,app.nwid,app.serverID);
		
		// get default icon
		defaultIcon = new BitmapDrawable(
				getClass().getResourceAsStream(
						"/net/bradavo/show/assets/default_icon.png"));
		
		offerDetailView = new MainLoadCavasDetailView(activity);
		
		activity.setContentView(offerDetailView);
		this.offerDetailView.refreshTitle();
		
		backBtn = offerDetailView.backBtn;
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDetail();
			}
		});
		
		scoreText = offerDetailView.scoreText;
		titleText = offerDetailView.titleText;
		
		offerDetailView.iconImage.setImageDrawable(defaultIcon);
		offerDetailView.appNameText.setText(app.appName);
		if (app.actdes == null || "null".equalsIgnoreCase(app.actdes)) {
			// Turns a missing or literal "null" text into an empty string so Html.fromHtml does
			// not display the word null.
			app.actdes = "";
		}
		
		Config cf = new Config(activity);
		String sn = cf.getString("sn");
		
		float st = (new Config(activity)).getFloat("st");
		
		
		if(app.score == 0){
			offerDetailView.scorePayText.setText(Html.fromHtml(app.actdes));
		}else{
			// The score is scaled by st and truncated, e.g. score 10 with st 1.5 shows 15, while
			// 10 with st 0.25 shows 2, highlighted and followed by sn.
			offerDetailView.scorePayText.setText(Html.fromHtml(app.actdes + "送<font color='#ff5500'>" + ((int)(app.score * st)) + "</font>" + sn));
		}
		
		// Only ss equal to 1 shows the reward line; INVISIBLE still keeps its space in the layout.
		if(cf.getInt("ss") == 1){
			offerDetailView.scorePayText.setVisibility(View.VISIBLE);
		}else{
			offerDetailView.scorePayText.setVisibility(View.INVISIBLE);
		}
		loadIconImage(app.icon,offerDetailView.iconImage);
		// The first refreshDownloadBtn argument is the button state: 0 for INIT, 1 for PAUSED, 2
		// for PREPARED, 3 for INSTALLED or RUNED. The first two get size 0 because handler
		// supplies the size later.
		if (app.status == Apps.INIT) {
			offerDetailView.refreshDownloadBtn(0, 0);
		} else if (app.status == Apps.PAUSED) {
			offerDetailView.refreshDownloadBtn(1, 0);
		} else if (app.status == Apps.PREPARED) {
			offerDetailView.refreshDownloadBtn(2, app.asize);
		} else if (app.status == Apps.INSTALLED || app.status == Apps.RUNED) {
			offerDetailView.refreshDownloadBtn(3, app.asize);
		}
		offerDetailView.downloadBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if (app.status == Apps.INIT || app.status == Apps.PAUSED) {
					// Result 1 leaves the download to the caller instead of starting it here.
					activity.setResult(1);
					activity.finish();
				} else if (app.status == Apps.PREPARED) {
					// The monitor service starts before the SD card check, so it still runs when
					// installing stops for lack of a card.
					Intent intent = new Intent(activity, MonitorService.class);
					// 传递包名和时间
					intent.putExtra("package_name", app.pkName);
					intent.putExtra("package_time", System.currentTimeMillis());
					intent.putExtra("apps", app);
					startService(intent);
				
					File sdDir = null;
					boolean sdCardExist = Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
					if (sdCardExist) {
						sdDir = Environment.getExternalStorageDirectory();// 获取根目录
					} else {
						Toast.makeText(activity, "您没有安装SD卡, 无法安装", Toast.LENGTH_SHORT).show();
						return;
					}
					
					
					String path = sdDir.getAbsolutePath() + "/" + "Mogo/Offer/Cache/"
					+ "/" + activity.getApplicationContext().getPackageName() + "/";
					File f = new File(path);
					if(f != null && !f.exists()){
						f.mkdirs();
					}
					path = path.concat(app.pkName + ".apk");
					
					File file = new File(path);
					// pkName comes from offer data; the canonical check refuses, silently, any
					// name such as "../x" that would place the APK outside the cache directory.
					if (!isInsideDir(f, file)) {
						return;
					}
					new Install(activity).install(file);
				} else if (app.status == Apps.INSTALLED
						|| app.status == Apps.RUNED) {
					
					isLaunched = true;
					new Launch(activity).LaunchAppByPackageName(app.pkName);
					
					AppRecordDao appRecordDao = new AppRecordDao(activity);
					// Each launch moves the recorded action one step, INSTALL to ACTIVE and ACTIVE
					// to ACTIVE_TWICE, and reports and scores that step. The record is updated
					// first, so a repeated click does not report the same step twice; other stored
					// actions change nothing.
					app.curact = appRecordDao.getCurAct(app.pkName);
					if(app.curact == Action.ACTION_ACTIVE){
						app.curact = Action.ACTION_ACTIVE_TWICE;
						appRecordDao.updateCurAct(app.pkName, app.curact);
						
						dataLoader.sendCount(app, Action.ACTION_ACTIVE_TWICE);
						
						ScoreManager sm = new ScoreManager(activity);
						sm.checkPlusScore(app, Action.ACTION_ACTIVE_TWICE);
					}else if(app.curact == Action.ACTION_INSTALL){
						app.curact = Action.ACTION_ACTIVE;
						appRecordDao.updateCurAct(app.pkName, app.curact);
						
						dataLoader.sendCount(app, Action.ACTION_ACTIVE);
						
						ScoreManager sm = new ScoreManager(activity);
						sm.checkPlusScore(app, Action.ACTION_ACTIVE);
					}
				}
			}
		});
	}
	
	public void closeDetail(){
		// The result is RESULT_CANCELED but still carries the possibly updated app, so the caller
		// can refresh its entry.
		Intent intent = new Intent();  
		intent.putExtra("App", this.app);
		MainLoadCavasDetailActivity.this.setResult(RESULT_CANCELED, intent);
		MainLoadCavasDetailActivity.this.finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes through closeDetail so the result carries app, instead of finishing with no
	    // data.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	      closeDetail();
	      return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				AppDetail detail = null;
				// With serverID 4 the detail comes from app.appDetail and msg.obj is ignored;
				// either way detail is dereferenced without a null check.
				if (MainLoadCavasManager.serverID == 4) {
					detail = app.appDetail;
				}else {
					detail = (AppDetail) msg.obj;
				}
				
				// A zero size from the detail falls back to the list item's size.
				if (detail.asize == 0) {
					detail.asize = app.asize;
				}
				if (app.status == Apps.INIT) {
					offerDetailView.refreshDownloadBtn(0, detail.asize);
				} else if (app.status == Apps.PAUSED) {
					offerDetailView.refreshDownloadBtn(1, detail.asize);
				}

				// The server description is used only when it is non-blank, not "null", differs
				// from app.desction, and is not the placeholder text; otherwise the list
				// description is shown.
				if (detail.appDes != null && !"".equals(detail.appDes.trim()) && !"null".equalsIgnoreCase(detail.appDes.trim()) 
						&& !app.desction.equals(detail.appDes) && !"暂无简介".equalsIgnoreCase(detail.appDes.trim())) {
					offerDetailView.descText.setText(detail.appDes);
				}else {
					offerDetailView.descText.setText(app.desction);
				}
				
				if (detail.appIcon != null && !"".equals(detail.appIcon.trim()) && !"null".equalsIgnoreCase(detail.appIcon.trim())) {
					String[] icons = detail.appIcon.split(",");
					
					// Needed even for non-blank input: a string of only commas, such as ",",
					// splits to an empty array.
					if (icons.length > 0) {
						GalleryAdapter adapter = new GalleryAdapter(activity, icons, offerDetailView.gallery);
						offerDetailView.gallery.setAdapter(adapter);
						offerDetailView.showGallery();
					}
				}
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshScore();
		AppRecordDao appRecordDao = new AppRecordDao(activity);
		String pkName = app.pkName;
		app.curact = appRecordDao.getCurAct(app.pkName);
		// PREPARED becomes INSTALLED once the package is on the device, or RUNED if ACTIVE is
		// already recorded. An offer whose action does not exceed ACTION_ACTIVE then ends with
		// result 2.
		if (app.status == Apps.PREPARED) {
			if (Util.isAppInstalled(activity, pkName)) {
				app.status = Apps.INSTALLED;
				app.curact = appRecordDao.getCurAct(app.pkName);
				if (app.curact == Action.ACTION_ACTIVE) {
					app.status = Apps.RUNED;
				}
				offerDetailView.refreshDownloadBtn(3, app.asize);
				if (app.action <= Action.ACTION_ACTIVE ) {
					this.setResult(2);
					this.finish();
				}
			}
		}else if(app.status == Apps.RUNED){
			// If a RUNED app was uninstalled, it falls back to PREPARED when its APK is still
			// downloaded, otherwise to INIT.
			if(!Util.isAppInstalled(activity, pkName)){
				if(Util.isAppDownloadeds(activity, app)){
					app.status = Apps.PREPARED;
					offerDetailView.refreshDownloadBtn(2, app.asize);
				}else{
					app.status = Apps.INIT;
					offerDetailView.refreshDownloadBtn(0, app.asize);
				}
			}
		}
		
		if (isLaunched) {
			if (Util.isAppInstalled(activity, app.pkName)) {
				// After a launch, an INSTALLED app becomes RUNED and offers up to ACTION_ACTIVE
				// end; an app that was already RUNED ends only for ACTION_ACTIVE_TWICE.
				if (app.status == Apps.INSTALLED) {
					app.status = Apps.RUNED;
					
					if (app.action <= Action.ACTION_ACTIVE ) {
						this.setResult(2);
						this.finish();
					}
				} else if (app.status == Apps.RUNED) {
					if (app.action == Action.ACTION_ACTIVE_TWICE) {
						this.setResult(2);
						this.finish();
					}
				}
			}
			isLaunched = false;
		}
	}
	
	private void refreshScore() {
		ScoreManager manager = new ScoreManager(activity);
		int score = manager.getScore();
		Config cf = new Config(activity);
		String sn = cf.getString("sn");
		// E.g. score 120 with sn "pts" gives "120 pts": characters 0 to 3 get 16 and the rest, the
		// space and sn, get 12.
		String str = score +" " + sn;
		Spannable WordtoSpan = new SpannableString(str);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(activity,
				16)), 0, (score + "").length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(activity,
				12)), (score + "").length(), str.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		scoreText.setText(WordtoSpan);
	}
	
	private void loadIconImage(String url,final ImageView image){
		// load the app icon, from the cache when available
		Drawable cacheImage = null;
		
		// The cache is checked first; otherwise the loader is asked with id -1, and its callback
		// sets the drawable later, or defaultIcon when loading failed.
		cacheImage = iconCache.get(url);
		if (cacheImage == null) {
			cacheImage = asyncImageLoader.loadDrawable(-1, url,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(
								Drawable imageDrawable,
								String imageUrl, int id) {
							if (image != null) {
								if (imageDrawable != null) {
									image.setImageDrawable(imageDrawable);
								} else {
									image.setImageDrawable(defaultIcon);
								}
							}
						}
					});
		}
		// A drawable the loader already had comes back at once, with no callback.
		if (cacheImage != null) {
			image.setImageDrawable(cacheImage);
		}
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve ".." and links. The added separator stops a sibling with the
			// same prefix, e.g. base /a/Cache rejects /a/CacheX/b.apk. An IOException returns
			// false, so nothing is installed.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the static key so onCreate can restore it when the process is recreated and static
		// fields start empty.
		outState.putString("ADMOGO_KEY", 
				MainLoadCavasManager.ADMOGO_KEY);
		super.onSaveInstanceState(outState);
	}
	
}
