/*
 * Keeps the signed-in user's profile and per-user flags in one multi-process SharedPreferences
 * file, behind a lazily created singleton. Server JSON enters through parseUser into an in-memory
 * User. saveUser copies that User into preference keys and updates a uid/password history, and
 * loadUser reads the same keys back, so the two must keep matching key names. getUser refills from
 * preferences when the login flag is set but the cached user has no id. Daily limits (lock,
 * one-key greeting, nearby, chat reply) are stored as today's date under the current user's id and
 * compared with today's date when read.
 */
package com.cydero.seeklove2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cj.lib.app.util.AppLog;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;
import com.tendcloud.tenddata.TDGAAccount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUser {
	public static final String LOCK_SETTING_KEY = "lock";
	public static final String ONEKEYSAYHELLO_SETTING_KEY = "onekeySayHello";
	public static final String ONEKEYNEARBY_SETTING_KEY = "onekeyNearby";
	public static final String CHAT_REPLY_SETTING_KEY = "chatReply";

	/**
	 * Created by the first getInstance call and then shared by every caller.
	 */
	private static AppUser instance;
	private String prefsName = "com.cydero.android.gamemarket.xunai_preferences";
	private SharedPreferences prefs = null;
	private User user = null;

	private AppUser() {
		// MODE_MULTI_PROCESS makes the framework reload the file when another process of the app
		// changes it; LokApp must already exist when this runs.
		prefs = LokApp.getInstance().getSharedPreferences(prefsName,
				Context.MODE_MULTI_PROCESS);
	}

	public static AppUser getInstance() {
		if (instance == null) {
			instance = new AppUser();
		}
		return instance;
	}

	public SharedPreferences getSettings() {
		return prefs;
	}

	public void putTitle(JSONArray title) {
		if (title != null) {
			// commit writes synchronously; a null title leaves any stored value untouched.
			prefs.edit().putString("living_title", title.toString()).commit();
		}
	}

	public User getUser() {
		// The first call builds an empty User and fills it from preferences only when the login
		// flag is set, so a logged-out caller gets defaults such as id 0.
		if (user == null) {
			user = new User();
			if (isLogin()) {
				loadUser();
			}
		} else if (isLogin() && user.getId() == 0) {
			loadUser();
		}
		return user;
	}

	public void parseUser(JSONObject obj) {
		// Null and "{}" are ignored and leave the cached user as it was; the profile itself is
		// read from the "msg" object.
		if (obj != null && !obj.toString().equals("{}")) {
			if (user == null) {
				user = new User();
			}
			JSONObject jo = obj.optJSONObject("msg");
			if (jo != null) {
				try {
					user.setId(jo.optInt("id", 0));
					// The password is only overwritten when the key is present, so a response
					// without one keeps the cached password.
					String password = jo.optString("password", null);
					if (password != null) {
						user.setPassword(password);
					}
					user.setSessionId(jo.optString("session_id", ""));
					user.setName(jo.optString("username", ""));
					user.setNickName(jo.optString("nickname", ""));
					user.setPhone(jo.optString("phone", ""));
					user.setQQ(jo.optString("qq", ""));
					// A missing sex defaults to 1, the same default that loadUser uses.
					user.setSex(jo.optInt("sex", 1));
					user.setAvatarUrl(jo.optString("head_image", ""));
					user.setAvatarStatus(jo.optString("head_image_status", ""));
					user.setVipType(Integer.parseInt(jo.optString("vip", "0")));
					user.setAge(jo.optString("age", ""));
					user.setSignature(jo.optString("signature", ""));
					user.setIsBinding(jo.optString("is_binding", ""));
					user.setHeight(jo.optString("height", ""));
					user.setIncome(jo.optString("income", ""));
					user.setMarried(jo.optString("marry", ""));
					user.setProvince(jo.optString("province", ""));
					user.setCity(jo.optString("city", ""));

					// getJSONObject throws when "ext" is absent; the catch then skips this field
					// and every later one, while the fields set above keep their new values.
					JSONObject subjo = jo.getJSONObject("ext");
					user.setJob(subjo.optString("job", ""));
					user.setEducation(subjo.optString("education", ""));
                    user.setBirthday(subjo.optString("birthday", ""));
                    user.setWeight(subjo.optString("weight", ""));
					user.setConstellation(subjo.optString("constellation", ""));
					user.setBust(subjo.optString("bust", ""));

					user.setQQShow(jo.optString("qq_show", ""));
					user.setWeixin(jo.optString("weixin", ""));
					user.setWeiXinShow(jo.optString("weixin_show", ""));
					user.setPhoneShow(jo.optString("phone_show", ""));

					user.setGiftCount(Integer.parseInt(jo.optString("gift_count", "0")));
					user.setVipBuyType(jo.optInt("vip_buy_type", 0));
					user.setVipBuyTime(jo.optInt("vip_buy_time", 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppLog.e("*****", "mUser.getVipType: " + user.getVipType());
			}
		}
	}

	/**
	 * Writes every cached field under the keys loadUser reads, using one editor, and does nothing
	 * when no user has been parsed or loaded yet.
	 */
	public void saveUser() {
		if (user != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("mId", user.getId());
			editor.putString("mName", user.getName());
			editor.putString("mNickName", user.getNickName());
			editor.putString("mPhone", user.getPhone());
			editor.putString("mQQ", user.getQQ());
			editor.putString("mPassword", user.getPassword());
			editor.putInt("mSex", user.getSex());
			editor.putString("mAvatarUrl", user.getAvatarUrl());
			editor.putString("mAvatarState", user.getAvatarStatus());
			editor.putInt("mVipType", user.getVipType());
			editor.putString("mSessionId", user.getSessionId());
			editor.putString("mAge", user.getAge());
			editor.putString("mSignature", user.getSignature());
			editor.putString("mIsBinding", user.getIsBinding());

			editor.putString("mHeight", user.getHeight());
			editor.putString("mIncome", user.getIncome());
			editor.putString("mMarried", user.getMarried());
			editor.putString("mProvince", user.getProvince());
			editor.putString("mCity", user.getCity());
			editor.putString("mJob", user.getJob());
			editor.putString("mEducation", user.getEducation());
			editor.putString("mBirthday", user.getBirthday());

			editor.putString("mWeight", user.getWeight());
			editor.putString("mConstellation", user.getConstellation());

			editor.putString("mQQShow", user.getQQShow());
			editor.putString("mWeixin", user.getWeixin());
			editor.putString("mWeiXinShow", user.getWeiXinShow());
			editor.putString("mPhoneShow", user.getPhoneShow());

			editor.putInt("mGiftCount", user.getGiftCount());
			editor.putInt("mVipBuyType", user.getVipBuyType());
			editor.putInt("mVipBuyTime", user.getVipBuyTime());

			//保存并更新帐号历史记录
			putAccountHistory(editor);
			// A single commit after putAccountHistory writes the profile and the updated history
			// together.
			editor.commit();
		}
	}

	/**
	 * Rebuilds the "account_history" JSON array of {uid, password} objects so that the current
	 * user ends up last with the current password; the result goes only into the caller's editor.
	 */
	private void putAccountHistory(SharedPreferences.Editor editor) {
		try {
			String strHistory = prefs.getString("account_history", "[]");
			AppLog.e("*****", "loadAccountHistory");

			// LinkedHashMap keeps the stored array order, and a uid that appears twice collapses
			// into one entry holding its last password.
			Map<Integer, String> accountHistoryMap = new LinkedHashMap<Integer, String>();
			JSONArray jsonHistoryArray = new JSONArray(strHistory);
			int count = jsonHistoryArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject jsonHistoryObject = jsonHistoryArray.getJSONObject(i);
				int uid = jsonHistoryObject.getInt("uid");
				String password = jsonHistoryObject.optString("password");
				accountHistoryMap.put(uid, password);
			}
			// Removing before putting moves the entry to the end, because put alone keeps an
			// existing key in place; history [1, 2, 3] saved by user 2 becomes [1, 3, 2].
			accountHistoryMap.remove(user.getId());
			accountHistoryMap.put(user.getId(), user.getPassword());
			AppLog.e("*****", "accountHistoryMap: " + accountHistoryMap.keySet().toString());

			JSONArray newHistoryArray = new JSONArray();
			for (Map.Entry<Integer, String> entry : accountHistoryMap.entrySet()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("uid", entry.getKey());
				jsonObject.put("password", entry.getValue());
				newHistoryArray.put(jsonObject);
			}
			AppLog.e("*****", "saveAccountHistory: " + newHistoryArray.length());

			editor.putString("account_history", newHistoryArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sex 0 maps to MALE and any other value to FEMALE; the account is keyed by the decimal user
	 * id. It reads the user field directly, so a user must have been loaded or parsed first.
	 */
	public void setTDGAAccout() {
		TDGAAccount.Gender gender = TDGAAccount.Gender.FEMALE;
		if (user.getSex() == 0) {
			gender = TDGAAccount.Gender.MALE;
		}

		TDGAAccount mTDGAAccount = TDGAAccount.setAccount(String
				.valueOf(user.getId()));
		if (mTDGAAccount != null) {
			mTDGAAccount.setAccountName(user.getNickName());
			mTDGAAccount.setGender(gender);
		}
	}

	/**
	 * Missing keys fall back to 0 for ints, "" for strings and 1 for sex. The cached object is
	 * refilled in place, so references already handed out see the new values.
	 */
	public User loadUser() {
		if (user == null) {
			user = new User();
		}

		user.setId(prefs.getInt("mId", 0));
		user.setName(prefs.getString("mName", ""));
		user.setNickName(prefs.getString("mNickName", ""));
		user.setPhone(prefs.getString("mPhone", ""));
		user.setQQ(prefs.getString("mQQ", ""));
		user.setSex(prefs.getInt("mSex", 1));
		user.setPassword(prefs.getString("mPassword", ""));
		user.setAvatarUrl(prefs.getString("mAvatarUrl", ""));
		user.setAvatarStatus(prefs.getString("mAvatarState", ""));
		user.setVipType(prefs.getInt("mVipType", 0));
		user.setSessionId(prefs.getString("mSessionId", ""));
		user.setAge(prefs.getString("mAge", ""));
		user.setSignature(prefs.getString("mSignature", ""));
		user.setIsBinding(prefs.getString("mIsBinding", ""));
		user.setHeight(prefs.getString("mHeight", ""));
		user.setIncome(prefs.getString("mIncome", ""));
		user.setMarried(prefs.getString("mMarried", ""));
		user.setProvince(prefs.getString("mProvince", ""));
		user.setCity(prefs.getString("mCity", ""));
		user.setJob(prefs.getString("mJob", ""));
		user.setEducation(prefs.getString("mEducation", ""));
		user.setBirthday(prefs.getString("mBirthday", ""));

		user.setWeight(prefs.getString("mWeight", ""));
		user.setConstellation(prefs.getString("mConstellation", ""));

		user.setQQShow(prefs.getString("mQQShow", ""));
		user.setWeixin(prefs.getString("mWeixin", ""));
		user.setWeiXinShow(prefs.getString("mWeiXinShow", ""));
		user.setPhoneShow(prefs.getString("mPhoneShow", ""));

		user.setGiftCount(prefs.getInt("mGiftCount", 0));
		user.setVipBuyType(prefs.getInt("mVipBuyType", 0));
		user.setVipBuyTime(prefs.getInt("mVipBuyTime", 0));
		return user;
	}

	public void setLogin(boolean isLogin) {
		// The analytics account is registered before the flag is stored, for logout as well as
		// login.
		setTDGAAccout();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isLogin", isLogin);
		editor.commit();
	}

	public void setLockDate() {
		putDateRecord(LOCK_SETTING_KEY);
	}

	/**
	 * Only the calendar day is kept, formatted in the default time zone, so repeated calls on one
	 * day store the same value.
	 */
	private void putDateRecord(String key) {
		String dateString = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date());
		putRecord(key, dateString);
	}

	/**
	 * Each user's records are one JSON object stored under the decimal user id, e.g. user 42 uses
	 * key "42" holding {"lock": day, "matchMakerMsgVersionNum": "3"}. Reading the old object first
	 * keeps the other keys, and a cached id of 0 writes under "0".
	 */
	private void putRecord(String key, String values) {
		int uid = getInstance().getUser().getId();
		String uidString = String.valueOf(uid);
		String jsonString = prefs.getString(uidString, null);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			JSONObject jsonObject = new JSONObject();
			if (!TextUtils.isEmpty(jsonString)) {
				jsonObject = new JSONObject(jsonString);
			}

			jsonObject.put(key, values);

			editor.putString(uidString, jsonObject.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isLock() {
		return isRecordToday(LOCK_SETTING_KEY);
	}

	/**
	 * True only when the stored string equals today's formatted day; null or "" never match, so
	 * each flag clears itself when the day changes.
	 */
	private boolean isRecordToday(String key) {
		String dateString = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date());
		String recordString = getRecord(key);
		return (dateString.equals(recordString)) ? true : false;
	}

	/**
	 * Returns null when the user has no record object, "" when the key is missing or the JSON
	 * cannot be parsed, and otherwise the stored string.
	 */
	private String getRecord(String key) {
		int uid = getInstance().getUser().getId();
		String uidString = String.valueOf(uid);
		String jsonString = prefs.getString(uidString, null);
		String values = null;
		if (!TextUtils.isEmpty(jsonString)) {
			values = "";
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				values = jsonObject.optString(key, "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return values;
	}

	public void setOneKeySayHelloDate() {
		putDateRecord(ONEKEYSAYHELLO_SETTING_KEY);
	}

	public void setOneKeyNearbyDate() {
		putDateRecord(ONEKEYNEARBY_SETTING_KEY);
	}

	public boolean canOneKeySayHello() {
		// Allowed until setOneKeySayHelloDate has been called on the current day.
		return (isRecordToday(ONEKEYSAYHELLO_SETTING_KEY)) ? false
				: true;
	}

	public boolean canOneKeyNearby() {
		return (isRecordToday(ONEKEYNEARBY_SETTING_KEY)) ? false
				: true;
	}

	public boolean isLogin() {
		return prefs.getBoolean("isLogin", false);
	}

	public int getConcernTime() {
		return prefs.getInt("concernTime", 0);
	}

	public void setConcernTime(int concernTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("concernTime", concernTime);
		editor.commit();
	}

	public int getVisitTime() {
		return prefs.getInt("visitTime", 0);
	}

	public void setVisitTime(int visitTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("visitTime", visitTime);
		editor.commit();
	}

	public int getLocalMatchMakerMsgVersionNum() {
		String value = getRecord("matchMakerMsgVersionNum");
		// Null and "" both give 0; the setter stores the number as a string.
		return (TextUtils.isEmpty(value)) ? 0 : Integer.valueOf(value);
	}

	public void setLocalMatchMakerMsgVersionNum(int versionNum) {
		putRecord("matchMakerMsgVersionNum", "" + versionNum);
	}

	/**
	 * 取得当前部署的服务器优化的状态
	 */
	public int getChatReplyState() {
		// Reads the "deployDspState" key written by setDeployDspState, with 0 when it was never
		// set.
		return prefs.getInt("deployDspState", 0);
	}

	public void setDeployDspState(int state) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("deployDspState", state);
		editor.commit();
	}

	public void setChatReplyDate() {
		putDateRecord(CHAT_REPLY_SETTING_KEY);
	}

	public boolean hasChatReplied() {
		return isRecordToday(CHAT_REPLY_SETTING_KEY);
	}
	public boolean isVipPassed30Days() {
		boolean isVipPassed30Days = false;
		int vipBuyTime = getUser().getVipBuyTime();
		// A buy time of 0 means no purchase is recorded, so the result stays false.
		if (vipBuyTime != 0) {
			long currentTimeMillis = System.currentTimeMillis();
			// The long literal makes the multiplication run in long; seconds such as 1,500,000,000
			// times 1000 would overflow an int.
			long storedTimeMillis = vipBuyTime * 1000l;
			long difTimeMillis = currentTimeMillis - storedTimeMillis;
			// toDays truncates: 2,592,000 seconds (exactly 30 days) gives 30 and true, one second
			// less gives 29 and false.
			long days = TimeUnit.MILLISECONDS.toDays(difTimeMillis);
			isVipPassed30Days = (days >= 30) ? true : false;
		}
		return isVipPassed30Days;
	}
	public boolean hasVipRecord(){
		return getUser().getVipBuyTime()!=0;
	}

	public int getLastSayHelloTargetId() {
		return prefs.getInt("lastSayHelloTargetId", 0);
	}

	public void setLastSayHelloTargetId(int lastSayHelloTargetId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lastSayHelloTargetId", lastSayHelloTargetId);
		editor.commit();
	}

	public void setIsMsgSessionFiltered() {
		putRecord("isMsgSessionFiltered", "1");
	}

	public boolean getIsMsgSessionFiltered() {
		String value = getRecord("isMsgSessionFiltered");
		// A stored "1" gives 1 and true, and an absent record becomes "0" and false.
		int count = Integer.valueOf(TextUtils.isEmpty(value)?"0":value);
		return (count>0)?true:false;
	}
}
