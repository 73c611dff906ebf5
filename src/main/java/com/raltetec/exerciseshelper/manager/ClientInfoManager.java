/*
 * Caches the server's client update info, plus recharge amounts, monthly packages, home banners,
 * topics and home videos. Each list is stored as a JSON string in DefaultSharedPreferences
 * together with the update time it was saved under. After getClientUpdateInfoFromJson parses the
 * update info, each isMustGet method compares the stored time with the server's. When it returns
 * true, the caller fetches the list and passes the array to the matching save method, which stores
 * the string and the time and then refills the in-memory list. The class also holds grade, subject
 * and publisher lists with an "All" entry in front, and it builds the download paths for the
 * update package.
 */
package com.raltetec.exerciseshelper.manager;

import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.Amount;
import com.raltetec.exerciseshelper.bean.Banner;
import com.raltetec.exerciseshelper.bean.ClientUpdateInfo;
import com.raltetec.exerciseshelper.bean.ExerciseTopic;
import com.raltetec.exerciseshelper.bean.Grade;
import com.raltetec.exerciseshelper.bean.HomeVideo;
import com.raltetec.exerciseshelper.bean.MemberMonthly;
import com.raltetec.exerciseshelper.bean.Publisher;
import com.raltetec.exerciseshelper.bean.Subject;
import com.raltetec.exerciseshelper.sharedpreferences.DefaultSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;

public class ClientInfoManager {
	private static final String APP_CACHE_DIR = "apps";
	private static final String KEY_AMOUNT = "amount";
	private static final String KEY_AMOUNT_TIME = "amount_time";
	private static final String KEY_HOT_VIDEO = "hot_video1";
	private static final String KEY_HOT_VIDEO_UPDATETIME = "hot_video_updatetime1";
	private static final String KEY_MEMBERMONTHLY = "memberMonthly";
	private static final String KEY_MEMBERMONTHLY_TIME = "memberMonthly_time";
	private static final String KEY_HOMEPAGE_BANNER = "homepage_banner1";
	private static final String KEY_HOMEPAGE_BANNER_UPDATETIME = "homepage_banner_updatetime1";
	private static final String KEY_TOPIC = "topic1";
	private static final String KEY_TOPIC_UPDATETIME = "topic_updatetime1";
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static ClientInfoManager instance = new ClientInfoManager();

	private ClientUpdateInfo clientUpdateInfo;
	/**
	 * These five lists are created once and then cleared and refilled in place, so a reference
	 * returned by a getter keeps seeing later updates.
	 */
	private List<Amount> amountList = new ArrayList<Amount>();
	private List<MemberMonthly> memberMonthlyList = new ArrayList<MemberMonthly>();
	private List<Banner> homeBannerList = new ArrayList<Banner>();
	private List<ExerciseTopic> exerciseTopicList = new ArrayList<ExerciseTopic>();
	private List<HomeVideo> homeVideoList = new ArrayList<HomeVideo>();
	
	/**
	 * These three are replaced rather than refilled by getGrideSubjectPublisherFromJsonArray, so
	 * references taken earlier keep the old contents.
	 */
	private List<Grade> gradeList = new ArrayList<Grade>();
	private List<Subject> subjectList = new ArrayList<Subject>();
	private List<Publisher> publisherList = new ArrayList<Publisher>();

	private ClientInfoManager() {
	}

	public static ClientInfoManager getInstance() {
		return instance;
	}

	public void init() {
	}

	/**
	 * 解析client最新的更新信息
	 */
	public void getClientUpdateInfoFromJson(JSONObject object) {
		// Only the amount and monthly package lists are reloaded from storage here. Banners,
		// topics and videos are reloaded through their public fill methods.
		clientUpdateInfo = JSONUtils.fromJson(object.toString(),
				ClientUpdateInfo.class);
		fillAmountList();
		fillMemberMonthlyList();
	}

	/**
	 * 是否需要更新充值列表
	 */
	public boolean isMustGetAmount() {
		// True when no update info is loaded. Otherwise it is true only when the stored time is
		// older: stored 100 against server 120 gives true, while stored 120 gives false.
		boolean result = true;
		if (!isNull()) {
			long amountTime = DefaultSharedPreferences
					.getLong(KEY_AMOUNT_TIME);
			result = amountTime >= clientUpdateInfo.getAmount_updatetime() ? false
					: true;
		}
		return result;
	}

	/**
	 * 保存充值列表到本地
	 */
	public void getAmountFromJson(final JSONArray array) {
		DefaultSharedPreferences.saveString(KEY_AMOUNT, array.toString());
		// With no update info the saved time is 0, so once update info arrives the list is fetched
		// again unless the server time is 0 or less.
		DefaultSharedPreferences.saveLong(KEY_AMOUNT_TIME,
				isNull() ? 0 : clientUpdateInfo.getAmount_updatetime());
		fillAmountList();
	}

