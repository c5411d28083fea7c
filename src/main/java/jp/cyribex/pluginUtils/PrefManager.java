/*
 * Keeps session and push-registration values in one process-wide object that mirrors a private
 * SharedPreferences file. getInstance loads the file on its first call only; later calls return
 * the same object unchanged, so code that needs fresh values calls loadPrefs itself. Setters
 * change memory only, and nothing reaches storage until saveUserPrefs, saveGCMPrefs or savePrefs
 * runs. The load, save and clear methods lock on the instance, which is also the lock getInstance
 * takes, so a first load cannot overlap with them. The class also holds the shared User-Agent
 * string, which can receive one suffix.
 */
package jp.cyribex.pluginUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

	/**
	 * Mutable and public; the HTTP request in the JS bridge reads it, and setUserAgentSuffix can
	 * extend it once.
	 */
	public static String APP_USER_AGENT = "EMIQ_GAWA1-Android";
	private static boolean suffix_setted = false;
	/**
	 * Volatile so that the unlocked check in getInstance sees the true written by loadPrefs on
	 * another thread.
	 */
	public volatile boolean isLoaded = false;

	private static PrefManager single = new PrefManager();

	public static PrefManager getInstance(Context appContext) {
		// Double-checked load: the outer test skips the lock once loaded, and the inner test under
		// the lock lets only one thread call loadPrefs. After that the context argument is
		// ignored.
		if (!single.isLoaded) {
			synchronized (single) {
				if (!single.isLoaded) {
					single.loadPrefs(appContext);
				}
			}
		}
				
		return single;
	}

	private PrefManager() {
		PrefManager.single = this;

	}

	/**
	 * User Agentのsuffixを追記
	 */
	public static boolean setUserAgentSuffix(String suffix) {
		// Example: the first call with "-x" gives "EMIQ_GAWA1-Android-x" and returns false; later
		// calls return true and leave the string as it is.
		if (suffix_setted == false) {
			APP_USER_AGENT += suffix;
			suffix_setted = true;
			return false; // 一回目は常にfalse(suffix設定動作フラグ）
		}
		return true;
	}
	
	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPush_able() {
		return push_able;
	}

	public void setPush_able(int push_able) {
		this.push_able = push_able;
	}

	public int getReg_status() {
		return reg_status;
	}

	public void setReg_status(int reg_status) {
		this.reg_status = reg_status;
	}

	public String getReg_id() {
		return reg_id;
	}

	public void setReg_id(String reg_id) {
		this.reg_id = reg_id;
	}

	private String guid = null;
	private String uid = null;
	private String uid_binding = null;
	private String reloginKey = null;

	private int status = 0;
	private int push_able = 0;

	private int reg_status = 0;
	private String reg_id = null;
	private int version_code = 0;
	
	/**
	 * Every save, load and clear method uses this file name, so they all see the same stored
	 * values.
	 */
	private final static String session_prefs_filename = "jp_cyribex_gawa1_ses";

	/**
	 * Writes the six session keys only, so the stored reg_status, reg_id and version_code keep
	 * their last saved values.
	 */
	public synchronized void saveUserPrefs(Context appContext) {
        SharedPreferences sp = 
        appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("guid", guid);
        edit.putString("uid", uid);
        edit.putInt("status", status);
        edit.putInt("push_able", push_able);
        edit.putString("uid_binding", uid_binding);
        edit.putString("reloginKey", reloginKey);        
        edit.commit();
	}
	/**
	 * Writes only the three push-registration keys and leaves the session keys in storage
	 * untouched.
	 */
	public synchronized void saveGCMPrefs(Context appContext) {
        SharedPreferences sp = 
        appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("reg_status", reg_status);
        edit.putString("reg_id", reg_id);
        edit.putInt("version_code", version_code);
        edit.commit();		
	}

	/**
	 * Writes all nine fields; it is the union of saveUserPrefs and saveGCMPrefs.
	 */
	public synchronized void savePrefs(Context appContext) {
		SharedPreferences sp = 
		appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("guid", guid);
		edit.putString("uid", uid);
		edit.putInt("status", status);
		edit.putInt("push_able", push_able);
		edit.putInt("reg_status", reg_status);
		edit.putString("reg_id", reg_id);
		edit.putInt("version_code", version_code);
		edit.putString("uid_binding", uid_binding);
		edit.putString("reloginKey", reloginKey);
		edit.commit();
	}

	public synchronized void loadPrefs(Context appContext) {
		SharedPreferences sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		// A missing key gives null for strings and 0 for ints, matching the field initializers, so
		// an empty file leaves the object as if newly built.
		guid = sp.getString("guid", null);
		uid = sp.getString("uid", null);
		status = sp.getInt("status", 0);
		push_able = sp.getInt("push_able", 0);
		
		reg_status = sp.getInt("reg_status", 0);
		reg_id = sp.getString("reg_id", null);
		version_code = sp.getInt("version_code", 0);
		uid_binding = sp.getString("uid_binding", null);
		reloginKey = sp.getString("reloginKey", null);
		// Set only after every field is assigned, so a thread that sees true through getInstance
		// gets the loaded values.
		isLoaded = true;
	}
	
	public synchronized void clearPrefs(Context appContext) {
		SharedPreferences sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.commit();
		// The reload after clearing resets every field to null or 0, and savePrefs then writes
		// those defaults back, so memory and file agree.
		loadPrefs(appContext);
		savePrefs(appContext);
	}

	/**
	 * @return the reloginKey
	 */
	public String getReloginKey() {
		return reloginKey;
	}

	/**
	 * @param reloginKey the reloginKey to set
	 */
	public void setReloginKey(String reloginKey) {
		this.reloginKey = reloginKey;
	}

	/**
	 * @return the uid_binding
	 */
	public String getUid_binding() {
		return uid_binding;
	}

	/**
	 * @param uid_binding the uid_binding to set
	 */
	public void setUid_binding(String uid_binding) {
		this.uid_binding = uid_binding;
	}
	
	
}
