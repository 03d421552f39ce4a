/*
 * Sets itself up as the static application instance, then wires up storage, audio, database,
 * preferences, sound playback and the BLE layer and installs a crash handler. A 1 s timer starts
 * MainService whenever the app is in the foreground and the service is not already running.
 * initModules relies on instance being assigned first in onCreate, since every module is given
 * getInstance(). On termination it finishes every tracked activity and exits the process.
 */
package cn.dalbenor.luggage_tag;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.permission.ServiceUtils;
import cn.dalbenor.util.AudioHelper;
import cn.dalbenor.util.ByteUtil;
import cn.dalbenor.util.CrashHandler;
import cn.dalbenor.util.StorageUtil;
import cn.dalbenor.luggage_tag.storage.DatabaseHelper;
import cn.dalbenor.luggage_tag.storage.FirstRunPrefs;
import cn.dalbenor.luggage_tag.util.Prefs;
import cn.dalbenor.luggage_tag.util.SoundPlayer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DalbenorAlarmApplication extends Application {
	
	public static DalbenorAlarmApplication instance = null;
	public static DalbenorAlarmApplication getInstance() {
		return instance;
	}
	
	final Context appContext = this;
	boolean enabled = true;
	
	/** Init variables, sub modules, etc. */
	public void initModules() {
		StorageUtil.init(getInstance());				/* init storage */
		AudioHelper.init(getInstance());			/* audio */
		DatabaseHelper.init(getInstance());	/* database */
		FirstRunPrefs.initPrefs(getInstance()); /* first run preferences */
		SoundPlayer.setContext(getInstance());	/* Sound Player */
		Prefs.init(getInstance());				/* Prefs values */
		
		ByteUtil.defaultPin = "00000000-0000-0000-0000-000000000000";
	
		BleService.initialize(getInstance(), true, 25000); /* BLE service initialized */
		BleService.addWhitelistName("JW-ALARM");
		BleService.addWhitelistName("Brookstone");
		BleService.setName("Brookstone");
		
		// Five weights summing to 1.0, the heaviest in the middle.
		BleService.setRssiSmoothing(true, new float[] {0.1f, 0.15f, 0.5f, 0.15f, 0.1f});

		/* Crash handler */
		CrashHandler handler = CrashHandler.getInstance(getInstance());
		handler.init();
		
		// The guard keeps a second initModules call from scheduling a second checker.
		if (timer == null) {
			timer = new Timer();
			// First check after 1 s, then every 1 s.
			timer.scheduleAtFixedRate(checkTask, 1000, 1000);
		}
	}
	
	Timer timer = null;
	TimerTask checkTask = new TimerTask() {
		
		@Override
		public void run() {
			if (isAppInForeground()) {
				/* Start the service while the app is in the foreground */
				ServiceUtils.startServiceIfNotRunning(appContext, MainService.class);
			}
		}
	};
	
	/**
	 * True only when a running process with this package's name reports foreground importance; a
	 * null process list counts as background.
	 */
	public boolean isAppInForeground() {
		String packageName = getApplicationContext().getPackageName();
	    ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    
	    if (appProcesses != null) {
	    	for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	    		if (appProcess.processName.equals(packageName) && (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
	    			return true;
	    		}
	    	}
	    }
	    return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		initModules();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		ActivityStack.getInstance().finishAll();
		
		// Ends the process after the activities have been finished.
		System.exit(0);
	}
}
