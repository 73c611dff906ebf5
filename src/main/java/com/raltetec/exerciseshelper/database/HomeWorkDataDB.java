/*
 * Persists AskLuck messages in a single SQLite table, kept apart by a user string, and reads them
 * back as AskLuck lists. Every data method follows one pattern: take the shared static lock, fetch
 * the helper's database, run one statement or query, then close the database and null the static
 * handle. Exceptions are caught and turned into a default result: false, -1, 0, Long.MAX_VALUE or
 * an empty list. insertItem adds a locally created message as unread and returns its _id, and
 * updateByDBId later rewrites that row by _id; insertForQuery merges fetched items by work_id.
 * loadListAfter and loadLists return rows oldest first, while queryNewMessage, getCount and
 * getNewItemID summarize one user's rows.
 */
package com.raltetec.exerciseshelper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltetec.exerciseshelper.bean.AskLuck;

import java.util.ArrayList;

/**
 * Stores messages per user in one table. _id is the local row key and work_id is the item's own
 * id. State 0 means unread and 1 means read. Read and write handles are static, so every instance
 * shares them under one static lock.
 */
public class HomeWorkDataDB extends SQLiteOpenHelper {

    private final String KEY_ID = "work_id";
    private final String KEY_TIME = "time";
    private final String KEY_CONTENT = "content";
    private final String KEY_TYPE = "type";
    private final String KEY_USER = "user";
    private final String KEY_STATE = "state";
    private final String KEY_CONTENT_TYPE = "content_type";
    private final String KEY_LOCAL_FILE = "local_image_file";

    /**
     * The schema version passed to the helper is fixed at 1 and onUpgrade is empty, so an existing
     * database file keeps the columns it was first created with.
     */
    private static final String DB_NAME = "raltetec_db_jjzs_homework_sql";
    private static final String TABLE_NAME = "homework_table";


    /**
     * Both handles are the helper's one database object, which each method closes when done, so
     * reads and writes share one lock.
     */
    private static Object mWriteLock = new Object();
    private static Object mReadLock = mWriteLock;
    private static SQLiteDatabase mWrite = null;
    private static SQLiteDatabase mRead = null;
    public static HomeWorkDataDB mInstance;
    public static final int CONTENT_TEXT = 1;
    public static final int CONTENT_IMAGE = 2;


    public static final int TYPE_ASK = 1;
    public static final int TYPE_ANSWER = 0;

    /**
     * Creates the helper on the first call and returns that same object afterwards; the context
     * passed on later calls is not used.
     */
    public static HomeWorkDataDB getInstance(Context mContext) {

        if (null == mInstance) {
            mInstance = new HomeWorkDataDB(mContext);
        }
        return mInstance;
    }

