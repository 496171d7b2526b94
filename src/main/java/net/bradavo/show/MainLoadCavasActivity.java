/*
 * Runs a list screen of downloadable apps that earn points: it fetches the offer list through
 * DataLoader, pages it into a MainLoadCavasAdapter, and moves each row through download, install
 * and launch. A DownloadStartThread starts each download. The work itself is done by Downloader
 * objects, kept in a map by URL and in a FIFO queue, and only the queue head downloads.
 * Downloaders and the thread report back through mHandler, while DataLoader reports the list or a
 * failure through handler. Each Apps object's status field decides what the row button does and
 * which drawable it shows. Apps sent to install, launched, or opened in the detail screen are
 * remembered in fields and checked against installed packages in onResume, where finished offers
 * leave the list; the point total is redrawn on resume and whenever the ACTION broadcast arrives.
 */
package net.bradavo.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.bradavo.show.MainLoadCavasAdapter.OnButtonClickedListener;
import net.bradavo.show.MainLoadCavasAdapter.OnItemViewClickedListener;
import net.bradavo.show.obj.Action;
import net.bradavo.show.obj.Apps;
import net.bradavo.show.obj.Params;
import net.bradavo.show.util.L;
import net.bradavo.show.util.Util;

public class MainLoadCavasActivity extends Activity {
	
    Activity activity;
    MainLoadCavasView offerView;
    Button backBtn;
    TextView scoreText;
    TextView titleText;
    ListView listView;
    
    /**
     * Holds the live Downloader for each app URL, so a repeated click on the same row finds the
     * existing one. actionButtonClick refuses to start a new download while this map holds any
     * entry.
     */
    private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	/**
	 * Holds downloads in start order. Only the head is told to download, and each finish, pause or
	 * failure removes its entry so that the next head can start.
	 */
	private Queue<Downloader> downloaderQueue = new LinkedList<Downloader>();
	
	public static WeakReference<HashMap<String, Apps>> appMapReference;
    
    TextView curProgressText;
    boolean isRunning = false;
    
    /**
     * Full list from the last successful fetch. The adapter shows a prefix of it, and the whole
     * list is replaced when handler gets a what 1 message.
     */
    ArrayList<Apps> appList;
    
    /**
     * Button backgrounds by status: download for INIT, pause while DOWNLOADING, continue when
     * PAUSED, install when PREPARED, and run when INSTALLED or RUNED.
     */
    Drawable downloadNormal;
    Drawable pauseNormal;
    Drawable installNormal;
    Drawable runNormal;
    Drawable continueNormal;
    
    /**
     * Row opened in the detail screen. onActivityResult or onResume reads it back and then clears
     * it.
     */
    Apps detailShownApp;
    MainLoadCavasItemView detailShownItemView;
    /**
     * Row whose app was just launched. onResume checks it once and then clears it.
     */
    Apps runningApp;
    MainLoadCavasItemView runningItemView;

    public static final int OFFER_DETAIL_REQUEST_CODE = 66;
    
    public static final String CACHE_PATH = "Mogo/Offer/Cache/";
    private MainLoadCavasAdapter adapter;
    private DataLoader dataLoader;
    /**
     * One more than the number of pages already shown; the page size comes from config "ps". Both
     * paging handlers advance it only when they widen the shown list.
     */
    private int nextPage = 1;
    private int serverPage = 0;
    
    ScoreManager scoreManager;
    
    /**
     * Broadcast action that refreshes the score. downloadComplete sends it when points are
     * granted, and scoreReceiver receives it.
     */
    public static final String ACTION = "com.admogo.offer.broadcastreceiverregister.SENDBROADCAST";
    
    /**
     * Parallel lists matched by index in onResume: each app handed to the installer, and the row
     * showing it.
     */
    ArrayList<Apps> installingApps = new ArrayList<Apps>();
    ArrayList<MainLoadCavasItemView> installingAppViews = new ArrayList<MainLoadCavasItemView>();
    
    /**
     * Kept so that actionButtonClick starts a new thread only when none is running.
     */
    DownloadStartThread downloadThread;
    
    /**
     * Gate against overlapping button handling. actionButtonClick clears it on entry, and each
     * finished path, or the start thread, sets it back.
     */
    boolean actionBtnEnable = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //截取掉标题栏
      	requestWindowFeature(Window.FEATURE_NO_TITLE); 
      	
      	// A non-empty "key" extra replaces the static key shared with MainLoadCavasManager; an
      	// empty or missing one keeps the current value.
      	Intent intent = getIntent();
      	if(intent != null){
	      	String key = intent.getStringExtra("key");
	      	L.e("key1.5", "/" + key);
	      	if(key != null && !"".equals(key)){
	      		MainLoadCavasManager.ADMOGO_KEY = key;
	      	}
      	}
        
        L.e("key2", "/" + MainLoadCavasManager.ADMOGO_KEY);
        
        L.e("on", "create");
        //此处是为了显示测试模式
        try{
        	// Test mode is on only when the first line of testMode.cof, under the external storage
        	// root, equals 1 after trimming. The folder and an empty file are created if absent,
        	// so a first run reads null and gets 0. Any exception, including an unmounted card,
        	// leaves DataLoader.testMode unchanged.
        	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {     
                File sdDir = Environment.getExternalStorageDirectory();//获取根目录
                String path = sdDir.getAbsoluteFile() + "/Mogo/Offer/";
                File pathFile = new File(path);
    			if(pathFile != null && !pathFile.exists()){
    				pathFile.mkdirs();
    			}
    			File file = new File(path + "testMode.cof");
    			if(file != null && !file.exists()){
    				file.createNewFile();
    			}
    			FileReader ffr = new FileReader(file);
    			BufferedReader fbr = new BufferedReader(ffr);
    			String str = fbr.readLine();
    			
    			L.e("testMod///" + str);
    			
    			if(str == null || !"1".equals(str.trim())){
    	        	DataLoader.testMode = 0;
    			}else{
    	        	DataLoader.testMode = 1;
    			}
    			
    			fbr.close();
    			ffr.close();
            }
        }catch(Exception e){}
        
