/*
 * Static application-wide state and startup setup on top of the framework GlobalVars. onPreInit
 * gets the video download manager and reads the device ID. init then fills the version fields and
 * runs the setup steps in a fixed order. initScreenParameter is separate and needs an Activity: it
 * fills the inherited screen fields and derives the video_* and book_* sizes from the width. The
 * nested classes only hold intent keys, request codes and video filter constants.
 */
package com.raltetec.exerciseshelper.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.baidu.cyberplayer.core.BVideoView;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raltetec.exerciseshelper.download.DownloadManager;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.manager.VideoDownloadManager;
import com.raltetec.exerciseshelper.sharedpreferences.DefaultSharedPreferences;
import com.raltetec.exerciseshelper.ui.guide.ExerciseSectionGuidePage;
import com.raltetec.exerciseshelper.ui.guide.ExerciseTopicGuidePage;
import com.raltetec.exerciseshelper.ui.guide.HomeworkGuidePage;
import com.raltetec.exerciseshelper.ui.guide.MainRecommendGuidePage;

import java.io.File;
import java.io.IOException;

import raltetec.framework.app.guide.GuideBook;
import raltetec.framework.app.guide.GuidePage;

public class GlobalVars extends raltetec.framework.app.GlobalVars{
	/**
	 * Relative default that applies only until initSdcardDir replaces it with an absolute path
	 * ending in /ZuoYe100.
	 */
	public static String cacheDir = "sdcard/ZuoYe100/";
	// 引导页面存放到SharedPreference中的key
	public static final String GUIDE_SHAREDPREFERENCE_NAME = "guide";
	

	public static final int IS_TEST = 0;

	// 客户端版本号
	public static int client_version;
	public static String version_name;
	public static final String MY_APP_KEY ="YOUR_APP_KEY";

	public static int video_width;
	public static int video_height;

	public static int book_width;
	public static int book_height;

	/**
	 * 用于判断是否是强制升级
	 */
	public static boolean enforceExit;

	public static final String AK = "YOUR_ACCESS_KEY";
	public static final String SK = "YOUR_SECRET_KEY";
	public static String IMEI;

	public static boolean IS_CHARGE_FLAG = false;
	
	 /**
	 * 类型
	 */
	public static final int netType = 99;

	public static final String CACHE_FILE_NAME = "ZuoYe100";

	public static final int MAX_IMAGE_WIDTH = 500;
	public static final int MAX_IMAGE_HEIGHT = 300;