    public HomeWorkDataDB(Context context) {
        super(context, DB_NAME, null, 1);

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns declared "long" get SQLite NUMERIC affinity, so whole numbers are still
        // stored as integers. SQLite does not enforce the varchar lengths, so longer content is
        // kept in full.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id integer primary key autoincrement," + KEY_ID + " long," + KEY_USER + " varchar(50),"
                + KEY_CONTENT + " varchar(256)," + KEY_TYPE + " int," + KEY_TIME + " long,"
                + KEY_STATE + " int," + KEY_LOCAL_FILE + " varchar(256),"
                + KEY_CONTENT_TYPE + " int);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true when the user has at least one row whose time is strictly greater than the
     * argument. For example, with rows at 100 and 200, time 150 gives true and time 200 gives
     * false.
     */
    public boolean queryNewMessage(Context mContext, String user, long time) {

        boolean result = false;
        synchronized (mReadLock) {
            Cursor cur = null;
            try {
                mRead = getReadableDatabase();
                String selection = KEY_USER + "=? and " + KEY_TIME + ">?";
                String[] selectionArgs = new String[]{user, String.valueOf(time)};

                cur = mRead.query(TABLE_NAME, null, selection, selectionArgs,
                        null, null, null);
                if (cur.getCount() > 0) {
                    result = true;
                }
                cur.close();
                cur = null;
                // The database is closed after every query, so the next call reopens it through
                // the helper.
                mRead.close();
                mRead = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Matches the row by its local _id, taken from mAsk.mDBid, and rewrites only state, content,
     * work_id and time. If no row has that _id, nothing changes and no error is raised.
     */
    public void updateByDBId(Context mContext, AskLuck mAsk) {
        synchronized (mWriteLock) {

            try {
                mWrite = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(KEY_STATE, mAsk.getState());
                cv.put(KEY_CONTENT, mAsk.getContent());
                cv.put(KEY_ID, mAsk.getId());
                cv.put(KEY_TIME, mAsk.getCreate_time());
                mWrite.update(TABLE_NAME, cv, "_id=?", new String[]{String.valueOf(mAsk.mDBid)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on both the success and the failure path, so the shared handle is closed
                // even when the update throws.
                closeWrite();
            }
        }
    }

    /**
     * Stores a new message as unread under the given user. work_id is not written here, so it
     * stays null until updateByDBId sets it. Returns the new _id, or -1 if the insert fails or
     * throws.
     */
    public int insertItem(Context mContext, String user, AskLuck asks) {
        synchronized (mWriteLock) {

            try {
                mWrite = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put(KEY_CONTENT_TYPE, asks.getContent_type());
                cv.put(KEY_STATE, 0);   //此时这个消息一定是未读
                cv.put(KEY_TIME, asks.getCreate_time());
                cv.put(KEY_TYPE, asks.getType());
                cv.put(KEY_USER, user);
                cv.put(KEY_CONTENT, asks.getContent());
                cv.put(KEY_LOCAL_FILE, asks.getLocalImageFile());

                long insert = mWrite.insert(TABLE_NAME, null, cv);
                // The finally block closes the database before this value reaches the caller. The
                // long row id is narrowed to int, so it matches the stored _id only while ids stay
                // within int range.
                return (int) insert;
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                closeWrite();
            }
            return -1;
        }
    }

    //得到最近发送的ask记录的id
    public long getNewItemID(Context mContext, String user) {
        synchronized (mReadLock) {
            Cursor cur = null;
            // Returned as-is when the query throws.
            long workId = Long.MAX_VALUE;
            try {
                mRead = getReadableDatabase();

                String selection = KEY_USER + "=?";
                String[] selectionArgs = new String[]{user};
                String[] columns = new String[]{KEY_ID};
                // The orderBy text is placed after ORDER BY, so the appended "limit 0,1" keeps
                // only the row with the latest time.
                String orderby = KEY_TIME + " DESC limit 0,1";
                cur = mRead.query(TABLE_NAME, columns, selection, selectionArgs,
                        null, null, orderby);

                // Set first to the row count, so a user with no rows gets 0. When a row exists,
                // the next step replaces the count with that row's work_id.
                workId = cur.getCount();
                if (cur.moveToFirst()) {
                    // work_id is read as an int and widened back to long, so values outside int
                    // range are narrowed.
                    workId = cur.getInt(0);

                }
                cur.close();
                mRead.close();
                mRead = null;

            } catch (Exception e) {
            }
            return workId;
        }
    }

    /**
     * Upserts each item keyed by work_id and marks it read. Existing rows are rewritten in full,
     * including user. Returns the number of items written.
     */
    public int insertForQuery(Context mContext, String user, ArrayList<AskLuck> mAsks) {

        int updateCount = 0;
        synchronized (mWriteLock) {

            try {
                mWrite = getWritableDatabase();

                // A null list throws here and is caught, giving 0. An empty list writes nothing
                // and also returns 0.
                for (AskLuck item : mAsks) {

                    Cursor cur = null;
                    String[] columns = new String[]{KEY_ID, KEY_CONTENT, KEY_CONTENT_TYPE, KEY_TIME,
                            KEY_TYPE, KEY_STATE};
                    String selection = KEY_ID + "=?";
                    String[] selectionArgs = new String[]{String.valueOf(item.getId())};
                    // The lookup runs on the writable handle under the same lock, so no other
                    // method of this class can write between this check and the update or insert
                    // below.
                    cur = mWrite.query(TABLE_NAME, columns, selection,
                            selectionArgs, null, null, null);

                    // Only the presence of a matching work_id is checked; the selected columns are
                    // not read.
                    if (cur.getCount() > 0) {
                        ContentValues cv = new ContentValues();

                        cv.put(KEY_CONTENT, item.getContent());
                        cv.put(KEY_CONTENT_TYPE, item.getContent_type());
                        cv.put(KEY_STATE, 1); //此时这个消息一定是已读
                        cv.put(KEY_TIME, item.getCreate_time());
                        cv.put(KEY_TYPE, item.getType());
                        cv.put(KEY_USER, user);
                        cv.put(KEY_ID, item.getId());
                        cv.put(KEY_LOCAL_FILE, item.getLocalImageFile());
                        // Reuses the work_id selection, so every row sharing that work_id is
                        // rewritten, user included.
                        mWrite.update(TABLE_NAME, cv, selection,
                                selectionArgs);
                        cv.clear();

                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put(KEY_CONTENT, item.getContent());
                        cv.put(KEY_CONTENT_TYPE, item.getContent_type());
                        cv.put(KEY_STATE, 1); //此时这个消息一定是已读
                        cv.put(KEY_TIME, item.getCreate_time());
                        cv.put(KEY_TYPE, item.getType());
                        cv.put(KEY_USER, user);
                        cv.put(KEY_LOCAL_FILE, item.getLocalImageFile());
                        cv.put(KEY_ID, item.getId());
                        // A new row gets a fresh _id and is stored as read, unlike insertItem,
                        // which stores rows as unread.
                        mWrite.insert(TABLE_NAME, null, cv);

                    }
                    cur.close();
                    // Counts each item, whether it was updated or inserted. If the third of three
                    // items throws, the method returns 2.
                    updateCount++;

                }
                // Closes the database on the normal path; closeWrite in finally then finds mWrite
                // null and does nothing.
                mWrite.close();
                mWrite = null;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeWrite();
            }

        }
        return updateCount;
    }

    public void clear() {
    }

    /**
     * Number of rows stored for the user; 0 when none match or the query throws.
     */
    public int getCount(String user) {
        int size = 0;
        synchronized (mReadLock) {

            try {
                mRead = getReadableDatabase();

                String selection = KEY_USER + "=?";
                String[] selectionArgs = new String[]{user};
                Cursor cur = mRead.query(TABLE_NAME, null, selection,
                        selectionArgs, null, null, null);
                size = cur.getCount();
                cur.close();
                mRead.close();
                mRead = null;
            } catch (Exception e) {
            }
        }
        return size;
    }

    /**
     * Returns the user's rows whose time is strictly greater than the argument, oldest first.
     */
    public ArrayList<AskLuck> loadListAfter(String user, long time) {

        ArrayList<AskLuck> mAsks = new ArrayList<AskLuck>();
        synchronized (mReadLock) {

            try {
                mRead = getReadableDatabase();
                Cursor cur = null;
                // This user's rows newer than time.
                String selection = KEY_USER + "=? and " + KEY_TIME + ">?";
                String[] selectionArgs = new String[]{user, String.valueOf(time)};
                String[] columns = new String[]{KEY_ID, KEY_CONTENT, KEY_CONTENT_TYPE, KEY_TIME,
                        KEY_TYPE, KEY_STATE, KEY_LOCAL_FILE};

                String orderby = KEY_TIME + " DESC";
                cur = mRead.query(TABLE_NAME, columns, selection,
                        selectionArgs, null, null, orderby);
                int idIndex = cur.getColumnIndex(KEY_ID);
                int contentIndex = cur.getColumnIndex(KEY_CONTENT);
                int contentTypeIndex = cur.getColumnIndex(KEY_CONTENT_TYPE);
                int timeIndex = cur.getColumnIndex(KEY_TIME);
                int typeIndex = cur.getColumnIndex(KEY_TYPE);
                int stateIndex = cur.getColumnIndex(KEY_STATE);
                int localFileIndex = cur.getColumnIndex(KEY_LOCAL_FILE);
                // SQL gives the rows newest first, and each row is inserted before the first list
                // entry with a larger time, which reverses the order. For example, cursor times
                // 300, 200, 100 build [300], then [200, 300], then [100, 200, 300]. Equal times go
                // after the entries already in the list.
                while ((cur.moveToNext())) {
                    AskLuck tmpAsk = new AskLuck();
                    tmpAsk.setContent(cur.getString(contentIndex));
                    tmpAsk.setContent_type(cur.getInt(contentTypeIndex));
                    tmpAsk.setCreate_time(cur.getLong(timeIndex));
                    // The id comes from work_id. The local _id is not selected, so mDBid is not
                    // filled in for loaded items.
                    tmpAsk.setId(cur.getInt(idIndex));
                    tmpAsk.setType(cur.getInt(typeIndex));
                    tmpAsk.setState(cur.getInt(stateIndex));
                    tmpAsk.setLocalImageFile(cur.getString(localFileIndex));
                    int tmpSize = mAsks.size();
                    if (tmpSize == 0) {
                        mAsks.add(tmpAsk);
                    } else {
                        boolean isAdd = true;
                        long tmpTime = tmpAsk.getCreate_time();
                        for (int i = 0; i < tmpSize; i++) {
                            AskLuck tmpItem = mAsks.get(i);
                            if (tmpTime < tmpItem.getCreate_time()) {
                                mAsks.add(i, tmpAsk);
                                isAdd = false;
                                break;
                            }
                        }
                        if (isAdd) {
                            mAsks.add(tmpAsk);
                        }

                    }

                }
                cur.close();

                mRead.close();
                mRead = null;

            } catch (Exception e) {
            }
        }
        return mAsks;
    }

    /**
     * Returns one page of the user's rows, chosen newest first and then returned oldest first. For
     * example, with times 500, 400, 300, 200, 100, offset 1 and size 2, SQL picks 400 and 300, and
     * the result is [300, 400].
     */
    public ArrayList<AskLuck> loadLists(String user, int offset, int size) {

        ArrayList<AskLuck> mAsks = new ArrayList<AskLuck>();
        synchronized (mReadLock) {

            try {
                mRead = getReadableDatabase();
                Cursor cur = null;
                String selection = KEY_USER + "=?";
                String[] selectionArgs = new String[]{user};
                String[] columns = new String[]{KEY_ID, KEY_CONTENT, KEY_CONTENT_TYPE, KEY_TIME,
                        KEY_TYPE, KEY_STATE, KEY_LOCAL_FILE};

                // offset and size are ints joined into the SQL text. A negative size makes SQLite
                // return every row after the offset.
                String orderby = KEY_TIME + " DESC limit " + offset + "," + size;
                cur = mRead.query(TABLE_NAME, columns, selection,
                        selectionArgs, null, null, orderby);
                int idIndex = cur.getColumnIndex(KEY_ID);
                int contentIndex = cur.getColumnIndex(KEY_CONTENT);
                int contentTypeIndex = cur.getColumnIndex(KEY_CONTENT_TYPE);
                int timeIndex = cur.getColumnIndex(KEY_TIME);
                int typeIndex = cur.getColumnIndex(KEY_TYPE);
                int stateIndex = cur.getColumnIndex(KEY_STATE);
                int localFileIndex = cur.getColumnIndex(KEY_LOCAL_FILE);
                while ((cur.moveToNext())) {
                    AskLuck tmpAsk = new AskLuck();
                    tmpAsk.setContent(cur.getString(contentIndex));
                    tmpAsk.setContent_type(cur.getInt(contentTypeIndex));
                    tmpAsk.setCreate_time(cur.getLong(timeIndex));
                    tmpAsk.setId(cur.getInt(idIndex));
                    tmpAsk.setType(cur.getInt(typeIndex));
                    tmpAsk.setState(cur.getInt(stateIndex));
                    tmpAsk.setLocalImageFile(cur.getString(localFileIndex));
                    // Same insertion ordering as loadListAfter, so rows inside the page run from
                    // oldest to newest.
                    int tmpSize = mAsks.size();
                    if (tmpSize == 0) {
                        mAsks.add(tmpAsk);
                    } else {
                        boolean isAdd = true;
                        long tmpTime = tmpAsk.getCreate_time();
                        for (int i = 0; i < tmpSize; i++) {
                            AskLuck tmpItem = mAsks.get(i);
                            if (tmpTime < tmpItem.getCreate_time()) {
                                mAsks.add(i, tmpAsk);
                                isAdd = false;
                                break;
                            }
                        }
                        if (isAdd) {
                            mAsks.add(tmpAsk);
                        }

                    }

                }
                cur.close();

                mRead.close();
                mRead = null;

            } catch (Exception e) {
            }
        }
        return mAsks;
    }


    /**
     * Reopens only when the shared handle is null or closed. Any later data method closes the
     * database again when it finishes.
     */
    public void openWrite() {
        synchronized (mWriteLock) {
            if (null == mWrite || (!mWrite.isOpen())) {
                mWrite = getWritableDatabase();
            }
        }
    }

    /**
     * Closes the handle only if it is open, so calling it again does nothing.
     */
    public void closeWrite() {
        synchronized (mWriteLock) {

            if (null != mWrite && (mWrite.isOpen())) {
                mWrite.close();
                mWrite = null;
            }
        }
    }

    /**
     * Because the read lock is the same object as the write lock, this waits while any write
     * method holds it.
     */
    public void openRead() {
        synchronized (mReadLock) {
            if (null == mRead || (!mRead.isOpen())) {
                mRead = getReadableDatabase();
            }
        }
    }

    public void closeRead() {
        synchronized (mReadLock) {

            if (null != mRead && (mRead.isOpen())) {
                mRead.close();
                mRead = null;
            }
        }
    }

    /**
     * Removes every row for every user. With AUTOINCREMENT, SQLite keeps the highest _id it has
     * used, so new rows continue numbering after the deleted ones instead of starting again.
     */
    public void deleteAll() {
        synchronized (mWriteLock) {
            try {
                mWrite = getWritableDatabase();
                mWrite.delete(TABLE_NAME, null, null);
                mWrite.close();
                mWrite = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