        activity = this;
        if(DataLoader.testMode == 1){
        	Toast.makeText(activity, "您正在使用测试模式", Toast.LENGTH_LONG).show();
        }
        
        L.e("mogo key", "/" + MainLoadCavasManager.ADMOGO_KEY);
        
    	// The saved key is used only when neither the intent nor an earlier value has set one.
    	if(savedInstanceState != null){
    		String key = savedInstanceState.getString("ADMOGO_KEY");
    		if((MainLoadCavasManager.ADMOGO_KEY == null || "".equals(MainLoadCavasManager.ADMOGO_KEY)) &&
    				(key != null && !"".equals(key))){
    			MainLoadCavasManager.ADMOGO_KEY = key;
    		}
    	}

    	L.e("mogo key2", "/" + MainLoadCavasManager.ADMOGO_KEY);
    	
        scoreManager = new ScoreManager(activity);
        
    	// The icons are read from the classpath, so they must be packaged as Java resources at
    	// exactly these paths.
    	downloadNormal = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/download_normal.png"));
    	pauseNormal = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/pause_normal.png"));
    	installNormal = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/install_normal.png"));
    	runNormal = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/run_normal.png"));
    	continueNormal = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/continue_normal.png"));
        offerView = new MainLoadCavasView(activity);
        
        Config config = new Config(activity);
        L.v("offer", "isInited/" + config.isInited());
        // On first run, default parameters are written so that later config reads such as "ps",
        // "us" and "sn" have values. cs keeps whatever config already holds.
        if(!config.isInited()){
	        Params params = new Params();
	    	params.title = "下载免费应用赚积分";
	    	params.pageSize = 10;
	    	params.scoreName = "分";
	    	params.ss = 0;
	    	params.cs = config.getInt("cs");
	    	params.scoreRate = 1;
	        params.sd = "";
	        params.us = 1;
	    	config.setParams(params);
        }
        