	private void fillAmountList() {
		amountList.clear();
		String str = DefaultSharedPreferences.getString(KEY_AMOUNT);
		try {
			// The empty check skips parsing when nothing is stored. A null string or bad JSON ends
			// in the catch, and because the list was cleared first it stays empty.
			if (!str.isEmpty()) {
				JSONArray array = new JSONArray(str);
				amountList.addAll(JSONUtils.listfromJson(array,
						Amount.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取充值列表
	 */
	public List<Amount> getAmountList() {
		return amountList;
	}

	public boolean isMustGetMemberMonthly() {
		boolean result = true;
		if (!isNull()) {
			long updateTime = DefaultSharedPreferences
					.getLong(KEY_MEMBERMONTHLY_TIME);
			result = updateTime >= clientUpdateInfo
					.getMember_monthly_updatetime() ? false : true;
		}
		return result;
	}

	public void getMemberMonthlyFromJson(final JSONArray array) {
		DefaultSharedPreferences.saveString(KEY_MEMBERMONTHLY,
				array.toString());
		DefaultSharedPreferences
				.saveLong(KEY_MEMBERMONTHLY_TIME,
						isNull() ? 0 : clientUpdateInfo
								.getMember_monthly_updatetime());
		fillMemberMonthlyList();
	}

	private void fillMemberMonthlyList() {
		memberMonthlyList.clear();
		String str = DefaultSharedPreferences.getString(KEY_MEMBERMONTHLY);
		try {
			if (!str.isEmpty()) {
				JSONArray array = new JSONArray(str);
				memberMonthlyList
						.addAll(JSONUtils.listfromJson(
								array, MemberMonthly.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取包月包充值列表
	 */
	public List<MemberMonthly> getMemberMonthlyList() {
		return memberMonthlyList;
	}

	public boolean isMustGetHomeBanner() {
		boolean result = true;
		if (!isNull()) {
			long updateTime = DefaultSharedPreferences
					.getLong(KEY_HOMEPAGE_BANNER_UPDATETIME);
			result = updateTime >= clientUpdateInfo
					.getHomepage_banner_updatetime() ? false : true;
		}
		return result;
	}

	/**
	 * 获取首页的广告信息
	 */
	public void getHomeBanner(JSONArray array) {
		DefaultSharedPreferences.saveString(KEY_HOMEPAGE_BANNER,
				array.toString());
		DefaultSharedPreferences
				.saveLong(
						KEY_HOMEPAGE_BANNER_UPDATETIME,
						clientUpdateInfo != null ? clientUpdateInfo
								.getHomepage_banner_updatetime() : 0);
		fillHomeBannerList();
	}

	public void fillHomeBannerList() {
		homeBannerList.clear();
		String str = DefaultSharedPreferences.getString(KEY_HOMEPAGE_BANNER);
		try {
			// There is no empty check here, unlike in fillAmountList. An empty stored string makes
			// the JSONArray constructor throw, which also leaves the list empty.
			JSONArray array = new JSONArray(str);
			homeBannerList.addAll(JSONUtils.listfromJson(array,
					Banner.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Banner> getHomeBannerList() {
		return homeBannerList;
	}

	public boolean isMustGetExerciseTopic() {
		boolean result = true;
		if (!isNull()) {
			long updateTime = DefaultSharedPreferences
					.getLong(KEY_TOPIC_UPDATETIME);
			result = updateTime >= clientUpdateInfo.getTopic_updatetime() ? false
					: true;
		}
		return result;
	}

	/**
	 * 获取热门专题
	 */
	public void getExerciseTopic(JSONArray array) {
		DefaultSharedPreferences.saveString(KEY_TOPIC, array.toString());
		DefaultSharedPreferences.saveLong(KEY_TOPIC_UPDATETIME,
				clientUpdateInfo != null ? clientUpdateInfo.getTopic_updatetime() : 0);
		fillExerciseTopic();
	}

	public void fillExerciseTopic() {
		exerciseTopicList.clear();
		String str = DefaultSharedPreferences.getString(KEY_TOPIC);
		try {
			JSONArray array = new JSONArray(str);
			exerciseTopicList.addAll(JSONUtils
					.listfromJson(array, ExerciseTopic.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<ExerciseTopic> getExerciseTopic() {
		return exerciseTopicList;
	}

	/**
	 * 是否需要更新宣传视频
	 */
	public boolean isMustGetHomeVideo() {
		boolean result = true;
		if (!isNull()) {
			long updateTime = DefaultSharedPreferences
					.getLong(KEY_HOT_VIDEO_UPDATETIME);
			result = updateTime >= clientUpdateInfo.getHot_video_updatetime() ? false
					: true;
		}
		return result;
	}
	
	/**
	 * 获取首页的宣传视频
	 */
	public void getHomeVideo(JSONArray array) {
		DefaultSharedPreferences.saveString(KEY_HOT_VIDEO,
				array.toString());
		DefaultSharedPreferences
				.saveLong(
						KEY_HOT_VIDEO_UPDATETIME,
						clientUpdateInfo != null ? clientUpdateInfo
								.getHot_video_updatetime() : 0);
		fillHomeVideo();
	}
	
	public void fillHomeVideo() {
		homeVideoList.clear();
		String str = DefaultSharedPreferences.getString(KEY_HOT_VIDEO);
		try {
			JSONArray array = new JSONArray(str);
			homeVideoList.addAll(JSONUtils.listfromJson(array,
					HomeVideo.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<HomeVideo> getHomeVideo() {
		return homeVideoList;
	}

	public boolean canLogin() {
		// Login is allowed only once update info is loaded and that info does not demand a forced
		// upgrade.
		return clientUpdateInfo != null && !isCompeUpgrade();
	}

	public boolean hasUpgrade() {
		return clientUpdateInfo != null
				&& clientUpdateInfo.getIs_latestclientversion() == 0;
	}

	public boolean isCompeUpgrade() {
		return clientUpdateInfo != null
				&& (clientUpdateInfo.getIs_latestclientversion() == 0 && clientUpdateInfo
						.getIs_compeupgrade() == 1);
	}

	public boolean isNull() {
		return clientUpdateInfo == null;
	}

	public String getUpgradeContent() {
		// This and the getters below read clientUpdateInfo without a check, so update info must be
		// loaded (isNull false) before calling them.
		return clientUpdateInfo.getRelease_note();
	}

	public String getDownloadUrl() {
		return clientUpdateInfo.getDownload_url();
	}

	public String getAbsolutelyDownloadDir() {
		// With cacheDir "/data/cache" this gives "/data/cache/apps". getFilePathName then appends
		// "/" plus the version name and ".apk".
		return new StringBuilder().append(GlobalVars.cacheDir).append("/")
				.append(APP_CACHE_DIR).toString();
	}

	public String getExternalPublicDir() {
		// Same apps subfolder, but under GlobalVars.CACHE_FILE_NAME instead of cacheDir.
		return new StringBuilder().append(GlobalVars.CACHE_FILE_NAME)
				.append("/").append(APP_CACHE_DIR).toString();
	}

	public String getFileName() {
		// The file is named after the latest client version name, so each version gets its own
		// file in the download folder.
		return new StringBuilder().append(
				clientUpdateInfo.getLatest_clientversionname()).append(".apk")
				.toString();
	}

	public String getFilePathName() {
		return new StringBuilder().append(getAbsolutelyDownloadDir())
				.append("/").append(getFileName()).toString();
	}

	public void saveRechargeByJsonArray(JSONArray array) throws JSONException {
		array.get(1);
	}
	
	public void getGrideSubjectPublisherFromJsonArray(JSONArray gride, JSONArray subject, JSONArray publisher) {
		// The add(0, …) calls below need listfromJson to return mutable lists.
		gradeList = JSONUtils.listfromJson(gride, Grade.class);
		Grade allGrade = new Grade();
		// Each list gets an entry named "全部" (All) with id 0 at index 0, so id 0 resolves to that
		// entry in the lookups below.
		allGrade.setGrade("全部");
		allGrade.setGrade_id(0);
		gradeList.add(0, allGrade);
		subjectList = JSONUtils.listfromJson(subject, Subject.class);
		Subject allSubject = new Subject();
		allSubject.setSubject("全部");
		allSubject.setSubject_id(0);
		subjectList.add(0, allSubject);
		publisherList = JSONUtils.listfromJson(publisher, Publisher.class);
		Publisher allPublisher = new Publisher();
		allPublisher.setPublisher("全部");
		allPublisher.setPublisher_id(0);
		publisherList.add(0, allPublisher);
	}
	
	public List<Grade> getGradeList() {
		return gradeList;
	}
	
	public String getGradeById(int grade_id) {
		// Linear scan that returns the first matching name. For example, after loading, id 0 gives
		// "全部", and an id that is not present gives "".
		for(int i = 0; i < gradeList.size(); i++) {
			if(gradeList.get(i).getGrade_id() == grade_id)
				return gradeList.get(i).getGrade();
		}
		return "";
	}

	public List<Subject> getSubjectList() {
		return subjectList;
	}
	
	public String getSubjectById(int subject_id) {
		// Same lookup over subjects. Before any load the list is empty, so every id gives "".
		for(int i = 0; i < subjectList.size(); i++)	{
			if(subjectList.get(i).getSubject_id() == subject_id)
				return subjectList.get(i).getSubject();
		}
		return "";
	}

	public List<Publisher> getPublisherList() {
		return publisherList;
	}
}
