/*
 * Gives one shared access point for device settings. Some values are cached in fields and
 * persisted through DbUtils, while others (roaming, SD formatting, APN, logger control, factory
 * reset, reboot) are requested by broadcasting intents to other components. Construction loads the
 * cached values, reads data roaming from Settings.Global, starts a background probe of the logger
 * state, and registers a ContentObserver on DbUtils.CONTENT_URI. That observer re-reads only the
 * edog value and, when it has changed, reports it to the single static SettingsChangeCallBack.
 */
package ime.extsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import ime.extsdk.utils.AdbShellUtils;
import ime.extsdk.utils.DbUtils;
import ime.extsdk.utils.Logger;

public class ImeSettingsManager {
	private static final Logger LOGGER = new Logger(ImeSettingsManager.class);
	private static ImeSettingsManager mInstance;
	private Context mContext;
	private int mGuardState = 0;
	private int mEdogState = 0;
	private int mSensorLevel = 0;
	private String mApPwd;
	private int mRoamState = 0;
	private int mMtkLogState = 0;
	/**
	 * Static and single-slot: registering a new callback replaces the previous one for the whole
	 * process.
	 */
	private static SettingsChangeCallBack mSettingsChangeCallBack;
	
	private ImeSettingsManager(Context context) {
		mContext = context;
		initSettings();
		LOGGER.info("ImeSettingsManager....");
	}
	