        offerView.refreshTitle();
        activity.setContentView(offerView);
        backBtn = offerView.backBtn;
        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });
        scoreText = offerView.scoreText;
        titleText = offerView.titleText;
        listView = offerView.listView;
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        filter.setPriority(Integer.MAX_VALUE);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(scoreReceiver, filter);
        
        appList = new ArrayList<Apps>();
        
        dataLoader = new DataLoader(activity, handler);
        dataLoader.setServerPage(-1);
        // The result comes back through handler as a what 1 list message or a what -1 failure
        // message.
        dataLoader.getJsonString();
		
		// The adapter starts with the empty appList. handler later passes it sublists through
		// setList, so replacing appList there still reaches the screen.
		adapter = new MainLoadCavasAdapter(activity, appList, listView);
		listView.setAdapter(adapter);
        
        // A footer tap shows the next page of the list already fetched, through refreshHandler,
        // without a new fetch.
        offerView.footerView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				offerView.footerView.load();
				refreshHandler.sendEmptyMessage(1);
				L.v("offer", "refresh");
			}
        });
        
        adapter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
			public void onClick(MainLoadCavasAdapter adapter, Apps app, MainLoadCavasItemView itemView, int position) {
				L.v("xxx", "xxx");
				
				// Rows in the middle of a download do not open details, which leaves the pause
				// button as the only control.
				if(app.status == Apps.DOWNLOADING){
					return;
				}
				
				// Apps without detail data get a toast and stay in the list.
				boolean hasDetail = dataLoader.hasDetail(app);
				if(!hasDetail){
					Toast.makeText(activity, "未找到此应用的详细信息", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent(activity, MainLoadCavasDetailActivity.class);
				intent.putExtra("Apps", app);
				activity.startActivityForResult(intent, OFFER_DETAIL_REQUEST_CODE);
				// Remembered after the launch so that onActivityResult and onResume can apply the
				// detail screen's outcome to this row.
				detailShownApp = app;
				detailShownItemView = itemView;
			}
		});
        
        adapter.setOnButtonClickedListener(new OnButtonClickedListener(){
			public void onClick(MainLoadCavasAdapter adapter, MainLoadCavasItemView itemView, Apps app, int position){
				L.v("yyy", "yyy/" + app.status);
				// fromDetail 0 means the list row shows its own progress bar when the download
				// starts.
				actionButtonClick(app, itemView, 0);
			}
        });
    }
    
    /**
     * Shows one more page of the fetched list. With ps 10 and 25 apps: the first tap shows 10 and
     * sets nextPage to 2, and the next tap shows 20. The tap after that finds 25 not above 30 but
     * above 20, so it shows all 25 and disables the footer. With exactly 20 apps, that third tap
     * finds 20 <= 20, disables the footer and changes nothing else.
     */
    Handler refreshHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		List<Apps> pageAppList = null;
    		Config config = new Config(activity);
    		int ps = config.getInt("ps");
    		if(appList.size() > ps * nextPage){
    			pageAppList = appList.subList(0, ps * nextPage);
    			adapter.setList(pageAppList);
    			adapter.notifyDataSetChanged();
    			offerView.footerView.complete();
    			nextPage ++;
    		}else{
    			pageAppList = appList;
    			if(appList.size() <= ps * (nextPage - 1)){
    				offerView.footerView.complete();
    				offerView.setFooterViewEnable(false);
    				return;
    			}
    			
    			adapter.setList(pageAppList);
    			adapter.notifyDataSetChanged();
    			offerView.footerView.complete();
    			nextPage ++;
    			offerView.setFooterViewEnable(false);
    		}
    	};
    };
    
    /**
     * Receives DataLoader results: what 1 carries the app list and page size, -1 carries a failure
     * code and exception, and 2 carries a new score.
     */
    Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		L.v("offer", "what/" + msg.what);
    		
    		if(msg.what == 1){
    			// Here the page size is arg1, not config "ps". The paging below mirrors
    			// refreshHandler except that it never returns early, so the title is refreshed
    			// either way.
    			appList = (ArrayList) msg.obj;
    			int ps = msg.arg1;
    			// In debug builds only: for server 0, a dialog lists the error, the server, the
    			// time taken, and each passed server with the exception at the same index. Any
    			// other server gets a short toast naming it.
    			if(L.debug){
    				if(DataLoader.serverID == 0){
        				String errorMsg = "";
        				String serverUrl = "";
        				long time = 0;
        				ArrayList<String> passServerList = null;
        				ArrayList<String> passServerExceptionList = null;
        				
        				Bundle data = msg.getData();
        				if(data != null){
        					errorMsg = data.getString("Error");
        					serverUrl = data.getString("ServerURL");
        					time = data.getLong("Time");
        					passServerList = data.getStringArrayList("PassServerList");
        					passServerExceptionList = data.getStringArrayList("PassServerExceptionList");
        				}
        				
        				if(passServerList == null){
        					passServerList = new ArrayList<String>();
        				}
        				
        				if(passServerExceptionList == null){
        					passServerExceptionList = new ArrayList<String>();
        				}
        				
        				StringBuilder passedServer = new StringBuilder();
        				passedServer.append("\n");
        				// Exceptions are paired with servers by index; a server without a matching
        				// exception gets a blank line.
        				for(int i = 0; i < passServerList.size(); i ++){
        					passedServer.append(passServerList.get(i));
        					passedServer.append("\n");
        					if(i < passServerExceptionList.size()){
        						passedServer.append(passServerExceptionList.get(i));
        					}
        					passedServer.append("\n\n");
        				}
        				
        				AlertDialog dialog = new AlertDialog.Builder(activity).create();
        				dialog.setTitle("Error Message:");
        				String message = errorMsg + "\n\n";
        				message += "当前服务器：" + serverUrl + "\n所用时间：" + time + "ms\n\n途经服务器：" + passedServer.toString();
        				dialog.setMessage(message);
        				dialog.setButton("Cancel", new DialogInterface.OnClickListener() {
	        	            public void onClick(DialogInterface dialog, int which) {
	        	               dialog.cancel();
	        	            }
        				});
        				// A dialog is not shown on a finishing activity.
        				if(!activity.isFinishing()){
        					dialog.show();
        				}
    				}else{
    					String serverUrl = "";
    					Bundle data = msg.getData();
    					if(data != null){
    						serverUrl = data.getString("ServerURL");
    					}
    					Toast.makeText(activity, "Server:\n" + serverUrl, Toast.LENGTH_SHORT).show();
    				}
    			}
    			
    			offerView.emptyProgress.setVisibility(View.GONE);
    			offerView.emptyText.setVisibility(View.VISIBLE);
    			offerView.emptyErrorText.setVisibility(View.GONE);
    			
    			Config config = new Config(activity);
    			// When config "us" is 0 the list is never filled, so only the empty view remains.
    			if(config.getInt("us") == 0){
					return;
    			}
    			
    			List<Apps> pageAppList = null;
        		// On the first fetch, with nextPage 1 and ps 10: 25 apps show 10 and set nextPage
        		// to 2, while 7 apps show all 7 and disable the footer.
        		if(appList.size() > ps * nextPage){
        			pageAppList = appList.subList(0, ps * nextPage);
        			adapter.setList(pageAppList);
        			adapter.notifyDataSetChanged();
        			offerView.footerView.complete();
        			nextPage ++;
        		}else{
        			pageAppList = appList;
        			if(appList.size() <= ps * (nextPage - 1)){
        				offerView.footerView.complete();
        				offerView.setFooterViewEnable(false);
        			}else{
        				adapter.setList(pageAppList);
            			adapter.notifyDataSetChanged();
            			offerView.footerView.complete();
            			offerView.setFooterViewEnable(false);
            			nextPage ++;
        			}
        		}
        		
    			offerView.refreshTitle();
    		}else if(msg.what == -1){
    			int statusCode = msg.arg1;
    			
    			// The exception text overrides the code. A message containing "timed out" or
    			// "Timeout" becomes 123, which offers the retry link.
    			Exception e = (Exception)msg.obj;
    			if(e != null){
    				String eStr = e.toString();
    				if(eStr.contains("timed out") || eStr.contains("Timeout")){
    					statusCode = 123;
    				}
    			}
    			
    			L.e("statusCode", "/" + statusCode);
    			
    			String msg1 = "";
    			String msg2 = "";
    			boolean clickable = false;
    			
    			// Only the device failure (-1) and the timeout (123) get a clickable retry link.
    			// Codes 601 to 605 and all others just show text.
    			switch(statusCode){
    			case -1:
    				msg1 = "请求失败，请检查您的设备，";
    				msg2 = "重新加载";
    				clickable = true;
    				break;
    			case 123:
    				msg1 = "请求超时，请";
    				msg2 = "重新加载";
    				clickable = true;
    				break;
    			case 601:
    				msg1 = "请求失败，参数不完整，错误代码601";
    				msg2 = "";
    				clickable = false;
    				break;
    			case 602:
    				msg1 = "请求失败，请求验证失败，错误代码602";
    				msg2 = "";
    				clickable = false;
    				break;
    			case 603:
    				msg1 = "请求失败， HASH数据验证失败，错误代码603";
    				msg2 = "";
    				clickable = false;
    				break;
    			case 604:
    				msg1 = "请求失败，用户积分不足，错误代码604";
    				msg2 = "";
    				clickable = false;
    				break;
    			case 605:
    				msg1 = "请求失败，无效APP，错误代码605";
    				msg2 = "";
    				clickable = false;
    				break;
				default:
					msg1 = "请求失败，服务器异常";
    				msg2 = "";
    				clickable = false;
    				break;
    			}
    			
    			// Copied to a final local so the anonymous listener can read it.
    			final boolean finalClickable = clickable;
    			offerView.emptyErrorText.setVisibility(View.VISIBLE);
    			offerView.emptyErrorText.setText(Html.fromHtml("<font color='#aaaaaa'>" + msg1 + "</font><u>" + msg2 + "</u>"));
    			offerView.emptyErrorText.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(!finalClickable){
							return;
						}
						offerView.emptyProgress.setVisibility(View.VISIBLE);
	        			offerView.emptyText.setVisibility(View.GONE);
	        			offerView.emptyErrorText.setVisibility(View.GONE);
	        			// Retry repeats the same fetch, and its result comes back to this handler.
	        			dataLoader.getJsonString();
					}
    			});
    			offerView.emptyProgress.setVisibility(View.GONE);
    			offerView.emptyText.setVisibility(View.GONE);
    		}else if(msg.what == 2){
    			// Score update; obj must be an Integer, or the cast throws.
    			Log.e("DevLog", "msg.what == 2");
    			int score = (Integer)msg.obj;
    			scoreText.setText(String.valueOf(score));
    		}
		}
    };
    
    /**
     * Handles the row button for every status: it starts or pauses a download, installs a finished
     * package, or launches an installed app and reports the step. fromDetail is 1 when called from
     * onActivityResult; the value travels in the start thread's what 2 message, and mHandler then
     * leaves the row's progress bar alone.
     */
    private void actionButtonClick(final Apps app, final MainLoadCavasItemView itemView, final int fromDetail){
    	L.v(actionBtnEnable);
    	
    	// Drops clicks that arrive while an earlier click is still being handled, including while
    	// the start thread runs.
    	if(!actionBtnEnable){
    		return;
    	}
    	actionBtnEnable = false;
    	
    	if(app.status == Apps.INIT || app.status == Apps.PAUSED){
    		
    		// Only one download may exist at a time. Starting a second app is ignored until the
    		// current one finishes, fails or is paused.
    		if(downloaders.size() >= 1){
    			actionBtnEnable = true;
    			return;
    		}
    		
    		// The status changes before the thread runs, so a quick second click takes the pause
    		// branch.
    		app.status = Apps.DOWNLOADING;
    		
			itemView.actionBtn.setBackgroundDrawable(pauseNormal);
			
			// If a start thread is still running, no second one is created, although the status
			// and icon have already changed.
			if(downloadThread == null || !downloadThread.isRunning){
				downloadThread = new DownloadStartThread(app, itemView, fromDetail);
				downloadThread.start();
			}
			
		    }else if(app.status == Apps.DOWNLOADING){
		    	// Pausing keeps the progress bar visible so the row still shows how far the
		    	// download got; the continue icon marks PAUSED.
		    	if(app.status == Apps.DOWNLOADING){
			    	app.status = Apps.PAUSED;
			    	itemView.progress.setVisibility(View.VISIBLE);
			    	itemView.progressText.setVisibility(View.VISIBLE);
			    	itemView.scoreDesArea.setVisibility(View.GONE);
			    	itemView.actionBtn.setBackgroundDrawable(continueNormal);
		    	}
		    	Downloader downloader = downloaders.get(app.url);
		    	if(downloader != null){
		    		downloader.pause();
		    		
		    		// Removing the entry frees the single download slot checked above.
		    		Downloader down = downloaders.remove(app.url);
		    		boolean bol = false;
		    		
		    		// If the paused downloader was the head, the next queued one, if any, starts.
		    		// Removing an entry that is not the head leaves the head running.
		    		if(downloaderQueue.peek() == down){
		    			bol = true;
		    		}
		    		
		    		downloaderQueue.remove(down);
		    		if(bol){
		    			Downloader d = downloaderQueue.peek();
		    			if(d != null){
		    				d.download();
		    			}
		    		}
		    		actionBtnEnable = true;
		    	}
		    }else if(app.status == Apps.PREPARED){//安装
				// MonitorService is started with the package name and current time before any
				// checks, so it runs even when installation is then refused.
				File sdDir = null;
				
				Intent intent = new Intent(activity, MonitorService.class);
				intent.putExtra("package_name", app.pkName);
				intent.putExtra("package_time", System.currentTimeMillis());
				intent.putExtra("apps", app);
				startService(intent);
				
				boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		        if (sdCardExist) {
		        	sdDir = Environment.getExternalStorageDirectory();//获取根目录
		        }else{
		        	Toast.makeText(activity, "您没有安装SD卡, 无法安装", Toast.LENGTH_SHORT).show();
		        	actionBtnEnable = true;
		        	return;
		        }
				String path = sdDir.getAbsolutePath() + "/" + MainLoadCavasActivity.CACHE_PATH + "/" + activity.getApplicationContext().getPackageName() + "/";
				File pathFile = new File(path);
				if(pathFile != null && !pathFile.exists()){
					pathFile.mkdirs();
				}
				
				final File updateFile = new File(path + apkFileName(app.pkName));
				
				PackageManager pm = getPackageManager();
				// A null result from getPackageArchiveInfo means the apk could not be parsed. The
				// file is deleted, and the row goes back to INIT with the download icon.
				PackageInfo info = pm.getPackageArchiveInfo(path + apkFileName(app.pkName), PackageManager.GET_ACTIVITIES);
				if(info == null){
					Toast.makeText(activity, "安装包损坏, 请重新下载", Toast.LENGTH_SHORT).show();
					if(updateFile != null){
						updateFile.delete();
						app.status = Apps.INIT;
						itemView.actionBtn.setBackgroundDrawable(downloadNormal);
						actionBtnEnable = true;
						return;
					}
				}
				// Queued for onResume, which checks whether the installer actually installed the
				// app.
				new Install(activity).install(updateFile);
				
				installingApps.add(app);
				installingAppViews.add(itemView);
				actionBtnEnable = true;
		    }else if(app.status == Apps.INSTALLED || app.status == Apps.RUNED){//打开
				// The launched row is remembered so that onResume can update or remove it when the
				// user returns.
				new Launch(activity).LaunchAppByPackageName(app.pkName);
					
				runningApp = app;
				runningItemView = itemView;
				
				AppRecordDao recordDao = new AppRecordDao(this);
				/*
				 * 查询，判断应用推广情况
				 * 1下载(已完成)点,2安装完成点,3运行点
				 */
				app.curact = recordDao.getCurAct(app.pkName);
				
				L.v("offer", "status/" + app.status + "/" + app.curact);
				
				// Each launch advances the stored step by at most one: INSTALL becomes ACTIVE, and
				// ACTIVE becomes ACTIVE_TWICE. Each advance is saved, reported with sendCount, and
				// checked for points; any other step is left alone.
				if(app.curact == Action.ACTION_ACTIVE){
					recordDao.updateCurAct(app.pkName, Action.ACTION_ACTIVE_TWICE);
					app.curact = Action.ACTION_ACTIVE_TWICE;
					dataLoader.sendCount(app, Action.ACTION_ACTIVE_TWICE);
					//判断是否发放积分
					ScoreManager sm = new ScoreManager(activity);
					sm.checkPlusScore(app, Action.ACTION_ACTIVE_TWICE);
				}else if(app.curact == Action.ACTION_INSTALL){
					app.curact = Action.ACTION_ACTIVE;
					recordDao.updateCurAct(app.pkName, Action.ACTION_ACTIVE);
					dataLoader.sendCount(app, Action.ACTION_ACTIVE);
					//判断是否发放积分
					ScoreManager sm = new ScoreManager(activity);
					sm.checkPlusScore(app, Action.ACTION_ACTIVE);
				}
				actionBtnEnable = true;
		}
    }
    
    /**
     * Receives Downloader and start-thread messages: 3 means finished, 2 initial progress, 1 a
     * progress update, and -1 a failure. The row tag is in arg2 for 3 and 1 but in arg1 for 2 and
     * -1, so senders must use these positions.
     */
    Handler mHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		if(msg.what == 3){
    			Apps app = (Apps)msg.obj;
    			String url = app.url;
    			int itemViewTag = msg.arg2;
    			
    			// On finish, the downloader's record is deleted and the downloader is reset before
    			// it leaves the map.
    			Downloader downloader = downloaders.get(url);
    			L.e("xxxxxxxxxxxxxxxxxxxxxxxx/" + downloader);
    			if(downloader != null){
    				downloader.delete(url);
    				downloader.reset();
    			}
    			downloaders.remove(url);
    			// poll drops the queue head, which is the finished download while only one is
    			// allowed. The next head, if any, then starts.
    			downloaderQueue.poll();
    			Downloader down = downloaderQueue.peek();
    			if(down != null){
    				down.download();
    			}
    			
    			
    			app.status = Apps.PREPARED;
    			// findViewWithTag returns null when no row in the list carries this tag. The
    			// status change above still applies, and downloadComplete runs with a null view.
    			MainLoadCavasItemView itemView = (MainLoadCavasItemView)listView.findViewWithTag(itemViewTag);
    			if(itemView != null){
    				itemView.progress.setVisibility(View.GONE);
    				itemView.progressText.setVisibility(View.GONE);
    				itemView.scoreDesArea.setVisibility(View.VISIBLE);
    				itemView.actionBtn.setBackgroundDrawable(installNormal);
    			}
    			downloadComplete(app, itemView);
    		}else if(msg.what == 2){
    			Apps app = (Apps)msg.obj;
    			int itemViewTag = msg.arg1;
    			int fromDetail = msg.arg2;
    			
				MainLoadCavasItemView itemView = (MainLoadCavasItemView)listView.findViewWithTag(itemViewTag);
				if(itemView == null){
					return;
				}
				
				// Downloads started from the detail screen leave the row untouched here; only
				// downloads started from the list show the bar.
				if(fromDetail != 1 ){
					itemView.progress.setVisibility(View.VISIBLE);
	    			itemView.progressText.setVisibility(View.VISIBLE);
	    			itemView.scoreDesArea.setVisibility(View.GONE);
					
					ProgressBar bar = itemView.progress;
					bar.setMax(app.maxLength);
					bar.setProgress(app.curProgress);
					TextView barText = itemView.progressText;
					barText.setText(app.curProgressD + "% 已下载");
				}
    		}else if(msg.what == 1){
    			Apps app = (Apps)msg.obj;
    			String url = app.url;
    			int itemViewTag = msg.arg2;
    			
				MainLoadCavasItemView itemView = (MainLoadCavasItemView)listView.findViewWithTag(itemViewTag);
				if(itemView == null){
					return;
				}
				Downloader downloader = downloaders.get(url);
				if(downloader == null){
					return;
				}
				LoadInfo loadInfo = downloader.getDownloaderInfors();
				app.maxLength = loadInfo.getFileSize();
				app.curProgress = loadInfo.getComplete();
				// The percent keeps two decimals by computing round(complete / size * 10000) /
				// 100. For example, 1234 of 5000 bytes gives round(2468.0) / 100 = 24.68. Values
				// above 100 are clamped to 100.
				double percent = ((double) Math.round((double)loadInfo.getComplete() / loadInfo.getFileSize() * 10000)) / 100;
				
				if(percent > 100){
					percent = 100;
				}
				
				app.curProgressD = percent;
				
				ProgressBar bar = itemView.progress;
				if(bar != null){
					bar.setMax(app.maxLength);
					bar.setProgress(app.curProgress);
				}
				
				TextView barText = itemView.progressText;
				if(barText != null){
					if(bar != null){
						barText.setText(percent + "%" + " 已下载");
					}
				}
    		} else if(msg.what == -1){
    			// arg2 1 marks the missing-SD-card case sent by DownloadStartThread; any other
    			// value is a general download failure.
    			if(msg.arg2 == 1){
    				Toast.makeText(activity, "您没有安装SD卡, 无法下载", Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
    			}
    			Apps app = (Apps)msg.obj;
    			Downloader downloader = downloaders.get(app.url);
    			if(downloader != null){
    				// The partial file and its stored record are deleted, so a later retry starts
    				// from zero.
    				downloader.getUpdateFile().delete();
    				downloader.delete(app.url);
    				downloader.reset();
    				
    				downloaderQueue.remove(downloader);
    			}
    			downloaders.remove(app.url);
    			
    			app.status = Apps.INIT;
    			int itemViewTag = msg.arg1;
    			MainLoadCavasItemView itemView = (MainLoadCavasItemView)listView.findViewWithTag(itemViewTag);
    			if(itemView != null){
    				itemView.progress.setVisibility(View.GONE);
    				itemView.progressText.setVisibility(View.GONE);
    				itemView.scoreDesArea.setVisibility(View.VISIBLE);
    				itemView.actionBtn.setBackgroundDrawable(downloadNormal);
    			}
    		}
    	};
    };
    
    /**
     * Runs after a download finishes. It checks the apk, starts the installer, records and reports
     * the download step, may grant points, and starts MonitorService. itemView may be null when
     * the row is not on screen, in which case icon updates are skipped.
     */
    public void downloadComplete(Apps app, final MainLoadCavasItemView itemView){
		DownloadDao dao = new DownloadDao(itemView != null ? itemView.context : activity);
		// The download record for this URL is dropped first, whatever the outcome below.
		dao.delete(app.url);
    	
    	File sdDir = null;
    	
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}else{
			// The package can't be read: it is downloaded again, as a broken one is.
			Toast.makeText(activity, "您没有安装SD卡, 无法安装", Toast.LENGTH_SHORT).show();
			app.status = Apps.INIT;
			if(itemView != null){
				itemView.actionBtn.setBackgroundDrawable(downloadNormal);
			}
			return;
		}
		String path = sdDir.getAbsolutePath() + "/" + MainLoadCavasActivity.CACHE_PATH + "/" + activity.getApplicationContext().getPackageName()
				+ "/";
		
		File pathFile = new File(path);
		if (pathFile != null && !pathFile.exists()) {
			pathFile.mkdirs();
		}
		final File updateFile = new File(path + apkFileName(app.pkName));

		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path + apkFileName(app.pkName), PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			String packageName = appInfo.packageName;
			// The package name read from the archive replaces app.pkName, so onResume's installed
			// check and the stored records use the apk's real name.
			app.pkName = packageName;
			
			if (updateFile != null) {
				new Install(activity).install(updateFile);
				// Tracked so that onResume can detect the completed install.
				installingApps.add(app);
				if(itemView != null){
					installingAppViews.add(itemView);
				}
			}
			
			app.curact = Action.ACTION_DOWNLOAD;
			// The download step is reported through sendCount and then written to AppRecordDao.
			dataLoader.sendCount(app, Action.ACTION_DOWNLOAD);

			/*
			 * 添加应用推广记录
			 */
			AppRecordDao recordDao = new AppRecordDao(activity);
			recordDao.recoredApp(app);
			
			/* 
			 * 判断是否发放积分
			 */
			ScoreManager manager = new ScoreManager(this);
			// When points are granted, the broadcast makes scoreReceiver redraw the total.
			if(manager.checkPlusScore(app, Action.ACTION_DOWNLOAD)){
				sendBroadcast(new Intent(ACTION));
			}
			
			// Here MonitorService starts only after the archive parsed and the installer was
			// launched, unlike in actionButtonClick.
			Intent intent = new Intent(activity, MonitorService.class);
			intent.putExtra("package_name", app.pkName);
			intent.putExtra("package_time", System.currentTimeMillis());
			intent.putExtra("apps", app);
			startService(intent);
		}else{
			// An unreadable archive is deleted and the row is reset to INIT, as in
			// actionButtonClick's install branch.
			Toast.makeText(activity, "安装包损坏, 请重新下载", Toast.LENGTH_SHORT).show();
			if(updateFile != null){
				updateFile.delete();
				app.status = Apps.INIT;
				if(itemView != null){
					itemView.actionBtn.setBackgroundDrawable(downloadNormal);
				}
			}
		}

	}
    
    /**
     * Applies the detail screen's result to the remembered row. Code 1 asks to start the download,
     * and 2 removes the app from the list. RESULT_CANCELED with an "App" extra copies back the
     * status and step and sets the matching icon. Each of the three clears the remembered row;
     * other codes leave it for onResume.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(detailShownApp != null && detailShownItemView != null){
	    	if(requestCode == OFFER_DETAIL_REQUEST_CODE && resultCode == 1){
	    		if(detailShownApp.status == Apps.INIT || detailShownApp.status == Apps.PAUSED){
	    			// Only an INIT or PAUSED app starts downloading.
	    			actionButtonClick(detailShownApp, detailShownItemView, 1);
	    		}
	    		detailShownApp = null;
				detailShownItemView = null;
	    	}else if(requestCode == OFFER_DETAIL_REQUEST_CODE && resultCode == 2){
	    		adapter.remove(detailShownApp);
	    		adapter.notifyDataSetChanged();
	    		detailShownApp = null;
				detailShownItemView = null;
	    	}else if(requestCode == OFFER_DETAIL_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED){
	    		if(data != null){
	    			Apps dApp = (Apps)data.getSerializableExtra("App");
	    			detailShownApp.status = dApp.status;
	    			detailShownApp.curact = dApp.curact;
	    			if(detailShownApp.status == Apps.PREPARED){
	    				detailShownItemView.actionBtn.setBackgroundDrawable(installNormal);
	    			}else if(detailShownApp.status == Apps.INSTALLED || detailShownApp.status == Apps.RUNED){
	    				detailShownItemView.actionBtn.setBackgroundDrawable(runNormal);
	    			}
	    		}
	    		detailShownApp = null;
				detailShownItemView = null;
	    	}
    	}
    }
    
    /**
     * Checks the tracked apps against what is installed now, since the installer, a launched app
     * or the detail screen may have changed things while this screen was hidden.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The score is redrawn on every return.
    	refreshScore();
    	
    	AppRecordDao recordDao = new AppRecordDao(this);
    	boolean needRefresh = false;
    	
    	// An index loop is used because RUNED entries are removed during the walk.
    	for(int i = 0; i < installingApps.size(); i ++){
    		Apps app = installingApps.get(i);
    		if(i < installingAppViews.size()){
    			MainLoadCavasItemView itemView = installingAppViews.get(i);
    			String pkName = app.pkName;
    			// If the app was installed after going to the installer, it becomes INSTALLED, or
    			// RUNED if its record already says ACTIVE. Offers whose required step is ACTIVE or
    			// lower then leave the list.
    			if(app.status == Apps.PREPARED){
    				if(Util.isAppInstalled(activity, pkName)){
    					app.status = Apps.INSTALLED;
    					app.curact = recordDao.getCurAct(app.pkName);
    					if(app.curact == Action.ACTION_ACTIVE){
    						app.status = Apps.RUNED;
    					}
    					itemView.actionBtn.setBackgroundDrawable(runNormal);
    					if(app.action <= Action.ACTION_ACTIVE){
    						adapter.remove(app);
    						needRefresh = true;
    					}
    				}
    			}else if(app.status == Apps.RUNED){
    				// A RUNED app that was uninstalled goes back to PREPARED if its apk is still
    				// downloaded, or to INIT otherwise.
    				if(!Util.isAppInstalled(activity, pkName)){
    					if(Util.isAppDownloadeds(activity, app)){
    						app.status = Apps.PREPARED;
    						itemView.actionBtn.setBackgroundDrawable(installNormal);
    					}else{
    						app.status = Apps.INIT;
    						itemView.actionBtn.setBackgroundDrawable(downloadNormal);
    					}
    				}
    				installingApps.remove(app);
    				installingAppViews.remove(itemView);
    				// The next entry has moved into this index.
    				i--;
    			}
    		}
    	}
    	
    	// Every tracked entry is dropped after this single pass, checked or not.
    	if(installingApps.size() > 0){
    		installingApps.clear();
    		installingAppViews.clear();
    	}
    	
    	if(needRefresh){
    		adapter.notifyDataSetChanged();
    		needRefresh = false;
    	}
    	
    	// After a launch, an INSTALLED app becomes RUNED and is removed when its offer needs at
    	// most ACTIVE. A RUNED app is removed when its offer needs ACTIVE_TWICE. An app that is no
    	// longer installed stays as it is.
    	if(runningApp != null && runningItemView != null){
    		//运行
    		if(Util.isAppInstalled(activity, runningApp.pkName)){
    			if(runningApp.status == Apps.INSTALLED){
    				runningApp.status = Apps.RUNED;
    				if(runningApp.action <= Action.ACTION_ACTIVE){
						adapter.remove(runningApp);
						needRefresh = true;
					}
    			}else if(runningApp.status == Apps.RUNED){
    				if(runningApp.action == Action.ACTION_ACTIVE_TWICE){
    					adapter.remove(runningApp);
						needRefresh = true;
    				}
    			}
    		}
    		runningApp = null;
			runningItemView = null;
    	}
    	
    	// The same checks apply to the detail-screen row when onActivityResult did not clear it.
    	if(detailShownApp != null && detailShownItemView != null){
    		if(detailShownApp.status == Apps.PREPARED){
    			if(Util.isAppInstalled(activity, detailShownApp.pkName)){
    				detailShownApp.status = Apps.INSTALLED;
    				detailShownApp.curact = recordDao.getCurAct(detailShownApp.pkName);
    				if(detailShownApp.curact == Action.ACTION_ACTIVE){
    					detailShownApp.status = Apps.RUNED;
					}
    				detailShownItemView.actionBtn.setBackgroundDrawable(runNormal);
    				if(detailShownApp.action <= Action.ACTION_ACTIVE){
    					adapter.remove(detailShownApp);
    					needRefresh = true;
    				}
    			}
    		}else if(detailShownApp.status == Apps.RUNED){
    			if(!Util.isAppInstalled(activity, detailShownApp.pkName)){
    				if(Util.isAppDownloadeds(activity, detailShownApp)){
						detailShownApp.status = Apps.PREPARED;
						detailShownItemView.actionBtn.setBackgroundDrawable(installNormal);
					}else{
						detailShownApp.status = Apps.INIT;
						detailShownItemView.actionBtn.setBackgroundDrawable(downloadNormal);
					}
    			}
    		}
    		
    		detailShownApp = null;
			detailShownItemView = null;
    	}
    	// Rows are always redrawn, since icons or statuses above may have changed.
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Paired with the registration in onCreate.
    	unregisterReceiver(scoreReceiver);
    	
		// Every downloader is paused; the map and queue themselves are not cleared.
		Set<String> keySet = downloaders.keySet();
		for (String key : keySet) {
			Downloader downloader = downloaders.get(key);
			if (downloader != null) {
				downloader.pause();
			}
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Redraws the score each time ACTION arrives; registered in onCreate.
     */
    private BroadcastReceiver scoreReceiver = new BroadcastReceiver() { 
	     @Override 
	     public void onReceive(Context context, Intent intent) { 
	         refreshScore();
	     } 
	}; 
	
	/**
	 * Draws the score followed by the configured score name. Which total is read depends on two
	 * different serverID fields: MainLoadCavasManager's value 0 uses getScore, DataLoader's value
	 * 4 uses getYJFScore, and anything else shows 0.
	 */
	private void refreshScore(){
		ScoreManager manager = new ScoreManager(activity);
		
		int score = 0;
		if(MainLoadCavasManager.serverID == 0){
	        score = manager.getScore();
		}else if(DataLoader.serverID == 4){
			score = manager.getYJFScore();
		}
	        
        String sn = new Config(activity).getString("sn");
        
		String str = score + " " + sn;
		Spannable WordtoSpan = new SpannableString(str);
		// Example: score 120 and name pts give "120 pts". Characters 0 to 3 get size 16, and the
		// rest, from 3 to the end and including the space, get size 12.
		WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(activity, 16)), 0, (score + "").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(Util.getScreenPixels(activity, 12)), (score + "").length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreText.setText(WordtoSpan);
	}
	
    /**
     * Prepares and starts a download away from the UI thread. It posts to mHandler for all view
     * changes and sets actionBtnEnable back on every exit.
     */
    private class DownloadStartThread extends Thread{
    	Apps app;
    	MainLoadCavasItemView itemView;
    	/**
    	 * Read by actionButtonClick so it does not start a second thread; only run changes it.
    	 */
    	public boolean isRunning = false;
    	private int fromDetail;
    	
    	public DownloadStartThread(Apps app, MainLoadCavasItemView itemView, int fromDetail){
    		this.app = app;
    		this.itemView = itemView;
    		this.fromDetail = fromDetail;
    	}
    	
    	@Override
    	public void run() {
    		isRunning = true;
    		
    		// Reuses the downloader already made for this URL. Otherwise it creates one that
    		// writes the apk into the cache folder and adds it to both the map and the queue.
    		Downloader downloader = downloaders.get(app.url);
			if(downloader == null){
				
				File sdDir = null;
		    	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		        if (sdCardExist) {
		        	sdDir = Environment.getExternalStorageDirectory();
		        }else{
		        	Message msg = new Message();
		        	msg.what = -1;
		        	msg.obj = app;
		        	// Without a card, a what -1 message with arg2 1 makes mHandler show the no-SD
		        	// toast and reset the row.
		        	msg.arg1 = Util.parseInt(itemView.getTag());
		        	msg.arg2 = 1;
		        	mHandler.sendMessage(msg);
					isRunning = false;
					actionBtnEnable = true;
					return;
		        }
		        
		        String path = sdDir.getAbsolutePath() + "/" + MainLoadCavasActivity.CACHE_PATH + "/" + activity.getApplicationContext().getPackageName() + "/";
		        File pathFile = new File(path);
				if(pathFile != null && !pathFile.exists()){
					pathFile.mkdirs();
				}
				downloader = new Downloader(app, path + apkFileName(app.pkName), activity, mHandler);
				downloader.setItemViewTag(Util.parseInt(itemView.getTag()));
				downloaders.put(app.url, downloader);
				downloaderQueue.add(downloader);
				L.e("TAG2", "/" + itemView.getTag());
			}
			downloader.setApp(app);
			// A downloader that is already downloading is left alone.
			if(downloader.isdownloading()){
				isRunning = false;
				actionBtnEnable = true;
				return;
			}
			
			L.e("start", "/startThread");
			
			LoadInfo loadInfo = downloader.getDownloaderInfors();
			app.maxLength = loadInfo.getFileSize();
			app.curProgress = loadInfo.getComplete();
			// Same two-decimal percent as mHandler's what 1 branch, clamped to 100.
			double percent = ((double) Math.round((double)loadInfo.getComplete() / loadInfo.getFileSize() * 10000)) / 100;
			if(percent > 100){
				percent = 100;
			}
			app.curProgressD = percent;
			
			int tag = Util.parseInt(itemView.getTag());
			
			// what 2 carries the tag in arg1 and fromDetail in arg2, matching mHandler.
			Message msg = new Message();
			msg.obj = app;
			msg.arg1 = tag;
			msg.arg2 = fromDetail;
			msg.what = 2;
			mHandler.sendMessage(msg);
			
			// Only a lone queue entry is started here. An entry with others ahead of it waits
			// until a finish or pause in mHandler or actionButtonClick starts it.
			if(downloaderQueue.size() == 1){
				Downloader down = downloaderQueue.peek();
				down.download();
			}
			
			actionBtnEnable = true;
			isRunning = false;
    	}
    }
    
    /**
     * Builds the apk file name from the last path segment of the package name. For example,
     * com.example.app gives com.example.app.apk, and a/b gives b.apk.
     */
    private static String apkFileName(String pkName){
    	if(pkName == null){
    		return pkName + ".apk";
    	}
    	return new File(pkName).getName() + ".apk";
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saved so that onCreate can restore the key when the static value is empty on recreation.
    	outState.putString("ADMOGO_KEY", MainLoadCavasManager.ADMOGO_KEY);
    	
    	super.onSaveInstanceState(outState);
    }
}