	/**
	 * Gets the VideoDownloadManager singleton ahead of init and stores the telephony device ID in
	 * IMEI; reading it needs the phone-state permission and may return null.
	 */
	public static void onPreInit(Context context) {
		VideoDownloadManager.getInstance();
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Activity.TELEPHONY_SERVICE);
		IMEI = telManager.getDeviceId();
	}

	public static void init(Context context) {
		// The superclass init runs first; the private steps below read the inherited static
		// context field rather than this parameter.
		raltetec.framework.app.GlobalVars.init(context);

		// Reset to false on every init call.
		enforceExit = false;
		try {
			// Get the package info
			// 获取客户端版本号
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			client_version = info.versionCode;
			version_name = info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Hands the AK and SK constants to BVideoView through its static setter.
		BVideoView.setAKSK(AK, SK);

		// 初始化所有引导页面
		initGuide();
		// Order matters: initImageLoader builds its disc cache path from the cacheDir that
		// initSdcardDir sets.
		initSdcardDir();
		initImageLoader();
		initSharedPreference();
		initLogin();

		// 初始化全局情报管理器
		ClientInfoManager.getInstance().init();

		VideoDownloadManager.getInstance().init(context);
	}

	/**
	 * 初始化屏幕参数
	 * 
	 * @param mActivity
	 */
	public static void initScreenParameter(Activity mActivity) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = mActivity.getResources().getDisplayMetrics();
		screenWidth = mActivity.getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = mActivity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// The cast truncates, so a density of 1.5 becomes 1.
		density = (int) dm.density;
		
		// Example with a width of 1280: video_width = 640 - 20 = 620 and video_height = (int)(620
		// * 23 / 36.0) = 396. book_width = 426 - 30 = 396 (integer division) and book_height =
		// (int)(396 * 11 / 8.0) = 544. The 1.0 factor keeps the ratio in double arithmetic, so
		// only the final cast truncates.
		video_width = screenWidth / 2 - 20;
		video_height =  (int) (video_width * 1.0 * 23 / 36);
		book_width = screenWidth / 3 - 30;
		book_height =  (int) (book_width * 1.0 * 11 / 8);
		
	}

	private static void initLogin() {
		UserManager.getInstance().init(context);
	}

	/**
	 * 初始化SharedPreference
	 */
	private static void initSharedPreference() {
		DefaultSharedPreferences.
			init(context);
		
	}

	/**
	 * 创建供APP使用的SD卡目录
	 */
	private static void initSdcardDir() {
		File sdDir = null;
		// External storage is used only when its state equals MEDIA_MOUNTED; a read-only mount has
		// a different state and falls to the app cache directory.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// SD卡已挂载时使用SD卡目录
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}

		if (sdDir != null) {
			cacheDir = sdDir.toString();
		} else {
			cacheDir = context.getCacheDir().toString();
		}

		// Appends the folder name to whichever root was chosen, giving root/ZuoYe100; the video
		// folder below nests under it as root/ZuoYe100/.video/.
		cacheDir += "/" + CACHE_FILE_NAME;
		System.out.println("存储目录" + cacheDir);

		// DownloadManager gets the same video path that is created just below, including its
		// trailing slash.
		DownloadManager.setFileSavePath(cacheDir + "/.video/");

		File videoDir = new File(cacheDir + "/.video/");

		// mkdirs creates any missing parent folders; if the folder already exists it only returns
		// false.
		videoDir.mkdirs();

		// An empty .nomedia file makes the Android media scanner skip this folder. createNewFile
		// returns false when the file already exists, and an IOException is only printed.
		File noMediaFile = new File(cacheDir + "/.video/.nomedia");
		try {
			noMediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void initGuide() {
		// Pages are keyed by their own getId(). SparseArray.put replaces an entry with the same
		// key, so two pages sharing an id would leave only the later one.
		SparseArray<GuidePage> sa = new SparseArray<GuidePage>();

		GuidePage mainRecommendPage = new MainRecommendGuidePage();
		GuidePage exerciseSectionGuidePage = new ExerciseSectionGuidePage();
		GuidePage exerciseListGuidePage = new ExerciseTopicGuidePage();
		GuidePage helperGuidePage = new HomeworkGuidePage();

		sa.put(mainRecommendPage.getId(), mainRecommendPage);
		sa.put(exerciseSectionGuidePage.getId(), exerciseSectionGuidePage);
		sa.put(exerciseListGuidePage.getId(), exerciseListGuidePage);
		sa.put(helperGuidePage.getId(), helperGuidePage);

		GuideBook.getInstance().init(sa);
	}

	/**
	 * Configures the shared ImageLoader with an UnlimitedDiscCache in cacheDir/cache that uses the
	 * library's default file-name generator. Images are kept in the memory cache at up to
	 * MAX_IMAGE_WIDTH by MAX_IMAGE_HEIGHT (500x300). The default display options cache in memory
	 * and on disc and reset the view before each load.
	 */
	private static void initImageLoader() {
		FileNameGenerator discCacheFileNameGenerator = DefaultConfigurationFactory
				.createFileNameGenerator();
		// This local cacheDir shadows the static field, so the static one has to be read as
		// GlobalVars.cacheDir.
		File cacheDir = new File(GlobalVars.cacheDir + "/" + "cache");
		DiscCacheAware discCache = new UnlimitedDiscCache(cacheDir,
				discCacheFileNameGenerator);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().resetViewBeforeLoading().build();
		ImageLoader
				.getInstance()
				.init(new ImageLoaderConfiguration.Builder(context)
						.memoryCacheExtraOptions(GlobalVars.MAX_IMAGE_WIDTH,
								GlobalVars.MAX_IMAGE_HEIGHT)
						.discCache(discCache)
						.defaultDisplayImageOptions(options).build());
	}

	/**
	 * 内部Intent KEY
	 */
	public class IntentKey {
		/**
		 * These constants are compile-time values read through the class name, e.g.
		 * GlobalVars.IntentKey.KEY_ID, so no instance of these inner classes is needed.
		 */
		public static final String KEY_TYPE = "type";
		public static final String KEY_POSITION = "position";
		public static final String KEY_PASSWORD = "password";
		public static final String KEY_PHONE = "phone";
		public static final String KEY_IS_SINGLEEXERCISE = "isSingleExercise";
		public static final String KEY_ID = "id";
		public static final String KEY_CAPTCHA = "captcha";
	}

	/**
	 * 请求码
	 */
	public class RequestCode {
		/**
		 * Request codes 1 to 7, each distinct within this group.
		 */
		public static final int RQ_USER_LOGIN = 1;
		public static final int RQ_USER_REGIEST_1 = 2;
		public static final int RQ_USER_REGIEST_2 = 3;
		public static final int RQ_USER_REGIEST_3 = 4;
		public static final int RQ_USER_FORGOT_1 = 5;
		public static final int RQ_USER_FORGOT_2 = 6;
		public static final int RQ_USER_FORGOT_3 = 7;
	}

	public class VideoType {

		/**
		 * Three category kinds numbered 1 to 3; the value constants below are 1-based within each
		 * kind.
		 */
		public static final int TYPE_GRIDE = 1;
		public static final int TYPE_SUBJECT = 2;
		public static final int TYPE_PRESS = 3;
		
		public static final int PRESS_VALUE_1 = 1;
		public static final int PRESS_VALUE_2 = 2;
		public static final int PRESS_VALUE_3 = 3;
		public static final int PRESS_VALUE_4 = 4;
		public static final int SUBJECT_VALUE_1 = 1;
		public static final int SUBJECT_VALUE_2 = 2;
		public static final int SUBJECT_VALUE_3 = 3;
		
		public static final int GRIDE_VALUE_1 = 1;
		public static final int GRIDE_VALUE_2 = 2;
		public static final int GRIDE_VALUE_3 = 3;
		public static final int GRIDE_VALUE_4 = 4;
		
		/**
		 * Each kind uses -1 as its ALL value, outside the 1-based ranges above.
		 */
		public static final int SUBJECT_VALUE_ALL = -1;
		public static final int GRIDE_VALUE_ALL = -1;
		public static final int PRESS_VALUE_ALL = -1;
	}

	public class VideoPlay {
		public final static int REQUEST_LAND_PLAY = 1;
		public final static String KEY_LAST_POS = "last_pos";
		public final static String KEY_IS_PLAY = "is_play";
	}
}