	private void initSettings(){
		// Each read falls back to the given default when DbUtils has no record.
		mGuardState = DbUtils.getRecord(mContext, "guard", 0);
		mEdogState = DbUtils.getRecord(mContext, "edog", 0);
		mSensorLevel = DbUtils.getRecord(mContext, "guard_sensitivity_setting", 0);
		mApPwd = DbUtils.getRecord(mContext, "wifiappassword", "12345678");
		// If the roaming setting cannot be read, the exception is printed and mRoamState stays 0.
		try {
			mRoamState = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initMtkLogState();
		LOGGER.info("registerContentObserver..");
		// The observer is registered with notifyForDescendants true, so changes under any child
		// URI of CONTENT_URI reach onChange.
		mContext.getContentResolver().registerContentObserver(DbUtils.CONTENT_URI, true, mObserver);
	}
	
	/**
	 * Creation is guarded by the class lock; later context arguments are ignored once the instance
	 * exists.
	 */
	public static ImeSettingsManager getImeSettingsManager(Context context){
		synchronized (ImeSettingsManager.class) {
			if(mInstance == null){
				mInstance = new ImeSettingsManager(context);
			}
		}
		return mInstance;
	}
	
	public void registerSettingsChangeCallBack(SettingsChangeCallBack callBack){
		mSettingsChangeCallBack = callBack;
	}
	
	/**
	 * Setters update the cached field first and then write the same value through DbUtils; no
	 * range check is made here.
	 */
	public void setGuardState(int state){
		mGuardState = state;
		DbUtils.updateRecord(mContext, "guard", mGuardState);
		LOGGER.info("-->setGuardState state " + state);
	}
	
	public int getGuardState(){
		return mGuardState;
	}
	
	public void setEdogState(int state){
		mEdogState = state;
		DbUtils.updateRecord(mContext, "edog", mEdogState);
		LOGGER.info("...setEdogState.." + state);
	}
	
	public int getEdogState(){
		return mEdogState;
	}
	
	public void setSensorLevel(int level){
		// Accepts 0 to 20 inclusive; for example, 21 or -1 throws and leaves the stored level
		// unchanged.
		if(level > 20 || level < 0){
			throw new IllegalArgumentException("level > 20 || level < 0");
		}
		mSensorLevel = level;
		DbUtils.updateRecord(mContext, "guard_sensitivity_setting", mSensorLevel);
		LOGGER.info("...setSensorLevel.." + level);
	}
	
	public int getSensorLevel(){
		return mSensorLevel;
	}
	
	public void formatSdcard(String path){
		Intent intent = new Intent("ime.service.intent.action.ACTION_FORMAT_SDCARD_EX");
		intent.putExtra("path", path);
		mContext.sendBroadcast(intent);
		LOGGER.info("...formatSdcard..");
	}
	
	public void setWifiApPwd(String pwd){
		// Requires at least 8 characters; null or shorter input throws before anything is stored.
		if(pwd == null || pwd.length() < 8){
			throw new IllegalArgumentException("pwd == null || pwd.length() < 8");
		}
		mApPwd = pwd;
		DbUtils.updateRecord(mContext, "wifiappassword", mApPwd);
		LOGGER.info("...setWifiApPwd..");
	}
	
	public String getWifiApPwd(){
		return mApPwd;
	}
	
	public void setApn(String name,  String apn,  String mnc,  String mcc,  String user,  String password){
		Intent intent = new Intent();
		intent.setAction("ime.intent.action.ACTION_IME_SET_APN");
		intent.putExtra("name", name);
		intent.putExtra("apn", apn);
		intent.putExtra("mnc", mnc);
		intent.putExtra("mcc", mcc);
		intent.putExtra("user", user);
		intent.putExtra("password", password);
		// Delivered only to receivers holding WRITE_APN_SETTINGS; the log line leaves out the
		// password.
		mContext.sendBroadcast(intent, Manifest.permission.WRITE_APN_SETTINGS);
		LOGGER.info("...setApn.." + name + ", " + apn + ", " + mnc + ", " + mcc + ", " + user);
	}
	
	public void setRoamState(int state){
		// Only the cached value and a broadcast change here; getRoamState reports this cached
		// value, not a fresh read of Settings.Global.
		mRoamState = state;
		Intent intent = new Intent();
		intent.setAction("ime.service.intent.action.ACTION_SET_DATA_ROAMING");
		intent.putExtra("state", mRoamState);
		mContext.sendBroadcast(intent);
		LOGGER.info("...setRoamState.state : " + state);
	}
	
	public int getRoamState(){
		return mRoamState;
	}
	
	private void initMtkLogState(){
		// Runs the shell getprop on a new thread, so mMtkLogState may still be 0 right after
		// construction. Any output containing the character 1 counts as running, and null output
		// leaves the field as it was.
		new Thread(){
			public void run() {
				String mbRunStateStr = AdbShellUtils.exec("getprop debug.MB.running");
				if(mbRunStateStr != null){
					if(mbRunStateStr.contains("1")){
						mMtkLogState = 1;
					} else {
						mMtkLogState = 0;
					}
				}
				LOGGER.info("length : " + (mbRunStateStr == null ? 0 : mbRunStateStr.length()) + ", ...mbRunStateStr : " + mbRunStateStr + ", mMtkLogState : " + mMtkLogState);
			};
		}.start();
	}
	
	/**
	 * A state of 1 turns logging on and every other value turns it off. In both cases the
	 * auto-start command is broadcast before the start or stop command, and the on path also sets
	 * the log2sd path property through the shell in between.
	 */
	public void setMtklogState(int state){
		mMtkLogState = state;
		Intent intent = new Intent("com.mediatek.mtklogger.ADB_CMD");
		if(mMtkLogState == 1){
			Intent intent2 = new Intent("com.mediatek.mtklogger.ADB_CMD");
			intent2.putExtra("cmd_name", "set_auto_start_1");
			intent2.putExtra("cmd_target", 1);
			mContext.sendBroadcast(intent2);
			String result = AdbShellUtils.exec("setprop persist.mtklog.log2sd.path internal_sd");
			LOGGER.info("set mtklog internal_sd result : " + result);
			intent.putExtra("cmd_name", "start");
			intent.putExtra("cmd_target", 1);
			mContext.sendBroadcast(intent);
		} else {
			Intent intent2 = new Intent("com.mediatek.mtklogger.ADB_CMD");
			intent2.putExtra("cmd_name", "set_auto_start_0");
			intent2.putExtra("cmd_target", 1);
			mContext.sendBroadcast(intent2);
			
			intent.putExtra("cmd_name", "stop");
			intent.putExtra("cmd_target", 1);
			mContext.sendBroadcast(intent);
		}
	}
	
	public int getMtklogState(){
		return mMtkLogState;
	}
	
	public void factoryReset(){
		Intent intent = new Intent("ime.service.intent.action.ACTION_FORCE_RESTORE_FACTORY");
		mContext.sendBroadcast(intent);
		LOGGER.info("...resetFacMode..");
	}
	
	/**
	 * Two reboot broadcasts with different actions are sent back to back.
	 */
	public void rebootDevice(){
		LOGGER.info("...rebootDevice ");
		Intent intent = new Intent("ime.service.intent.action.ACTION_REBOOT_SYSTEM");
		mContext.sendBroadcast(intent);
		Intent imIntent = new Intent("com.ime.service.intent.ACTION_REBOOT_IMMEDIATELY");
		mContext.sendBroadcast(imIntent);
	}
	
	public interface SettingsChangeCallBack{
		void notifyEdogStateChange(int edogState);
	}
	
	/**
	 * Built with a null Handler, so onChange runs on the thread that delivers the notification.
	 * Only edog is re-read, so other cached fields keep their values after outside changes. The
	 * callback fires only when the value actually differs.
	 */
	private ContentObserver mObserver = new ContentObserver(null) {
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			int edogState = DbUtils.getRecord(mContext, "edog", 0);
			if(mEdogState != edogState){
				mEdogState = edogState;
				if(mSettingsChangeCallBack != null){
					mSettingsChangeCallBack.notifyEdogStateChange(mEdogState);
				}
			}
		}
	};
}
