/*
 * Watches for packages named in start intents to become installed, launches each one once it is,
 * and reports it as active once it shows up as the foreground task. onStart queues each intent
 * under its "package_name" extra and starts InstallThread. InstallThread polls once a second and
 * moves installed packages into the open map, launching each and starting openThread. openThread
 * polls the top running task and, on a match, reports the package and drops it. Both watchers give
 * up 30 minutes after the latest "package_time" extra. The service stops itself when openThread
 * finishes with no installs left, or when InstallThread times out with no openThread running.
 */
package net.bradavo.show;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bradavo.show.obj.Action;
import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.L;
import net.bradavo.show.util.MainLoadCavasUtil;
import net.bradavo.show.util.Util;

public class MonitorService  extends Service{
	

	
	/**
	 * Installed packages waiting to be seen in the foreground, each mapped to the intent that
	 * queued it; filled by InstallThread, drained by openThread, and set to null when it empties.
	 */
	private HashMap<String,Intent> open_package_nameS; 
	/**
	 * Packages waiting to be installed, keyed by the "package_name" extra; null until the first
	 * onStart and again once InstallThread empties it.
	 */
	private HashMap<String,Intent> install_package_nameS; 

	
	/**
	 * Set before each watcher thread starts, so a repeated start request does not spawn a
	 * duplicate, and cleared by the watcher as it finishes.
	 */
	private boolean openThreadIsRuning = false;
	private boolean installThreadIsRuning = false;


	private ActivityManager  mActivityManager;
	

