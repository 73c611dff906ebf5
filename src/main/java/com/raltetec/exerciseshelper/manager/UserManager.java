/*
 * Singleton holding the current user and mirroring its fields in the app's default
 * SharedPreferences. init must run first: it binds the preferences and loads the stored user, and
 * saveUser, cleanUser and fillUser all depend on that binding. Server data is merged in with
 * getFromJson, and login state follows whether the token is non-empty. Registered listeners
 * receive the login state after each merge and each clear.
 */
package com.raltetec.exerciseshelper.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltetec.exerciseshelper.bean.User;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class UserManager {

	public interface OnUserLoginChangeListener {
		public void onUserLoginChange(boolean isLogin);
	}

	private static UserManager instance = new UserManager();

	/**
	 * These keys are shared by saveUser, cleanUser and fillUser, so a field added to one of them
	 * must be added to all three.
	 */
	private final String USER_ID = "user_id";
	private final String USER_IMEI = "user_imei";
	private final String USER_NAME = "user_name";
	private final String CHARACTER = "character";
	private final String IS_VIP = "is_vip";
	private final String VIP_ENDTIME = "vip_endtime";
	private final String GRADE = "grade";
	private final String TOKEN = "token";
	private final String BALANCE = "balance";

	private SharedPreferences sharedPreferences;

	/**
	 * Set to true only when a loaded or merged token is non-empty; only cleanUser sets it back to
	 * false.
	 */
	private boolean isLogin = false;

	private User user = new User();

	/**
	 * Each listener is kept once; addUserLoginChangeListener ignores null and repeats.
	 */
	private Set<OnUserLoginChangeListener> onUserLoginChangeListenerSet = new HashSet<OnUserLoginChangeListener>();

	private UserManager() {
	}

	public static UserManager getInstance() {
		return instance;
	}

	public void addUserLoginChangeListener(
			OnUserLoginChangeListener onUserLoginChangeListener) {
		if (onUserLoginChangeListener == null
				|| onUserLoginChangeListenerSet
						.contains(onUserLoginChangeListener)) {
			return;
		}
		onUserLoginChangeListenerSet.add(onUserLoginChangeListener);
	}

	public void removeUserLoginChangeListener(
			OnUserLoginChangeListener onUserLoginChangeListener) {
		onUserLoginChangeListenerSet.remove(onUserLoginChangeListener);
	}

	public void init(Context context) {
		// Using the application context keeps this static singleton from holding on to the
		// caller's Activity.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		fillUser();
	}

	public void saveUser() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(USER_ID, user.getUser_id());
		editor.putString(USER_IMEI, user.getUser_imei());
		editor.putString(USER_NAME, user.getUser_name());
		editor.putString(CHARACTER, user.getCharacter());
		editor.putInt(IS_VIP, user.getIs_vip());
		editor.putLong(VIP_ENDTIME, user.getVip_endtime());
		editor.putString(GRADE, user.getGrade());
		editor.putString(TOKEN, user.getToken());
		editor.putFloat(BALANCE, user.getBalance());
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	public void cleanUser() {
		user.clear();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(USER_ID);
		editor.remove(USER_IMEI);
		editor.remove(USER_NAME);
		editor.remove(CHARACTER);
		editor.remove(IS_VIP);
		editor.remove(VIP_ENDTIME);
		editor.remove(GRADE);
		editor.remove(TOKEN);
		editor.remove(BALANCE);
		editor.commit();
		isLogin = false;
		// Listeners receive false once the stored fields have been removed.
		notifyUpdate();
	}

	public void fillUser() {
		user.setUser_id(sharedPreferences.getLong(USER_ID, 0));
		user.setUser_imei(sharedPreferences.getString(USER_IMEI, ""));
		user.setUser_name(sharedPreferences.getString(USER_NAME, ""));
		user.setCharacter(sharedPreferences.getString(CHARACTER, ""));
		// Defaults when nothing is stored are id 0, empty strings, is_vip 2 and a null token. A
		// token counts only when StringUtil reports it non-empty; otherwise isLogin is left as it
		// was.
		user.setIs_vip(sharedPreferences.getInt(IS_VIP, 2));
		user.setVip_endtime(sharedPreferences.getLong(VIP_ENDTIME, 0));
		user.setGrade(sharedPreferences.getString(GRADE, ""));
		user.setToken(sharedPreferences.getString(TOKEN, null));
		user.setBalance(sharedPreferences.getFloat(BALANCE, 0));

		if (!StringUtil.isEmpty(user.getToken())) {
			isLogin = true;
		}
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void getFromJson(JSONObject object) {
		try {
			// Only keys present in the object overwrite fields, so a partial response keeps the
			// other values. Nothing is persisted until saveUser is called.
			if (object.has("user_id")) {
				user.setUser_id(object.getLong("user_id"));
			}
			if (object.has("user_imei")) {
				user.setUser_imei(object.getString("user_imei"));
			}
			if (object.has("user_name")) {
				user.setUser_name(object.getString("user_name"));
			}
			if (object.has("character")) {
				user.setCharacter(object.getString("character"));
			}
			if (object.has("is_vip")) {
				user.setIs_vip(object.getInt("is_vip"));
			}
			if (object.has("vip_endtime")) {
				user.setVip_endtime(object.getLong("vip_endtime"));
			}
			if (object.has("grade")) {
				user.setGrade(object.getString("grade"));
			}
			if (object.has("token")) {
				user.setToken(object.getString("token"));
			}
			if (object.has("balance")) {
				// balance is read as a double and narrowed to float to match how it is stored in
				// preferences.
				user.setBalance((float) object.getDouble("balance"));
			}

			if (!StringUtil.isEmpty(user.getToken())) {
				isLogin = true;
			}
			// Listeners are notified even when the login state has not changed. A JSONException
			// from a mistyped field skips this call but leaves the fields set before it updated.
			notifyUpdate();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void notifyUpdate() {
		synchronized (onUserLoginChangeListenerSet) {
			for (OnUserLoginChangeListener item : onUserLoginChangeListenerSet) {
				item.onUserLoginChange(isLogin());
			}
		}
	}

	public User getUser() {
		return user;
	}

}
