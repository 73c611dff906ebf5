/*
 * Keeps download tasks in a single SQLite table, one row per task keyed by task_id, and rebuilds
 * DownloadTask objects from those rows. getInstance hands out one shared helper, whose constructor
 * creates the table because onCreate and onUpgrade do nothing. Every public method is synchronized
 * on the instance: it opens the database, does one insert, query, update, delete or count, then
 * closes it. Queries filter on state and task id, or on package name. Updates and deletes match
 * rows by task_id, so the id given at insert is what later calls use to find the row.
 */
package com.raltetec.exerciseshelper.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class DownloadDB extends SQLiteOpenHelper {
	private static final String DATEBASE = "db_download";// 数据库名字
	/**
	 * onUpgrade is empty, so raising this number leaves the table's columns and rows as they are.
	 */
	private static final int VERSION = 1;// 数据库版本号
	private static final String DOWNLOAD_TASK_TABLE = "download_task_table";// 表名字

	// 数据库表字段名字
	public static String ID = "_id";
	public static String TASK_ID = "task_id";
	public static String TASK_STATE = "task_state";
	public static String TASK_VISIBLE = "task_visible";
	public static String FILE_NAME = "file_name";
	public static String FILE_DOWN_URL = "file_down_url";
	public static String FILE_LENGTH = "file_length";
	public static String FILE_DOWNLOADED_LENGTH = "file_downloaded_length";
	public static String FILE_SAVE_PATH = "file_save_path";
	public static String FILE_TMP_SAVE_PATH = "file_tmp_save_path";
	public static String FILE_PACKAGE_NAME = "file_package_name";
	public static String BIND_RAW_DATA = "bind_raw_data";
	public static String TASK_CREATE_TIME = "task_create_time";

	// 创建表的语句
	private final String CREATE_TABLE = String.format("create table if not exists %s (%s integer primary key autoincrement,"
			+ "%s text not null,%s integer not null,%s integer not null,%s text not null,%s text not null,"
			+ "%s integer not null,%s integer not null,%s text not null,%s text not null,%s text,%s text,%s double not null)",
			DOWNLOAD_TASK_TABLE, ID, TASK_ID, TASK_STATE, TASK_VISIBLE, FILE_NAME, FILE_DOWN_URL, FILE_LENGTH, FILE_DOWNLOADED_LENGTH,
			FILE_SAVE_PATH, FILE_TMP_SAVE_PATH, FILE_PACKAGE_NAME, BIND_RAW_DATA, TASK_CREATE_TIME);

	/**
	 * 单例
	 */
	private static DownloadDB mInstance;

	/**
	 * Runs the create statement on every construction because onCreate is empty. "if not exists"
	 * makes repeat runs harmless.
	 */
	public DownloadDB(Context context) {
		super(context, DATEBASE, null, VERSION);
		// 链接数据库时创建表
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Passes its arguments straight to SQLiteOpenHelper without running CREATE_TABLE, so the named
	 * database must already hold the table before any query runs.
	 */
	public DownloadDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Builds the shared instance lazily on the first call and returns that same object afterwards.
	 * The context passed on later calls is not used.
	 */
	public static synchronized DownloadDB getInstance(Context context) {
		if (mInstance == null)
			mInstance = new DownloadDB(context);
		return mInstance;
	}

	/**
	 * Left empty because the table is created in the first constructor instead.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	// 插入数据
	synchronized public void insertTask(DownloadTask task) {
		Log.d("info", task.getDownloadState() + ";;");
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TASK_ID, task.getId());
		values.put(TASK_STATE, task.getDownloadState());
		values.put(TASK_VISIBLE, task.getDisplayVisible());

		DownloadTask.Download download = task.getBindDownload();
		// file_name, file_down_url, file_save_path and file_tmp_save_path are not null columns, so
		// these Download fields must be set before inserting. The package name and raw data may be
		// null.
		values.put(FILE_NAME, download.fileName);
		values.put(FILE_DOWN_URL, download.downUrl);
		values.put(FILE_LENGTH, download.fileLength);
		values.put(FILE_DOWNLOADED_LENGTH, download.fileDownloadedLengh);
		values.put(FILE_SAVE_PATH, download.savePath);
		values.put(FILE_TMP_SAVE_PATH, download.tmpSavePath);
		values.put(FILE_PACKAGE_NAME, download.packageName);
		values.put(BIND_RAW_DATA, download.bindRawData);
		// The creation time is the insert moment in milliseconds. It is stored in the double
		// column, read back with getLong, and used for sorting by the ordered query.
		values.put(TASK_CREATE_TIME, System.currentTimeMillis());

		db.insert(DOWNLOAD_TASK_TABLE, null, values);
		db.close();
	}

	/**
	 * @param taskState
	 *            指定state状态
	 * 
	 * @return 查询指定状态的任务列表
	 */
	synchronized public ArrayList<DownloadTask> querySpecifiedStateTask(int taskState) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The state is passed as a string argument, e.g. 2 becomes "2", and is compared with the
		// integer column. When no row matches, the result is an empty list, not null.
		Cursor cursor = db.query(DOWNLOAD_TASK_TABLE, null, TASK_STATE + "=?", new String[] { taskState + "" }, null, null, null);
		ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
		while (cursor != null && cursor.moveToNext()) {
			// Each matching row becomes a new DownloadTask with a fresh Download, filled column by
			// column. Lengths are read as int and the creation time as long.
			DownloadTask task = new DownloadTask();
			task.id = cursor.getString(cursor.getColumnIndex(TASK_ID));
			task.state = cursor.getInt(cursor.getColumnIndex(TASK_STATE));
			task.displayVisible = cursor.getInt(cursor.getColumnIndex(TASK_VISIBLE));

			task.download = new DownloadTask.Download();
			task.download.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
			task.download.downUrl = cursor.getString(cursor.getColumnIndex(FILE_DOWN_URL));
			task.download.fileLength = cursor.getInt(cursor.getColumnIndex(FILE_LENGTH));
			task.download.fileDownloadedLengh = cursor.getInt(cursor.getColumnIndex(FILE_DOWNLOADED_LENGTH));
			task.download.savePath = cursor.getString(cursor.getColumnIndex(FILE_SAVE_PATH));
			task.download.tmpSavePath = cursor.getString(cursor.getColumnIndex(FILE_TMP_SAVE_PATH));
			task.download.bindRawData = cursor.getString(cursor.getColumnIndex(BIND_RAW_DATA));
			task.download.time = cursor.getLong(cursor.getColumnIndex(TASK_CREATE_TIME));
			task.download.packageName = cursor.getString(cursor.getColumnIndex(FILE_PACKAGE_NAME));

			list.add(task);
		}
		cursor.close();
		db.close();

		return list;
	}

	/**
	 * @param taskState
	 *            指定state状态
	 * @param timeOrder
	 *            按创建时间的排序规则
	 * @return 查询指定状态的任务列表
	 */
	synchronized public ArrayList<DownloadTask> querySpecifiedStateTask(int taskState, String timeOrder) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Grouping by package name returns one row per package among tasks in this state; SQLite
		// decides which row stands for each group. timeOrder is appended verbatim after the
		// creation-time column, so it is expected to be "asc" or "desc".
		Cursor cursor = db.query(DOWNLOAD_TASK_TABLE, null, TASK_STATE + "=?", new String[] { taskState + "" }, FILE_PACKAGE_NAME, null,
				TASK_CREATE_TIME + " " + timeOrder);
		ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
		while (cursor != null && cursor.moveToNext()) {
			DownloadTask task = new DownloadTask();
			task.id = cursor.getString(cursor.getColumnIndex(TASK_ID));
			task.state = cursor.getInt(cursor.getColumnIndex(TASK_STATE));
			task.displayVisible = cursor.getInt(cursor.getColumnIndex(TASK_VISIBLE));

			task.download = new DownloadTask.Download();
			task.download.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
			task.download.downUrl = cursor.getString(cursor.getColumnIndex(FILE_DOWN_URL));
			task.download.fileLength = cursor.getInt(cursor.getColumnIndex(FILE_LENGTH));
			task.download.fileDownloadedLengh = cursor.getInt(cursor.getColumnIndex(FILE_DOWNLOADED_LENGTH));
			task.download.savePath = cursor.getString(cursor.getColumnIndex(FILE_SAVE_PATH));
			task.download.tmpSavePath = cursor.getString(cursor.getColumnIndex(FILE_TMP_SAVE_PATH));
			task.download.bindRawData = cursor.getString(cursor.getColumnIndex(BIND_RAW_DATA));
			task.download.time = cursor.getLong(cursor.getColumnIndex(TASK_CREATE_TIME));
			task.download.packageName = cursor.getString(cursor.getColumnIndex(FILE_PACKAGE_NAME));

			list.add(task);
		}
		cursor.close();
		db.close();

		return list;
	}

	/**
	 * @param taskState
	 *            指定state状态
	 * @param id
	 *            指定id
	 * @return 返回指定id的任务
	 */
	synchronized public DownloadTask queryTask(int taskState, String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Both the state and the task id must match. The method returns null when no row matches,
		// and only the first row when several do.
		Cursor cursor = db.query(DOWNLOAD_TASK_TABLE, null, TASK_STATE + "=? and " + TASK_ID + "=?", new String[] { taskState + "", id },
				null, null, null);
		DownloadTask task = null;
		if (cursor != null && cursor.moveToFirst()) {
			task = new DownloadTask();
			task.id = cursor.getString(cursor.getColumnIndex(TASK_ID));
			task.state = cursor.getInt(cursor.getColumnIndex(TASK_STATE));
			task.displayVisible = cursor.getInt(cursor.getColumnIndex(TASK_VISIBLE));

			task.download = new DownloadTask.Download();
			task.download.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
			task.download.downUrl = cursor.getString(cursor.getColumnIndex(FILE_DOWN_URL));
			task.download.fileLength = cursor.getInt(cursor.getColumnIndex(FILE_LENGTH));
			task.download.fileDownloadedLengh = cursor.getInt(cursor.getColumnIndex(FILE_DOWNLOADED_LENGTH));
			task.download.savePath = cursor.getString(cursor.getColumnIndex(FILE_SAVE_PATH));
			task.download.tmpSavePath = cursor.getString(cursor.getColumnIndex(FILE_TMP_SAVE_PATH));
			task.download.bindRawData = cursor.getString(cursor.getColumnIndex(BIND_RAW_DATA));
			task.download.time = cursor.getLong(cursor.getColumnIndex(TASK_CREATE_TIME));
			task.download.packageName = cursor.getString(cursor.getColumnIndex(FILE_PACKAGE_NAME));
		}
		cursor.close();
		db.close();
		return task;
	}

	/**
	 * 根据包名查找任务
	 * 
	 * @param packageName
	 * @return 任务
	 */
	synchronized public DownloadTask queryTask(String packageName) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches on package name alone, whatever the state, and returns the first matching row or
		// null.
		Cursor cursor = db.query(DOWNLOAD_TASK_TABLE, null, FILE_PACKAGE_NAME + "=?", new String[] { packageName }, null, null, null);
		DownloadTask task = null;
		if (cursor != null && cursor.moveToFirst()) {
			task = new DownloadTask();
			task.id = cursor.getString(cursor.getColumnIndex(TASK_ID));
			task.state = cursor.getInt(cursor.getColumnIndex(TASK_STATE));
			task.displayVisible = cursor.getInt(cursor.getColumnIndex(TASK_VISIBLE));

			task.download = new DownloadTask.Download();
			task.download.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
			task.download.downUrl = cursor.getString(cursor.getColumnIndex(FILE_DOWN_URL));
			task.download.fileLength = cursor.getInt(cursor.getColumnIndex(FILE_LENGTH));
			task.download.fileDownloadedLengh = cursor.getInt(cursor.getColumnIndex(FILE_DOWNLOADED_LENGTH));
			task.download.savePath = cursor.getString(cursor.getColumnIndex(FILE_SAVE_PATH));
			task.download.tmpSavePath = cursor.getString(cursor.getColumnIndex(FILE_TMP_SAVE_PATH));
			task.download.bindRawData = cursor.getString(cursor.getColumnIndex(BIND_RAW_DATA));
			task.download.time = cursor.getLong(cursor.getColumnIndex(TASK_CREATE_TIME));
			task.download.packageName = cursor.getString(cursor.getColumnIndex(FILE_PACKAGE_NAME));
		}
		cursor.close();
		db.close();
		return task;
	}

	/**
	 * 更新任务的下载状态
	 * 
	 * @param task
	 */
	synchronized public void updateDownloadState(DownloadTask task) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TASK_STATE, task.getDownloadState());
		// Only the state column is written. A task id that was never inserted matches no row and
		// changes nothing.
		db.update(DOWNLOAD_TASK_TABLE, values, TASK_ID + "=?", new String[] { task.getId() });
		db.close();
	}

	/**
	 * 更新任务的下载进度
	 * 
	 * @param task
	 */
	synchronized public void updateDownloadProgress(DownloadTask task) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		DownloadTask.Download download = task.getBindDownload();
		// Writes only the downloaded length and leaves every other column as it was.
		// updateDownloadFileLength does the same for the total length.
		values.put(FILE_DOWNLOADED_LENGTH, download.fileDownloadedLengh);
		db.update(DOWNLOAD_TASK_TABLE, values, TASK_ID + "=?", new String[] { task.getId() });
		db.close();
	}

	/**
	 * 更新任务的文件长度
	 * 
	 * @param task
	 */
	synchronized public void updateDownloadFileLength(DownloadTask task) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		DownloadTask.Download download = task.getBindDownload();
		values.put(FILE_LENGTH, download.fileLength);
		db.update(DOWNLOAD_TASK_TABLE, values, TASK_ID + "=?", new String[] { task.getId() });
		db.close();
	}

	/**
	 * 根据任务id更新任务信息（不含包名）
	 * 
	 * @param task
	 */
	synchronized public void updateDownload(DownloadTask task) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Rewrites every column except the package name and creation time, which keep their
		// insert-time values.
		values.put(TASK_ID, task.getId());
		values.put(TASK_STATE, task.getDownloadState());
		values.put(TASK_VISIBLE, task.getDisplayVisible());

		DownloadTask.Download download = task.getBindDownload();
		values.put(FILE_NAME, download.fileName);
		values.put(FILE_DOWN_URL, download.downUrl);
		values.put(FILE_LENGTH, download.fileLength);
		values.put(FILE_DOWNLOADED_LENGTH, download.fileDownloadedLengh);
		values.put(FILE_SAVE_PATH, download.savePath);
		values.put(FILE_TMP_SAVE_PATH, download.tmpSavePath);
		values.put(BIND_RAW_DATA, download.bindRawData);
		db.update(DOWNLOAD_TASK_TABLE, values, TASK_ID + "=?", new String[] { task.getId() });
		db.close();
	}

	/**
	 * 删除数据库中指定任务的数据
	 * 
	 * @param task
	 */
	synchronized public void deleteTask(DownloadTask task) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DOWNLOAD_TASK_TABLE, TASK_ID + "=?", new String[] { task.getId() });
		db.close();
	}

	/**
	 * Same delete as the DownloadTask overload, for callers that hold only the task id.
	 */
	synchronized public void deleteTask(String taskId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DOWNLOAD_TASK_TABLE, TASK_ID + "=?", new String[] { taskId });
		db.close();
	}

	// 删除所有数据
	synchronized public void deleteAllTask() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete(DOWNLOAD_TASK_TABLE, null, null);
		db.close();
	}

	// 获得表里的记录数
	synchronized public long getRowCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		// count(*) covers every row, whatever its state or visibility.
		SQLiteStatement statement = db.compileStatement(String.format("Select count(*) from %s;", DOWNLOAD_TASK_TABLE));
		long count = statement.simpleQueryForLong();
		statement.close();
		db.close();
		return count;
	}

	/**
	 * Empty, so a version change keeps the existing table and its rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
