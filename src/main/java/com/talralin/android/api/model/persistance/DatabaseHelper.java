/*
 * Owns the app's single SQLite database through OrmLite. It opens the database as a lazily built
 * singleton, rebuilds every table on create and on any version change, and hands out one cached
 * DAO per model class. Bulk writes run on a new background thread inside one transaction, so their
 * callers return before the rows are stored. A static per-class counter tracks these in-flight
 * writes: each bulk method raises it before starting its thread and lowers it when the thread
 * ends. Readers call waitForPendingWrites with the same DAO to block until that count reaches
 * zero.
 */
package com.talralin.android.api.model.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.ApiCallCache;
import com.talralin.android.api.model.Article;
import com.talralin.android.api.model.GenericUnityObject;
import com.talralin.android.api.model.IdFlag;
import com.talralin.android.api.model.LineUp;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatType;
import com.talralin.android.api.model.ProgramType;
import com.talralin.android.api.model.QuickList;
import com.talralin.android.api.model.QuickListInfo;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.RecommendedReason;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.SeriesProgram;
import com.talralin.android.api.model.SeriesSeason;
import com.talralin.android.api.model.Slide;
import com.talralin.android.api.model.Slideshow;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationCategoriesIdFlag;
import com.talralin.android.api.model.StationCategoryType;
import com.talralin.android.api.model.StringCode;
import com.talralin.android.api.model.TagType;
import com.talralin.android.api.model.TagTypeMapping;
import com.talralin.android.api.model.TrendingProgramId;
import com.talralin.android.api.model.UnityBlacklist;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.api.model.UserCheckin;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.logging.Logger;
import com.talralin.api.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper 
{
  private static String LOG_TAG = DatabaseHelper.class.getName();
  /**
   * Built once by get and shared by every caller; the static bulk-write helpers reach the
   * connection source through it.
   */
  private static DatabaseHelper instance = null;
  /**
   * Writable handle opened and cached by the first getDatabase call, then returned as is.
   */
  private static SQLiteDatabase database = null;
  /**
   * Stored by setContext and read only when get first builds the instance, so setContext must run
   * before the first get or getDatabase, and a later call does not affect a helper already built.
   */
  private static Context context = null;

  /**
   * Passed to the open helper; any change from the version stored on the device makes onUpgrade
   * run, which drops and recreates every table.
   */
  private static int DATABASE_VERSION = 166;

	// table access classes
  private Dao<RecommendedReason, String> recommendedReasonDao = null;
  /**
   * Each DAO field, including the String-keyed recommended-reason one above, starts null and is
   * filled by its getter on first call, then reused for the life of this helper.
   */
  private Dao<IdFlag, Long> idFlagDao = null;
  private Dao<StationCategoriesIdFlag, Long> stationCategoryFlagDao = null;
  private Dao<LineUp, Long> lineUpDao = null;
  private Dao<ProgramFormatType, Long> programFormatTypeDao = null;
  private Dao<ApiCallCache, String> apiCallCacheDao = null;
  private Dao<Article, Long> articleDao = null;
  private Dao<Slide, Long> slideDao = null;
  private Dao<Slideshow, Long> slideShowDao = null;
  private Dao<TagTypeMapping, Long> tagTypeMappingDao = null;
  private Dao<TagType, Long> tagTypeDao = null;
  private Dao<WatchlistItem, Long> watchlistDao = null;
  private Dao<UnityBlacklist, Long> unityBlacklistDao = null;
  private Dao<StringCode, Long> stringDao = null;
  private Dao<Program, Long> programDao = null;
  private Dao<ProgramFormat, Long> programFormatDao = null;
  private Dao<SeriesProgram, Long> seriesProgramDao = null;
  private Dao<com.talralin.android.api.model.Series, Long> seriesDao = null;
  private Dao<com.talralin.android.api.model.SeriesSeason, Long> seriesSeasonDao = null;
  private Dao<Station, Long> stationDao = null;
  private Dao<Station.Channel, Long> channelDao = null;
  private Dao<Airing, Long> airingDao = null;
  private Dao<Recommendable, Long> recommendableDao  = null;
  private Dao<UnityObjectRating, Long> unityObjectRatingDao = null;
  private Dao<ProgramType, Long> programTypeDao = null;
  private Dao<QuickListInfo, Long> quickListInfoDao = null;
  private Dao<QuickList, Long> quickListDao = null;
  private Dao<UserCheckin, Long> userCheckinDao = null;
  private Dao<GenericUnityObject, Long> genericUnityObjectDao = null;
  private Dao<TrendingProgramId, Long> mTrendingProgramIdDao = null;
  private Dao<StationCategoryType, Long> stationCategoryTypeDao = null;

  // write jobs
  private static Map<String, Long> pendingWrites = new HashMap<String, Long>();

  /**
   * Raises the in-flight write count for the DAO's data class by one, starting from 0 when the
   * class has no entry. The key is the class name, so every DAO over the same model class shares
   * one counter. Example: two upsertAll calls on the program DAO, made before either thread ends,
   * leave the count for Program at 2.
   */
  public static void addPendingWrite(Dao<?, ?> dao)
  {
    String className = dao.getDataClass().getName();
    
    // The count is read, bumped and stored under the map lock, so two callers cannot both read the
    // same old count and lose one increment.
    synchronized(pendingWrites)
    {
      Long numWrites = 0L;
      
      if(pendingWrites.containsKey(className))
      {
        numWrites = pendingWrites.get(className);
      }
      
      numWrites++;
      pendingWrites.put(className, numWrites);
    }
  }

  /**
   * Lowers the count for the DAO's data class by one when a write thread is done. A class with no
   * entry is ignored, and a count already at 0 stays at 0.
   */
  public static void removePendingWrite(Dao<?, ?> dao)
  {
    String className = dao.getDataClass().getName();
    
    synchronized(pendingWrites)
    {
      if(pendingWrites.containsKey(className))
      {
        Long numWrites = pendingWrites.get(className);
        
        if(numWrites > 0)
        {
          numWrites--;
          pendingWrites.put(className, numWrites);
        }
      }
    }
  }
  
  /**
   * Blocks the calling thread, polling every 100 ms, until no bulk write for the DAO's data class
   * is in flight. It returns at once when the class has no entry or a count of 0. Call it before
   * reading a table that replaceAll or an upsertAll method may still be filling, since those
   * methods return before their rows are written.
   */
  public static void waitForPendingWrites(Dao<?, ?> dao)
  {
    String className = dao.getDataClass().getName();
    
    try
    {
      while(pendingWrites.containsKey(className) && pendingWrites.get(className) > 0)
      {
       Thread.sleep(100);
      }
    }
    catch(Exception ex)
    {
      // An interrupt during the sleep lands here and ends the wait early, so the caller may go on
      // to read before the writes finish.
      Logger.Log.logException(LOG_TAG, ex);
    }
  }

  public static synchronized void setContext(Context c)
  {
    context = c;
  }

  /**
   * Lazily builds the one helper from the stored context. It is synchronized so that threads
   * racing on the first call still end up sharing one instance.
   */
  public static synchronized DatabaseHelper get()
  {
    if(instance == null)
    {
      instance = new DatabaseHelper(context);
    }
    
    return instance;
  }

  /**
   * Opens the writable database once through the singleton and enables locking on it; later calls
   * get that same handle back.
   */
  public static synchronized SQLiteDatabase getDatabase()
  {
    if(database == null)
    {
      database = get().getWritableDatabase();
      database.setLockingEnabled(true);
    }
    
    return database;
  }

  /**
   * Opens the file talralin.sqlite at DATABASE_VERSION with no cursor factory. It also gives
   * OrmLite the raw config resource, so DaoManager takes table setups from that file when the
   * getters create DAOs.
   */
  public DatabaseHelper(Context context)
  {
    super(context, "talralin.sqlite", null, DATABASE_VERSION, R.raw.ormlite_config);
  }

  /**
   * Runs when the database file is new and, through onUpgrade, on any version change. The result
   * is an empty schema holding one table per listed model class.
   */
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) 
  {
    try
    {
      // Each drop ignores errors, so a table that does not exist yet is fine; dropping first means
      // a rerun over an existing schema gives fresh empty tables instead of failing on tables that
      // already exist.
      TableUtils.dropTable(connectionSource, ApiCallCache.class, true);
      TableUtils.dropTable(connectionSource, Station.class, true);
      TableUtils.dropTable(connectionSource, Station.Channel.class, true);
      TableUtils.dropTable(connectionSource, Airing.class, true);
      TableUtils.dropTable(connectionSource, com.talralin.android.api.model.Series.class, true);
      TableUtils.dropTable(connectionSource, Recommendable.class, true);
      TableUtils.dropTable(connectionSource, Program.class, true);
      TableUtils.dropTable(connectionSource, ProgramType.class, true);
      TableUtils.dropTable(connectionSource, ProgramFormat.class, true);
      TableUtils.dropTable(connectionSource, UnityObjectRating.class, true);
      
      TableUtils.dropTable(connectionSource, StringCode.class, true);
      TableUtils.dropTable(connectionSource, com.talralin.android.api.model.SeriesSeason.class, true);
      TableUtils.dropTable(connectionSource, SeriesProgram.class, true);
      TableUtils.dropTable(connectionSource, QuickList.class, true);
      TableUtils.dropTable(connectionSource, QuickListInfo.class, true);
      TableUtils.dropTable(connectionSource, GenericUnityObject.class, true);
      TableUtils.dropTable(connectionSource, TagType.class, true);
      TableUtils.dropTable(connectionSource, TagTypeMapping.class, true);
      TableUtils.dropTable(connectionSource, Article.class, true);
      TableUtils.dropTable(connectionSource, Slide.class, true);
      TableUtils.dropTable(connectionSource, Slideshow.class, true);
      TableUtils.dropTable(connectionSource, ProgramFormatType.class, true);
      TableUtils.dropTable(connectionSource, IdFlag.class, true);
      TableUtils.dropTable(connectionSource, TrendingProgramId.class, true);
      TableUtils.dropTable(connectionSource, UnityBlacklist.class, true);
      TableUtils.dropTable(connectionSource, UserCheckin.class, true);
      TableUtils.dropTable(connectionSource, WatchlistItem.class, true);
      TableUtils.dropTable(connectionSource, StationCategoryType.class, true);
      TableUtils.dropTable(connectionSource, StationCategoriesIdFlag.class, true);
      TableUtils.dropTable(connectionSource, LineUp.class, true);
      TableUtils.dropTable(connectionSource, RecommendedReason.class, true);
      
      // Every model class with a DAO getter below has a createTable line here and a dropTable line
      // above; a new model needs both, plus a DATABASE_VERSION change so existing installs
      // rebuild.
      TableUtils.createTable(connectionSource, ApiCallCache.class);
      TableUtils.createTable(connectionSource, Station.class);
      TableUtils.createTable(connectionSource, Station.Channel.class);
      TableUtils.createTable(connectionSource, Airing.class);
      TableUtils.createTable(connectionSource, com.talralin.android.api.model.Series.class);
      TableUtils.createTable(connectionSource, Recommendable.class);
      TableUtils.createTable(connectionSource, Program.class);
      TableUtils.createTable(connectionSource, ProgramFormat.class);
      TableUtils.createTable(connectionSource, ProgramType.class);
      TableUtils.createTable(connectionSource, UnityObjectRating.class);
      
      TableUtils.createTable(connectionSource, StringCode.class);
      TableUtils.createTable(connectionSource, com.talralin.android.api.model.SeriesSeason.class);
      TableUtils.createTable(connectionSource, SeriesProgram.class);
      TableUtils.createTable(connectionSource, QuickList.class);
      TableUtils.createTable(connectionSource, QuickListInfo.class);
      TableUtils.createTable(connectionSource, GenericUnityObject.class);
      TableUtils.createTable(connectionSource, TagType.class);
      TableUtils.createTable(connectionSource, TagTypeMapping.class);
      TableUtils.createTable(connectionSource, Article.class);
      TableUtils.createTable(connectionSource, Slide.class);
      TableUtils.createTable(connectionSource, Slideshow.class);
      TableUtils.createTable(connectionSource, ProgramFormatType.class);
      TableUtils.createTable(connectionSource, IdFlag.class);
      TableUtils.createTable(connectionSource, TrendingProgramId.class);
      TableUtils.createTable(connectionSource, UnityBlacklist.class);
      TableUtils.createTable(connectionSource, UserCheckin.class);
      TableUtils.createTable(connectionSource, WatchlistItem.class);
      TableUtils.createTable(connectionSource, StationCategoryType.class);
      TableUtils.createTable(connectionSource, StationCategoriesIdFlag.class);
      TableUtils.createTable(connectionSource, LineUp.class);
      TableUtils.createTable(connectionSource, RecommendedReason.class);
    }
    catch(Exception ex)
    {
      // Any failure skips the remaining drops and creates, leaving later tables missing; it is
      // logged and not rethrown, so onCreate returns normally.
      Logger.Log.e(LOG_TAG, "Failed to create database tables: " + ex);
      ex.printStackTrace();
    }
  }

  /**
   * Handles every version change the same way, with no step-by-step migration, and does not read
   * oldVer or newVer. Because onCreate drops and recreates all tables, all stored rows, including
   * cached API calls, are lost whenever DATABASE_VERSION changes.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer)
  {
    try
    {
      onCreate(db, connectionSource);
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }

  /**
   * Replaces a String-keyed row by deleting by the value's id and then inserting the value, so it
   * works whether or not the row exists. It opens no transaction of its own; inside
   * upsertAllString a failing insert rolls back its delete along with the rest of the batch.
   */
  public <T> void upsertString(Dao<T, String> dao, T value) throws SQLException
  {
    dao.delete(value);
    dao.create(value);
  }

  /**
   * Same delete-then-insert replace for Long-keyed rows, used by upsertAll; when no row has the
   * value's key, the delete removes nothing and the value is simply inserted.
   */
  public <T> void upsert(Dao<T, Long> dao, T value) throws SQLException
  {
    dao.delete(value);
    dao.create(value);
  }

  /**
   * The same delete-then-insert step, used by upsertAllLong.
   */
  public <T> void upsertLong(Dao<T, Long> dao, T value) throws SQLException
  {
    dao.delete(value);
    dao.create(value);
  }
  
  /**
   * Empties the DAO's whole table and refills it from valueList in one transaction on a background
   * thread, returning as soon as the thread starts. Failures are logged on that thread rather than
   * thrown to the caller. The pending count is raised before the thread exists, so a
   * waitForPendingWrites call made right after this method returns cannot slip through before the
   * thread starts.
   */
  public <T extends PrimaryKey> void replaceAll(final Dao<T, Long> dao, final Collection<T> valueList) throws SQLException
  {
    addPendingWrite(dao);
    
    try
    {
      Thread t = new Thread()
      {
        @Override
        public void run() 
        {
            try
            {
              HashMap<Long, T> values = new HashMap<Long, T>();
              TransactionManager mgr = new TransactionManager(DatabaseHelper.get().getConnectionSource());
              // Keys inserted so far in this batch, used to drop later values that repeat a key.
              HashSet<Long> newValues = new HashSet<Long>();

              mgr.callInTransaction(new Callable<Void>()
              {
                @Override
                public Void call() throws Exception
                {
                  // delete all old values
                  DeleteBuilder<T, Long> deleteBuilder = dao.deleteBuilder();
                  // The prepared delete has no where clause, so every row goes, including rows
                  // whose keys are absent from valueList.
                  dao.delete(deleteBuilder.prepare());

                  for(T value : valueList)
                  {
                    long pk = value.getPrimaryKey();

                    // Example with keys 5, 7, 5: the first 5 and the 7 are inserted and recorded,
                    // and the second 5 is skipped, so the first occurrence wins. A negative key is
                    // not checked here, so every value with one goes on to be written.
                    if(pk >= 0 && newValues.contains(pk))
                    {
                      continue;
                    }

                    if(pk >= 0 && values.remove(pk) != null)
                    {
                      try
                      {
                        dao.update(value);
                      }
                      catch(Exception ex)
                      {
                        Logger.Log.e(LOG_TAG, ex.toString());
                      }
                    }
                    else
                    {
                      // Each insert has its own catch: a failing row is logged and skipped while
                      // the loop and the transaction go on, so the table can commit with fewer
                      // rows than valueList holds.
                      try
                      {
                        dao.create(value);
                        // Recorded only after create succeeds, so a value that failed to insert
                        // does not block a later value with the same key.
                        newValues.add(pk);
                      }
                      catch(Exception ex)
                      {
                        Logger.Log.e(LOG_TAG, ex.toString());
                      }
                    }
                  }

                  return null;
                }
              });
            }
            catch(SQLException ex)
            {
              // A failure outside the per-row catches, such as in the clearing delete, makes
              // callInTransaction roll back and keep the old rows; the error is then logged here.
              Logger.Log.logException(LOG_TAG, ex);
            }
            finally
            {
              // Runs on success and on failure alike, so this call's increment is always undone
              // once the thread finishes.
              removePendingWrite(dao);
            }
        }
      };

      t.start();
    }
    catch(Exception ex)
    {
      // Reached only if creating or starting the thread fails. In that case the thread's finally
      // never runs, so the increment is undone here instead.
      removePendingWrite(dao);
      Logger.Log.logException(LOG_TAG, ex);
    }
  }

  /**
   * Runs upsertString over each value in one transaction on a background thread and returns at
   * once. Unlike replaceAll, it keeps rows whose keys are not in valueList. It has no per-row
   * catch, so one failing value rolls back the whole batch, and the error is logged on the thread.
   */
  public <T> void upsertAllString(final Dao<T, String> dao, final Collection<T> valueList) throws SQLException
  {
    addPendingWrite(dao);
    
    try
    {
      Thread t = new Thread()
      {
        @Override
        public void run() 
        {
          try
          {
            // The transaction is bound to the singleton's connection source, so the DAO passed in
            // should come from that same helper.
            TransactionManager mgr = new TransactionManager(DatabaseHelper.get().getConnectionSource());

            mgr.callInTransaction(new Callable<Void>()
            {
              @Override
              public Void call() throws Exception
              {
                for(T value : valueList)
                {
                  upsertString(dao, value);
                }

                return null;
              }
            });
          }
          catch(SQLException ex)
          {
            Logger.Log.logException(LOG_TAG, ex);
          }
          finally
          {
            // Lowers the count raised at the top whether the transaction committed or rolled back.
            removePendingWrite(dao);
          }
        }
      };

      t.start();
    }
    catch(Exception ex)
    {
      removePendingWrite(dao);
      Logger.Log.logException(LOG_TAG, ex);
    }
  }

  /**
   * Long-keyed counterpart of upsertAllString: each value is deleted by key and reinserted through
   * upsert, in one transaction on a new thread. It uses the same pending-write counting and rolls
   * back the whole batch if any row fails. Repeated keys are each processed in turn; for keys 5
   * then 5, the second delete removes the first insert, so the last value wins.
   */
  public <T> void upsertAll(final Dao<T, Long> dao, final Collection<T> valueList) throws SQLException
  {
    addPendingWrite(dao);
    
    try
    {
      Thread t = new Thread()
      {
        @Override
        public void run() 
        {
          try
          {
            TransactionManager mgr = new TransactionManager(DatabaseHelper.get().getConnectionSource());

            mgr.callInTransaction(new Callable<Void>()
            {
              @Override
              public Void call() throws Exception
              {
                for(T value : valueList)
                {
                  // The list is read on the worker thread after the method has returned, so the
                  // caller should not change valueList until waitForPendingWrites returns for this
                  // DAO.
                  upsert(dao, value);
                }

                return null;
              }
            });
          }
          catch(SQLException ex)
          {
            Logger.Log.logException(LOG_TAG, ex);
          }
          finally
          {
            removePendingWrite(dao);
          }
        }
      };

      t.start();
    }
    catch(Exception ex)
    {
      removePendingWrite(dao);
      Logger.Log.logException(LOG_TAG, ex);
    }
  }

  /**
   * Same flow as upsertAll, but each row goes through upsertLong, which does the same
   * delete-then-insert as upsert.
   */
  public <T> void upsertAllLong(final Dao<T, Long> dao, final Collection<T> valueList) throws SQLException
  {
    addPendingWrite(dao);
    
    try
    {
      Thread t = new Thread()
      {
        @Override
        public void run() 
        {
          try
          {
            TransactionManager mgr = new TransactionManager(DatabaseHelper.get().getConnectionSource());

            mgr.callInTransaction(new Callable<Void>()
            {
              @Override
              public Void call() throws Exception
              {
                for(T value : valueList)
                {
                  upsertLong(dao, value);
                }

                return null;
              }
            });
          }
          catch(SQLException ex)
          {
            Logger.Log.logException(LOG_TAG, ex);
          }
          finally
          {
            removePendingWrite(dao);
          }
        }
      };

      t.start();
    }
    catch(Exception ex)
    {
      removePendingWrite(dao);
      Logger.Log.logException(LOG_TAG, ex);
    }
  }

  /**
   * Creates the DAO through DaoManager on first call and caches it in the field, so later calls
   * return the same object; this DAO is String-keyed, so it pairs with upsertString and
   * upsertAllString.
   */
  public Dao<RecommendedReason, String> getRecommendedReasonDao() throws SQLException 
  {
    if(recommendedReasonDao == null) 
    {
      recommendedReasonDao = DaoManager.createDao(getConnectionSource(), RecommendedReason.class);
    }

    return recommendedReasonDao;
  }

  /**
   * Same lazy create-and-cache pattern as every getter below; a SQLException from DaoManager
   * reaches the caller and leaves the field null, so the next call tries again.
   */
  public Dao<IdFlag, Long> getIdFlagDao() throws SQLException 
  {
    if(idFlagDao == null) 
    {
      idFlagDao = DaoManager.createDao(getConnectionSource(), IdFlag.class);
    }

    return idFlagDao;
  }

  public Dao<StationCategoriesIdFlag, Long> getStationCategoryIdFlagDao() throws SQLException 
  {
    if(stationCategoryFlagDao == null) 
    {
      stationCategoryFlagDao = DaoManager.createDao(getConnectionSource(), StationCategoriesIdFlag.class);
    }

    return stationCategoryFlagDao;
  }

  public Dao<LineUp, Long> getLineUpDao() throws SQLException 
  {
    if(lineUpDao == null) 
    {
      lineUpDao = DaoManager.createDao(getConnectionSource(), LineUp.class);
    }

    return lineUpDao;
  }

  public Dao<ProgramFormatType, Long> getprogramFormatTypeDao() throws SQLException 
  {
    if(programFormatTypeDao == null) 
    {
      programFormatTypeDao = DaoManager.createDao(getConnectionSource(), ProgramFormatType.class);
    }

    return programFormatTypeDao;
  }

  /**
   * String-keyed like the recommended-reason DAO, so it works with the String bulk method rather
   * than the Long-keyed ones.
   */
  public Dao<ApiCallCache, String> getApiCallCacheDao() throws SQLException 
  {
    if(apiCallCacheDao == null) 
    {
      apiCallCacheDao = DaoManager.createDao(getConnectionSource(), ApiCallCache.class);
    }

    return apiCallCacheDao;
  }

  public Dao<Article, Long> getArticleDao() throws SQLException 
  {
    if(articleDao == null) 
    {
      articleDao = DaoManager.createDao(getConnectionSource(), Article.class);
    }

    return articleDao;
  }

  public Dao<Slide, Long> getSlideDao() throws SQLException 
  {
    if(slideDao == null) 
    {
      slideDao = DaoManager.createDao(getConnectionSource(), Slide.class);
    }

    return slideDao;
  }

  public Dao<Slideshow, Long> getSlideShowDao() throws SQLException 
  {
    if(slideShowDao == null) 
    {
      slideShowDao = DaoManager.createDao(getConnectionSource(), Slideshow.class);
    }

    return slideShowDao;
  }

  public Dao<TagTypeMapping, Long> getTagTypeMappingDao() throws SQLException 
  {
    if(tagTypeMappingDao == null) 
    {
      tagTypeMappingDao = DaoManager.createDao(getConnectionSource(), TagTypeMapping.class);
    }

    return tagTypeMappingDao;
  }

  public Dao<TagType, Long> getTagTypeDao() throws SQLException 
  {
    if(tagTypeDao == null) 
    {
      tagTypeDao = DaoManager.createDao(getConnectionSource(), TagType.class);
    }

    return tagTypeDao;
  }

  public Dao<WatchlistItem, Long> getWatchlistDao() throws SQLException 
  {
    if(watchlistDao == null)
    {
      watchlistDao = DaoManager.createDao(getConnectionSource(), WatchlistItem.class);
    }

    return watchlistDao;
  }

  public Dao<UnityBlacklist, Long> getUnityBlacklistDao() throws SQLException
  {
    if(unityBlacklistDao == null) 
    {
      unityBlacklistDao = DaoManager.createDao(getConnectionSource(), UnityBlacklist.class);
    }

    return unityBlacklistDao;
  }

  public Dao<StringCode, Long> getStringCodeDao() throws SQLException
  {
    if(stringDao == null) 
    {
      stringDao = DaoManager.createDao(getConnectionSource(), StringCode.class);
    }

    return stringDao;
  }

  public Dao<Program, Long> getProgramDao() throws SQLException
  {
    if(programDao == null) 
    {
      programDao = DaoManager.createDao(getConnectionSource(), Program.class);
    }

    return programDao;
  }

  public Dao<ProgramFormat, Long> getProgramFormatDao() throws SQLException
  {
    if(programFormatDao == null) 
    {
      programFormatDao = DaoManager.createDao(getConnectionSource(), ProgramFormat.class);
    }

    return programFormatDao;
  }

  public Dao<SeriesProgram, Long> getSeriesProgramDao() throws SQLException
  {
    if(seriesProgramDao == null) 
    {
      seriesProgramDao = DaoManager.createDao(getConnectionSource(), SeriesProgram.class);
    }

    return seriesProgramDao;
  }

  public Dao<com.talralin.android.api.model.Series, Long> getSeriesDao() throws SQLException
  {
    if(seriesDao == null) 
    {
      seriesDao = DaoManager.createDao(getConnectionSource(), com.talralin.android.api.model.Series.class);
    }

    return seriesDao;
  }

  public Dao<com.talralin.android.api.model.SeriesSeason, Long> getSeriesSeasonDao() throws SQLException
  {
    if(seriesSeasonDao == null) 
    {
      seriesSeasonDao = DaoManager.createDao(getConnectionSource(), com.talralin.android.api.model.SeriesSeason.class);
    }

    return seriesSeasonDao;
  }

  public Dao<Station, Long> getStationDao() throws SQLException
  {
    if(stationDao == null) 
    {
      stationDao = DaoManager.createDao(getConnectionSource(), Station.class);
    }

    return stationDao;
  }

  /**
   * The nested Station.Channel model has its own table and DAO, separate from the station DAO, and
   * it is dropped and created on its own in onCreate.
   */
  public Dao<Station.Channel, Long> getChannelDao() throws SQLException
  {
    if(channelDao == null) 
    {
      channelDao = DaoManager.createDao(getConnectionSource(), Station.Channel.class);
    }

    return channelDao;
  }

  public Dao<Airing, Long> getAiringDao() throws SQLException
  {
    if(airingDao == null) 
    {
      airingDao = DaoManager.createDao(getConnectionSource(), Airing.class);
    }

    return airingDao;
  }

  public Dao<Recommendable, Long> getRecommendableDao() throws SQLException
  {
    if(recommendableDao == null) 
    {
      recommendableDao = DaoManager.createDao(getConnectionSource(), Recommendable.class);
    }

    return recommendableDao;
  }

  public Dao<UnityObjectRating, Long> getUnityObjectRatingDao() throws SQLException
  {
    if(unityObjectRatingDao == null) 
    {
      unityObjectRatingDao = DaoManager.createDao(getConnectionSource(), UnityObjectRating.class);
    }

    return unityObjectRatingDao;
  }

  public Dao<ProgramType, Long> getProgramTypeDao() throws SQLException
  {
    if(programTypeDao == null) 
    {
      programTypeDao = DaoManager.createDao(getConnectionSource(), ProgramType.class);
    }

    return programTypeDao;
  }

  public Dao<QuickListInfo, Long> getQuickListInfoDao() throws SQLException
  {
    if(quickListInfoDao == null) 
    {
      quickListInfoDao = DaoManager.createDao(getConnectionSource(), QuickListInfo.class);
    }

    return quickListInfoDao;
  }

  public Dao<QuickList, Long> getQuickListDao() throws SQLException
  {
    if(quickListDao == null) 
    {
      quickListDao = DaoManager.createDao(getConnectionSource(), QuickList.class);
    }

    return quickListDao;
  }

  public Dao<UserCheckin, Long> getUserCheckinDao() throws SQLException
  {
    if(userCheckinDao == null) 
    {
      userCheckinDao = DaoManager.createDao(getConnectionSource(), UserCheckin.class);
    }

    return userCheckinDao;
  }

  public Dao<GenericUnityObject, Long> getGenericUnityObjectDao() throws SQLException
  {
    if(genericUnityObjectDao == null) 
    {
      genericUnityObjectDao = DaoManager.createDao(getConnectionSource(), GenericUnityObject.class);
    }

    return genericUnityObjectDao;
  }
  
  /**
   * Backs its cache with the m-prefixed field, but otherwise follows the same lazy pattern as the
   * other getters.
   */
  public Dao<TrendingProgramId, Long> getTrendingProgramIdDao() throws SQLException
  {
    if(mTrendingProgramIdDao == null) 
    {
      mTrendingProgramIdDao = DaoManager.createDao(getConnectionSource(), TrendingProgramId.class);
    }

    return mTrendingProgramIdDao;
  }
  
  public Dao<StationCategoryType, Long> getStationCategoryTypeDao() throws SQLException
  {
    if(stationCategoryTypeDao == null) 
    {
      stationCategoryTypeDao = DaoManager.createDao(getConnectionSource(), StationCategoryType.class);
    }

    return stationCategoryTypeDao;
  }
}
