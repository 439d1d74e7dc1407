/*
 * Manages the app's single SQLite database through ORMLite, using one lazily created, process-wide
 * DBHelper opened under the name ireader.db. When the database is first created, onCreate builds
 * the entity tables and then reloads book groups, group-to-book links and read records from JSON
 * backup files if they exist. When the stored version is older, onUpgrade runs a chain of
 * oldVersion gates that add columns, create or drop tables and backfill one column. Callers use
 * the shared instance for DAOs and table operations, while recoveryDatabase works only on files
 * and never touches the helper instance. Each step catches its own exceptions, so creation and
 * migration carry on past a failed step.
 */
package com.pelverix.db;

import commonutil.FileUtil2;
import commonutil.DateUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import analytics.StatRecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.core.Logger;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.BookFeed;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.BuyRecordItem;
import com.pelverix.model.FontTheme;
import com.pelverix.model.OtherConfig;
import com.pelverix.model.BookNote;
import com.pelverix.model.ProgressSyncDate;
import com.pelverix.model.RechargeRecord;
import com.pelverix.model.ReadProgress;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.Book;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.BookBuyRecord;
import com.pelverix.util.PathUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import org.zeroturnaround.zip.commons.FileUtils;

/**
 * 类描述:   DB帮助类
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * SQLiteOpenHelper calls onUpgrade only when the stored version is lower than this value. A
     * new "if (oldVersion < N)" block therefore runs only if this is raised to at least N. It
     * currently equals the highest gate, 55401.
     */
    private static final int DATA_BASE_VERSION = 55401;

    /**
     * The helper opens this bare name, and recoveryDatabase resolves the same name through
     * context.getDatabasePath, so both refer to one file.
     */
    public static final String DATA_BASE_NAME = "ireader.db";

    public static final Object DB_LOCK = new Object();

    public DBHelper(Context context) {
        super(context, getDbPath(context), null, DATA_BASE_VERSION);
    }

    /**
     * Volatile is required for the double-checked locking in init, so a thread that sees a
     * non-null value also sees a fully constructed helper.
     */
    private static volatile DBHelper mDBHelper = null;

    /**
     * Uses the application-wide context from SupperApplication, so callers without a Context of
     * their own can still reach the shared helper.
     */
    public static DBHelper getDBHelperInstance() {
        return getDBHelperInstance(SupperApplication.getInstance());
    }

    /**
     * The null check outside the lock keeps later calls lock-free. Once the instance exists, the
     * context argument is ignored, so a later call with a different context still gets the helper
     * built from the first one.
     */
    public static DBHelper getDBHelperInstance(Context context) {
        if (mDBHelper == null) {
            init(context);
        }
        return mDBHelper;
    }

    /**
     * The helper is checked once before and once inside the class lock, so two threads racing on
     * first use build only one helper.
     */
    private static void init(Context context) {
        if (mDBHelper == null) {
            synchronized (DBHelper.class) {
                if (mDBHelper == null) {
                    // A null context falls back to the application instance, so the constructor
                    // never receives null from this path.
                    final Context context2 = context == null ? SupperApplication.getInstance() : context;
                    mDBHelper = new DBHelper(context2);
                }
            }
        }
    }

    /**
     * 用备份文件恢复数据库文件
     */
    public static boolean recoveryDatabase(Context context, boolean isForce) {
        // The result is true only when a copy actually happened. For example, a backup of 8 bytes
        // gives false. A valid backup with an existing live file and isForce false also gives
        // false. A valid backup with no live file, or with isForce true, is copied and gives true.
        boolean isSuccess = false;
        // This serialises against other code that locks SupperApplication.appLock. DB_LOCK and the
        // helper's own connection are not involved, so the file is overwritten whether or not the
        // helper is open.
        synchronized (SupperApplication.appLock) {
            try {
                String oldPath = context.getDatabasePath(DATA_BASE_NAME).getAbsolutePath();
                File oldFile = new File(oldPath);
                File newFile = new File(PathUtil.dbPath);
                // The length check rejects a backup of 10 bytes or less. Without isForce, an
                // existing database file is never replaced, so the restore only fills in a missing
                // database.
                if (newFile.exists() && newFile.length() > 10 && (isForce || !oldFile.exists())) {
                    // The copy replaces the whole database file. Any exception here, or while
                    // resolving the paths, leaves isSuccess false and is only printed.
                    FileUtils.copyFile(newFile, oldFile);
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * 创建表
     */
    public <T> void createTable(Class<T> entityClass) throws SQLException {
        // Because of the IfNotExists form, calling this for a table that already exists does
        // nothing. onCreate and the 51001 upgrade block depend on that.
        TableUtils.createTableIfNotExists(getConnectionSource(), entityClass);
    }

    /**
     * 删除表
     */
    public <T> void dropTable(Class<T> entityClass) throws SQLException {
        // The true argument tells ORMLite to ignore errors from the drop, so dropping a table that
        // does not exist does not throw for that reason.
        TableUtils.dropTable(getConnectionSource(), entityClass, true);
    }

    /**
     * 清空表
     */
    public <T> void clearTable(Class<T> entityClass) throws SQLException {
        // This deletes every row but keeps the table and its columns.
        TableUtils.clearTable(getConnectionSource(), entityClass);
    }

    /**
     * 根据实体对象获取DAO
     */
    public <T> Dao<T, Integer> getEntityDao(Class<T> entityClass) throws SQLException {
        // The Integer id type is only declared here. The entity's real id field decides how
        // lookups by id behave.
        return super.getDao(entityClass);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Each class here gets its own table on a fresh install. Both ReadRecord classes appear,
        // the imported core one and the fully qualified model one. UserInfo2 is not in this list,
        // and onUpgrade drops its table for databases older than 55401.
        Class<?>[] entityArray = new Class<?>[]{
                ReadRecord.class,
                Book.class,
                ReaderStyle.class,
                BookGroup.class,
                FontTheme.class,
                BookGroupInfo.class,
                OtherConfig.class,
                ReadProgress.class,
                ProgressSyncDate.class,
                BookNote.class,
                RechargeRecord.class,
                BuyRecordItem.class,
                BookExtraInfo.class,
                BookBuyRecord.class,
                StatRecord.class,
                BookUpdateInfo.class,
                BookFeed.class,
                com.pelverix.model.ReadRecord.class
        };
        // Each table is created in its own try, so one failing entity is logged and the remaining
        // tables are still created.
        for (Class<?> entty : entityArray) {
            try {
                createTable(entty);
            } catch (Exception e) {
                Logger.e(TAG, "create table[" + entty.getSimpleName() + "] Exception:", e);
            }
        }

        /**
         * 自动恢复书籍分组备份数据
         */
        String bookgroup_backup_path = PathUtil.getBookGroupPath();

        // The restores run after all tables are created, because the DAOs below insert into those
        // tables. Each backup file is handled on its own, so a failure in one does not stop the
        // next.
        if (FileUtil2.fileExist(bookgroup_backup_path)) {
            try {
                String json = getStrByFilePath(bookgroup_backup_path);
                Type list_type = new TypeToken<List<BookGroup>>() {
                }.getType();
                // If reading the file failed, json is null and Gson returns null, so the size
                // check below skips the restore. An empty JSON array is skipped the same way.
                List<BookGroup> list = JsonUtil.getGson().fromJson(json, list_type);
                if (list != null && list.size() > 0) {
                    Dao<BookGroup, Integer> bookGroupDao = getDao(BookGroup.class);
                    for (BookGroup bookGroup : list) {
                        // Rows are inserted one at a time. If an insert throws, for example on a
                        // key clash, the remaining rows of this list are skipped, while rows
                        // already inserted stay.
                        bookGroupDao.create(bookGroup);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 自动恢复分组对应书数据
         */
        String groups_rel_books_backup_path = PathUtil.getConfFilePath("book_group_info");

        // This restores the group-to-book link rows in the same way as the groups. It runs even if
        // the group restore above failed.
        if (FileUtil2.fileExist(groups_rel_books_backup_path)) {
            try {
                String json = getStrByFilePath(groups_rel_books_backup_path);
                Type list_type = new TypeToken<List<BookGroupInfo>>() {
                }.getType();
                List<BookGroupInfo> list = JsonUtil.getGson().fromJson(json, list_type);
                if (list != null && list.size() > 0) {
                    Dao<BookGroupInfo, Integer> bookGroupDao = getDao(BookGroupInfo.class);
                    for (BookGroupInfo bookGroup : list) {
                        bookGroupDao.create(bookGroup);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String readrecord_backup_path = PathUtil.getBookReadRecordPath();

        // This restores read records from their backup with the same null, empty and per-row rules
        // as the two blocks above.
        if (FileUtil2.fileExist(readrecord_backup_path)) {
            try {
                String json = getStrByFilePath(readrecord_backup_path);
                // This ReadRecord is com.pelverix.core.ReadRecord, the imported class. The
                // com.pelverix.model.ReadRecord entity is always written fully qualified.
                Type list_type = new TypeToken<List<ReadRecord>>() {
                }.getType();
                List<ReadRecord> list = JsonUtil.getGson().fromJson(json, list_type);
                if (list != null && list.size() > 0) {
                    Dao<ReadRecord, Integer> readrecord_dao = getDao(ReadRecord.class);
                    for (ReadRecord bookGroup : list) {
                        readrecord_dao.create(bookGroup);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Errors are printed and turned into a null result, which the onCreate callers pass straight
     * to Gson.
     */
    private String getStrByFilePath(String filePath) {
        String result = null;
        try {
            result = FileUtil2.getFileForText(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // This runs on every upgrade, whatever oldVersion is, and removes all rows from these two
        // tables. Both deletes share one try, so if the first throws, the second is skipped.
        try {
            database.delete("_font_theme", null, null);
            database.delete("_book_chapter", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The gates are cumulative and run top to bottom. For example, oldVersion 53801 fails this
        // and every gate up to 53801, then runs every block from 53802 through 55401. Later blocks
        // may rely on tables created by earlier ones.
        if (oldVersion < 423) {
            try {
                // Dropping and recreating the table loses every OtherConfig row stored before this
                // upgrade.
                TableUtils.dropTable(connectionSource, OtherConfig.class, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                createTable(OtherConfig.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 430) {
            try {
                // Each ALTER has its own try, so a column that already exists makes SQLite throw
                // for that statement alone and the next one still runs.
                database.execSQL("alter table _bookmark add column showableIndex integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _bookmark add column indexOfShowable integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book_read_record add column showableIndex integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book_read_record add column indexOfShowable integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book add column tmpImportFilePath string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _user add column AndroidGoldNum float");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _user add column extra1 string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _user add column extra2 string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // These tables are created from their current entity classes, and the IfNotExists
                // form leaves an existing table untouched.
                TableUtils.createTableIfNotExists(connectionSource, BookNote.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                TableUtils.createTableIfNotExists(connectionSource, RechargeRecord.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 43001) {
            try {
                database.execSQL("alter table _book add column writestatus integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book add column purchaseFlag integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book add column bookWords integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book add column last_update_chapter_order integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 43501) {
            try {
                database.execSQL("alter table _book add column bookKey2 string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _book add column oldBookFileName string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 43701) {
            try {
                database.execSQL("alter table _recharge_record add column payChannel integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 43702) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, BuyRecordItem.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 43801) {
            try {
                database.execSQL("alter table _user add column tel string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 44201) {
            try {
                database.execSQL("alter table _user add column lastLoginDeviceID string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 44601) {
            try {
                database.execSQL("alter table _bookmark add column descStr string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 44602) {
            // These four ALTERs share one try, so if an earlier one throws, the later ones are
            // skipped. The blocks for 51601, 53701, 53802 and 54100 group their statements the
            // same way.
            try {
                database.execSQL("alter table _book add column bookTag integer");
                database.execSQL("alter table _book add column bookPartner string");
                database.execSQL("alter table _book add column endDate string");
                database.execSQL("alter table _book add column BookOriginalScore integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 45101) {
            try {
                database.execSQL("alter table _user add column IsLogin string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 46101) {
            try {
                database.execSQL("alter table _book add column bk3 string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 46301) {
            try {
                database.execSQL("alter table _book add column last_update_time_online string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 46501) {
            try {
                database.execSQL("alter table _user add column gender string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _user add column userIntro string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 46601) {
            try {
                database.execSQL("alter table _PageInfoPositionRecord add column bookTitle string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _PageInfoPositionRecord add column bookAuthor string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _PageInfoPositionRecord add column bookCoverUrl string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _PageInfoPositionRecord add column bookFrom string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _PageInfoPositionRecord add column extraInfo string");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _PageInfoPositionRecord add column opState integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _PageInfoPositionRecord add column lastModifyTime integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _bookmark add column opState integer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                database.execSQL("alter table _bookmark add column lastModifyTime integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 50101) {
            try {
                database.execSQL("alter table _book add column bookIdBak string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 51001) {
            // The same per-entity creation as onCreate. Existing tables are left as they are.
            Class<?>[] entityArray = new Class<?>[]{
                    BookExtraInfo.class,
                    BookBuyRecord.class
            };
            for (Class<?> entty : entityArray) {
                try {
                    createTable(entty);
                } catch (Exception e) {
                    Logger.e(TAG, "create table[" + entty.getSimpleName() + "] Exception:", e);
                }
            }
        }
        if (oldVersion < 51002) {
            try {
                database.execSQL("alter table _PageInfoPositionRecord add column lastSyncTime integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 51101) {
            try {
                database.execSQL("alter table _book add column bookIntre string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 51601) {
            try {
                database.execSQL("alter table _book add column tags string");
                database.execSQL("alter table _book add column bookCommentsNum integer");
                database.execSQL("alter table _book add column categoryName string");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 52201) {
            try {
                database.execSQL("alter table _book_group add column tagId string");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53401) {
            try {
                database.execSQL("alter table _book add column nbk string");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53701) {
            try {
                database.execSQL("alter table _book add column discount integer");
                database.execSQL("alter table _book add column preferentialChapterPrice integer");
                database.execSQL("alter table _book add column freeChaperNum integer");
                database.execSQL("alter table _book add column preferentialBookGoldNum integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53801) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, StatRecord.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53802) {
            try {
                // These ALTERs assume tj_stat_record already exists, for example from the 53801
                // block just above on an older database. If the first one throws, the shared catch
                // also skips the second.
                database.execSQL("alter table tj_stat_record add column upload_count integer");
                database.execSQL("alter table tj_stat_record add column upload_time integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53803) {
            try {
                database.execSQL("alter table tj_stat_record add column parentPageParams string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53806) {
            try {
                database.execSQL("alter table _book add column requestId string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (oldVersion < 53807) {
            try {
                database.execSQL("alter table tj_stat_record add column create_time integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53901) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, BookUpdateInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 53902) {
            try {
                // The column is added before the records are queried and written back. Because the
                // backfill shares this try, a failing ALTER means no rows are converted.
                database.execSQL("alter table _book_read_record add column lastReadDate_millis integer");

                // This is the imported core ReadRecord class, the same one onCreate restores from
                // backup.
                Dao<ReadRecord, Integer> readRecord_dao = getDao(ReadRecord.class);
                List<ReadRecord> readRecordList = readRecord_dao.queryForAll();

                if (readRecordList != null && readRecordList.size() > 0) {
                    for (ReadRecord readRecord : readRecordList) {
                        String lastReadDate = readRecord.getLastReadDate();
                        // Records with no stored date string are left unchanged.
                        if (StringUtil.isEmpty(lastReadDate)) continue;
                        // Each record is parsed and saved in its own try, so one date string that
                        // does not match the yyyy-MM-dd HH:mm:ss pattern skips only that record.
                        try {
                            long millis = DateUtil2.getMillonsByDateStr(lastReadDate, "yyyy-MM-dd HH:mm:ss");
                            readRecord.setLastReadMillis(millis);
                            // createOrUpdate matches the record by its id, so existing rows are
                            // updated rather than duplicated.
                            readRecord_dao.createOrUpdate(readRecord);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 54100) {
            try {
                database.execSQL("alter table _book add column payWay integer");
                database.execSQL("alter table _book add column isDaKa integer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 54700) {
            try {
                database.execSQL("alter table _book add column bookUploadedUserName string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 54701) {
            try {
                database.execSQL("alter table _user add column isInstantMessageUser boolean");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 54901) {
            try {
                // The default means every existing row gets 0 in this column instead of null.
                database.execSQL("alter table _book_read_record add column isDelLogically integer default 0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 55001) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, BookFeed.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 55101) {
            try {
                // This table is separate from the core ReadRecord table, because the fully
                // qualified model class is its own entity.
                TableUtils.createTableIfNotExists(connectionSource, com.pelverix.model.ReadRecord.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 55306) {
            try {
                database.execSQL("alter table _user add column userType string");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 55401) {
            try {
                // The table is dropped and not recreated here, and onCreate does not create it
                // either.
                TableUtils.dropTable(connectionSource, UserInfo2.class, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The context is not used. SQLiteOpenHelper places a bare name in the app's own database
     * directory, which is the same path recoveryDatabase builds with getDatabasePath.
     */
    private static String getDbPath(Context context) {
        return DATA_BASE_NAME;
    }

}
