/*
 * Opens the ORMLite-managed SQLite database that stores VideoDownload records, and hands out one
 * shared helper for it. init gets the helper from OpenHelperManager and opens the database at
 * once, so onCreate runs right then. getInstance falls back to init with GlobalVars.context.
 * unInit releases the helper and clears the reference, so the next getInstance starts over.
 * onCreate builds the VideoDownload table, onUpgrade drops it and builds it again, and getDao
 * keeps one cached DAO for that class.
 */
package com.raltetec.exerciseshelper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.VideoDownload;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "aijiajia.db";
    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 58;
    // the DAO object we use to access the table
    private Dao<VideoDownload, Long> recordDao = null;

    // we do this so there is only one helper
    private static volatile DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call, or the first one after unInit, gets a helper from the manager; later
     * calls leave the current instance in place.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            instance.getReadableDatabase();//强制创建数据库
        }
    }

    public static OrmLiteSqliteOpenHelper getInstance() {
        if (instance == null) {
            init(GlobalVars.context);
        }
        return instance;
    }

    public static void unInit() {
        OpenHelperManager.releaseHelper();
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

        try {
            TableUtils.createTable(connectionSource, VideoDownload.class);
        } catch (SQLException e) {
            Log.e("database", "Could not create new table", e);
        }
    }

    /**
     * Each version increase loses every stored VideoDownload row: the table is dropped, with a
     * missing table ignored, and then created again empty through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            TableUtils.dropTable(connectionSource, VideoDownload.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e("database", "Could not upgrade the table for Thing", e);
        }
    }

    /**
     * Only VideoDownload is served. Its DAO is built by the superclass once and reused on later
     * calls, while any other class gets null instead of a DAO.
     */
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        Dao<?, ?> dao = null;
        if (clazz.equals(VideoDownload.class)) {
            if (null == recordDao) {
                recordDao = (Dao) super.getDao(clazz);
            }
            dao = recordDao;
        }

        return (D) dao;
    }

}
