/*
 * Listens to the BLE layer for signal changes on saved tags and uses a hysteresis band around each
 * tag's alert distance to decide when the tag has left or come back. On each change it queues an
 * AlertPlayer alert, posts a notification when the app is not in the foreground, stores a location
 * record and calls the registered TagStateListeners. initService runs from both onCreate and
 * onStartCommand but sets up only once: it registers the notification-tap receiver, then, up to a
 * fixed cutoff date, creates the alert player, registers the BLE listener and connects every saved
 * tag. TagRangeStatus holds each tag's in/out state; it is loaded on each start command and saved
 * on destroy.
 */
package cn.dalbenor.luggage_tag;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.ble.DeviceEvent;
import cn.dalbenor.ble.DeviceListener;
import cn.dalbenor.luggage_tag.location.LocationHelper;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.model.TagRangeStatus;
import cn.dalbenor.luggage_tag.storage.LostDao;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.util.ByteUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainService extends Service implements DeviceListener {
	
	static MainService instance = null;
	public static MainService getInstance() {
		return instance;
	}
	
	public LocationHelper locationHelper = null;
	Context appContext = this;
	
	/**
	 * Reference RSSI passed to rssiToDistance, together with pathLossExponent, in getDistance.
	 */
	public static int nearRssi = -60;
	public static float pathLossExponent = 3.2f;
	public static int farRssi = -75;
	public static int lostRssi = -100;
	/** Signal bars: BleService.distanceToLevel gives 5 at rssiOneMeter and 0 at decreaseFactor. */
	public static int rssiOneMeter = -60;
	public static float decreaseFactor = -100;
	/**
	 * Fraction of the alert distance used as a dead band: with 10 m, a tag counts as leaving
	 * beyond 13 m and as returning within 7 m, so readings near 10 m do not flip the state.
	 */
	public static float hysteresis = 0.3f;
	

	public static int notificationId = 999999;
	
	/**
	 * Both zero means no position fix, and recordLocation then stores nothing.
	 */
	public static double latitude = 0, longitude = 0;
	public static String address = "";
	
	long lastUpdate = 0;
	
	public AlertPlayer alertPlayer;
	public static boolean serviceEnabled = true;
	
	public interface TagStateListener {
		
		public void onStateChanged(String tag, boolean isOut);
	}
	List<TagStateListener> listeners = new ArrayList<>();
	/**
	 * Adds a listener at most once, or removes it; null is ignored.
	 */
	public void setListener(TagStateListener listener, boolean set) {
		
		if (listener == null) {
			return;
		}
		
		if (set) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		else {
			if (listeners.remove(listener)) {
				listeners.remove(listener);
			}
		}
	}
	
	/**
	 * Posts under the same id each time, so a newer alert replaces the one already shown.
	 */
	public void showNotification(String content) {

		NotificationManager barManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// A tap reaches AlertClickReceiver, which stops the alerts and opens the tag list.
		Intent intent = new Intent("cn.dalbenor.luggage_tag.ALERT_NOTIFICATION_IS_CLICKED");

		// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 1 and refreshes its
		// contents.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle("Luggage Tag").setContentText(content)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setOngoing(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
			String NOTIFICATION_CHANNEL_ID = "cn.dalbenor.luggage_tag";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"Channel One", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.setShowBadge(true); //是否会显示小红点
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			barManager.createNotificationChannel(notificationChannel);
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		Notification notification = builder.build();
		barManager.notify(notificationId, notification);
	}
	
	public class AlertClickReceiver extends BroadcastReceiver {

			public void register(Context context) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("cn.dalbenor.luggage_tag.ALERT_NOTIFICATION_IS_CLICKED");
				context.registerReceiver(this, filter);
			}
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				/* Stop the pending alerts */
				stopAlert();
				
				/* Switch to Activity_tagList */
				Intent tagListIntent = new Intent();
				// NEW_TASK is needed to start an activity from a receiver context; the other flags
				// bring an existing list to the front.
				tagListIntent.setClassName("cn.dalbenor.luggage_tag", "cn.dalbenor.luggage_tag.activity.Activity_tagList");
				tagListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				context.startActivity(tagListIntent);
			}
	}
	
	AlertClickReceiver clickReceiver = null;	
	/**
	 * Leaving is checked before entering, so one reading fires at most one transition. Unknown
	 * tags, tags without settings and readings without a valid value are ignored.
	 */
	@Override
	public void onRssiChanged(String mac, int oldRssi, int newRssi) {

		if (oldRssi == -255 || newRssi == -255) { // No valid reading.
			return;
		}

		if (TagDao.findFirstTag(mac) == null) {
			return;
		}

		Settings2 settings = SettingsDao.findFirstSettings(mac);
		if (settings == null) { // invalid settings
			return;
		}
		
		if (isLeaving(mac)) { // Left.
			TagRangeStatus.setOut(mac, true);
			if (settings != null) {
				if (settings.alarmOnOutOfRange) {
					String name = TagDao.getTagName(mac);
					String alertText = String.format("%s exited preset distance.      ", name);
					
					long alertTime = 10000;
					Settings2 cur = SettingsDao.findFirstSettings(mac);
					if (cur != null) {
						// alertTime is in seconds and is converted to ms, e.g. 15 gives 15000;
						// 10000 is the fallback.
						alertTime = cur.alertTime * 1000;
					}
					alertPlayer.enqueueAlert(mac, alertText, alertTime);
					
					// The notification is posted only in the background; in the foreground the
					// dialog on the top activity carries the alert.
					if (!DalbenorAlarmApplication.getInstance().isAppInForeground()) {
						showNotification(alertText);
					}
					
				}
			}
				
			// A location is stored on both transitions, whether or not an alarm was set.
			recordLocation(mac);

			for (TagStateListener listener : listeners) {
				if (listener != null) {
					listener.onStateChanged(mac, true);
				}
			}
		}
		else if (isEntering(mac, oldRssi, newRssi)) { // Entered.
			TagRangeStatus.setOut(mac, false);
			if (settings != null) {
				if (settings.alarmOnReturn) {
					String name = TagDao.getTagName(mac);
					String alertText = String.format("%s re-entered preset distance.   ", name);
					
					long alertTime = 10000;
					Settings2 cur = SettingsDao.findFirstSettings(mac);
					if (cur != null) {
						alertTime = cur.alertTime * 1000;
					}
					alertPlayer.enqueueAlert(mac, alertText, alertTime);
					
					if (!DalbenorAlarmApplication.getInstance().isAppInForeground()) {
						showNotification(alertText);
					}
				}
			}
				
			recordLocation(mac);

			for (TagStateListener listener : listeners) {
				if (listener != null) {
					listener.onStateChanged(mac, false);
				}
			}
		}
	}
	
	@Override
	public void onDataWritten(String mac, byte[] data, String text) {
	}

	@Override
	public void onDataReceived(String mac, byte[] data, String text) {

		if (TagDao.findFirstTag(mac) == null) {
			return;
		}
		
		if (text.equals("Alert=True")) {
		}
	}
	
	@Override
	public void onStateChanged(String address, ConnectionState oldState, ConnectionState newState) {
		if (newState == ConnectionState.Connected) {
		} else if (newState == ConnectionState.Disconnected) {
			if (TagRangeStatus.isOut(address)) {
				return;
			}
		}
	}
	
	@Override
	public void onDeviceEvent(DeviceEvent deviceEvent) {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		instance = this;
		
		initService();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Restores saved in/out states on every start command before initService may connect tags.
		TagRangeStatus.loadStatus(appContext);
		initService();
		
	    // START_STICKY asks the system to recreate the service after it is killed.
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		BleService.registerListener(this, false);
		if (clickReceiver != null) {
			appContext.unregisterReceiver(clickReceiver);
			clickReceiver = null;
		}
		if (locationHelper != null) {
			locationHelper.stop();
			locationHelper = null;
		}
		Log.i("DalbenorLog", "Main service is Killed.");
		
		// Persists in/out states so a later onStartCommand can restore them.
		TagRangeStatus.saveStatus(appContext);
	}
	
	/**
	 * Returns 999 when BLE knows no such device; against a smaller alert distance this reads as
	 * out of range.
	 */
	public double getDistance(String mac) {

		BleDevice device = BleService.getDevice(mac);
		if (device == null) {
			return 999;
		}

		return BleService.rssiToDistance(device.getRssi(), pathLossExponent, nearRssi);
	}
	
	void initService() {
		// Guarded on alertPlayer, so repeated start commands do nothing once setup has happened.
		if (alertPlayer == null) {

			if (clickReceiver == null) {
				clickReceiver = new AlertClickReceiver();
				clickReceiver.register(appContext);
			}

			Date currentTime = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date nowTime = null;
			try {
				nowTime = sdf.parse("2020-01-01");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			/* The service only starts up to the cutoff date. */
			if (!currentTime.after(nowTime)) {
				alertPlayer = new AlertPlayer();
				alertPlayer.start(this);

				/* Register listener */
				BleService.registerListener(this, true);

				/* connect all tags. */
				for (Tag tag : TagDao.getAllTags()) {
					BleService.setConnected(tag.mac, true);
				}

				Log.i("DalbenorLog", "服务初始化");
			}
		}
	}

	boolean isEntering(String mac, int oldRssi, int newRssi) {
		double distance = getDistance(mac);
		// Fallback of 30 feet converted to meters, used only when the tag has no settings.
		double maxDistance = ByteUtil.feetToMeters(30.0);

		Settings2 settings = SettingsDao.findFirstSettings(mac);
		if (settings != null)
			maxDistance = settings.alertDistance;
		
		// Fires only for a tag currently marked out. oldRssi and newRssi are not consulted; the
		// distance comes from the device's current RSSI.
		return (TagRangeStatus.isOut(mac) && distance <= (1.0f - hysteresis) * maxDistance);
	}

	boolean isLeaving(String mac) {
		double distance = getDistance(mac);
		double maxDistance = ByteUtil.feetToMeters(30.0);

		Settings2 settings = SettingsDao.findFirstSettings(mac);
		if (settings != null)
			maxDistance = settings.alertDistance;
		
		// Fires only for a tag marked in whose distance is past the widened band.
		return TagRangeStatus.isIn(mac) && distance > (1.0f + hysteresis) * maxDistance;
	}

	public void stopAlert() {
		if (alertPlayer != null) {
			alertPlayer.reset();
		}
	}
	
	public void cancelNotification() {
		NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}
	
	/** Call this after alerting. */
	public void recordLocation(String mac) {

		if (this.latitude == 0 && this.longitude == 0) {
			return;
		}

		ArrayList<LostRecord> records = LostDao.getLostRecordsByMac(mac);

		// Records come newest first. If the newest is under 10 s old, it is replaced, so a quick
		// leave and return keeps only the latest record.
		if (records.size() > 0) {
			LostRecord record = records.get(0);
			if (System.currentTimeMillis() - record.timeTick < 10000) {
				LostDao.deleteLostRecord(record.mac, record.timeTick);
				records.remove(record);
			}
		}

		// Trims the oldest (last) records down to 19, so at most 20 remain after the insert
		// below.
		while (records.size() >= 20) {
			LostRecord record = records.get(records.size() - 1);
			LostDao.deleteLostRecord(record.mac, record.timeTick);
			records.remove(record);
		}

		LostRecord record = new LostRecord();
		record.mac = mac;
		record.timeTick = System.currentTimeMillis();
		record.lat = latitude;
		record.lng = longitude;
		record.addr = address;
		// The readable address is resolved from the record's coordinates when the record is
		// inserted.
		record.address = UiUtils.getAddressFromLatLng(record, this);
		LostDao.insertLostRecord(record);
	}
}