	/**
	 * Start time in milliseconds from the latest intent, the base of the 30-minute limit for both
	 * watchers; each onStart pushes the limit back for both.
	 */
	private long package_time;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only by start intents.
		return null;
	}
	
	/**
	 * onStart and the two watchers share the maps and the flags, so each holds the service's lock
	 * while it touches them; the watchers let go of it while they wait between polls.
	 */
	public synchronized void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		L.e("service start", "service start");
		// A sticky restart after the process was killed brings no intent and nothing to watch.
		if(intent == null){
			stopThisService();
			return;
		}
		if(install_package_nameS==null){
			install_package_nameS = new HashMap<String, Intent>();
		}
		// A second intent for the same package replaces the first, so only the latest one is
		// reported.
		install_package_nameS.put(intent.getStringExtra("package_name"), intent);
		// A missing extra gives 0, which puts the 30-minute limit already in the past, so each
		// watcher ends after its first poll.
		package_time = intent.getLongExtra("package_time",0);
		startInstallThread();
	}

	/**
	 * Runs with the service lock held from onStart, so the new thread cannot enter its loop until
	 * onStart returns; the flag is set here so a second onStart in between does not start another.
	 */
	private void startInstallThread(){
		if(!installThreadIsRuning){
			installThreadIsRuning = true;
			new InstallThread().start();
		}
	}
	
	/**
	 * Polls the foreground task once a second and reports each watched package the first time it
	 * appears there.
	 */
	class openThread extends Thread{

		private boolean openFlag = true;
		
		public openThread() {
			
		}
		
		@Override
		public void run() {
			synchronized (MonitorService.this) {
				openThreadIsRuning = true;
				// mActivityManager is set in onCreate, which Android runs before onStart, so it is
				// ready when this loop reads the top task.
				while (openFlag) {
//					 获取要显示的包名
					 String activityName = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
					
					 int size = open_package_nameS.size();
					 
					 if(size>0){
						 	
							if(open_package_nameS.containsKey(activityName)){
								// Each package is reported once only, since it is removed right
								// after sendOpenCount.
								sendOpenCount(open_package_nameS.get(activityName));
								
								open_package_nameS.remove(activityName);
								
								
								if(open_package_nameS.size()<=0){
									openFlag = false;
									openThreadIsRuning = false;
									open_package_nameS.clear();
									open_package_nameS = null;
									// The service stops only if InstallThread has nothing left to
									// watch; otherwise it keeps running for the remaining
									// installs.
									if(install_package_nameS==null||install_package_nameS.size()<=0){
										installThreadIsRuning = false;
										stopThisService();
									}
									break;
								}
								
							}
						 }else{
							 openFlag = false ;
							 openThreadIsRuning = false;
							 open_package_nameS.clear();
							 open_package_nameS = null;
							 if(install_package_nameS==null||install_package_nameS.size()<=0){
								installThreadIsRuning = false;	
								stopThisService();
							 }
						}
					try {
						// wait releases the service lock for up to a second, letting onStart and
						// the other watcher change the maps between polls.
						MonitorService.this.wait(1000);
					} catch (InterruptedException e) {
						
					}
					// 1000*60*30 is 1,800,000 ms, i.e. 30 minutes since package_time.
					if((System.currentTimeMillis()-package_time)>1000*60*30){
						openFlag = false  ;
						openThreadIsRuning = false;
						open_package_nameS.clear();
						open_package_nameS = null;
						if(install_package_nameS==null||install_package_nameS.size()<=0){
							installThreadIsRuning = false;	
							stopThisService();
						}
						break;
					}
				
				}
			}
		}
	}
	
	/**
	 * Polls once a second for queued packages to appear as installed, then hands each to
	 * openThread and launches it.
	 */
	class InstallThread extends Thread{
		
		private boolean installFlag = true;
		
		@Override
		public void run() {
			synchronized (MonitorService.this) {
				installThreadIsRuning = true;
 
				while (installFlag) {
					if(install_package_nameS != null && install_package_nameS.size()>0){
					
						// Found packages go into a separate list and are removed after the loop,
						// because removing from the map while this iterator walks it would throw.
						Iterator<Map.Entry<String, Intent>> mapEntry = install_package_nameS.entrySet().iterator();
						ArrayList<String> list = new ArrayList<String>();
						while(mapEntry.hasNext()){
								Map.Entry<String, Intent> entry = mapEntry.next();
								if(Util.isAppInstalled(MonitorService.this, entry.getKey())){
								
									list.add(entry.getKey());
								
									if(open_package_nameS==null){
										open_package_nameS = new HashMap<String, Intent>();
									}
									open_package_nameS.put(entry.getKey(), entry.getValue());
									openProgram(entry.getKey());
									// Still inside the lock, so the new openThread blocks until
									// this thread reaches wait.
									if(!openThreadIsRuning){
										openThread thread = new openThread();
										openThreadIsRuning = true;
										thread.start();
										}
									}
						}
						if(list.size()>0){
							for (int i = 0; i < list.size(); i++) {
							
								install_package_nameS.remove(list.get(i));
							}
						}
					
						// The loop still waits and checks the time limit once more before exiting;
						// the service stays up for openThread.
						if(install_package_nameS.size()<=0){
							installFlag = false;
							installThreadIsRuning = false;
							install_package_nameS.clear();
							install_package_nameS = null;
						}
					
					}else{
						// Reached when onStart has not refilled the map since it emptied; the
						// thread ends without stopping the service.
						installFlag = false;
						installThreadIsRuning = false;
					}
					try {
						MonitorService.this.wait(1000);
					} catch (InterruptedException e) {
					
					}
					if((System.currentTimeMillis()-package_time)>1000*60*30){
						installFlag = false  ;
						installThreadIsRuning = false;
						// All packages may have been found already, which set the map to null.
						if(install_package_nameS != null){
							install_package_nameS.clear();
						}
						install_package_nameS = null;
						// With no open watcher left to stop it, the service stops here.
						if(!openThreadIsRuning){
							stopThisService();
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reports the package with the intent that first queued it.
	 */
	private void sendOpenCount(Intent intent){
		
		L.d(MainLoadCavasUtil.ADMOGO, "send Open Count");
		sendCount(intent, Action.ACTION_ACTIVE);
	}
	

	private void sendCount(Intent intent,int act){
		// The queued intent must carry an "apps" extra, because app is dereferenced below without
		// a null check.
		Apps app = (Apps) intent.getSerializableExtra("apps");
		DataLoader load = new DataLoader(MonitorService.this);
		load.sendCountsForInstallAndActive(app);
		
		//记录活动状态
		AppRecordDao dao = new AppRecordDao(MonitorService.this);
		dao.updateCurAct(app.pkName, Action.ACTION_ACTIVE);
		app.curact = Action.ACTION_ACTIVE;
		ScoreManager mgr = new ScoreManager(MonitorService.this);
		// The broadcast goes out if ScoreManager accepts points for either the install or the
		// activation; the second check runs only when the first returns false.
		if(mgr.checkPlusScore(app,Action.ACTION_INSTALL) 
				|| mgr.checkPlusScore(app,Action.ACTION_ACTIVE)){
			Intent bcintent  = new Intent("com.admogo.offer.broadcastreceiverregister.SENDBROADCAST");
			bcintent.putExtra("Apps", app);
			sendBroadcast(bcintent);
		}
	}
	
	private void stopThisService(){
		stopSelf();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//获取当前Task
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		L.v("CountService", "on destroy");


	}

	private void openProgram(String packageName) {
		new Launch(MonitorService.this)
				.LaunchAppByPackageName(packageName);
	}

}
