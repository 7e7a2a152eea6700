package com.talralin.android.api.model.persistance;

import com.talralin.android.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to handle background data refresh tasks.
 *
 * Once a task is registered and the timer is kicked off, it should remain
 * active during the lifetime of the program.
 *
 */
public abstract class DataRefreshManager {
  private static String LOG_TAG = DataRefreshManager.class.getName();
  // ---------------------------------------
  // Timer
  // ---------------------------------------
  private static Timer timer;
  
  /**
   * Lazily creates one shared Timer, so every task here runs on its single background thread and a
   * slow task delays the rest.
   */
  private static synchronized Timer getTimer() 
  {
    if (timer == null)
    {
      timer = new Timer();
    }
    return timer;
  }
  
  // ---------------------------------------
  // Task Management
  // ---------------------------------------
  private static ConcurrentHashMap<String, TimerTask> activeTasks;
  
  private static synchronized ConcurrentHashMap<String, TimerTask> getTimerMap() 
  {
    if (activeTasks == null)
    {
      activeTasks = new ConcurrentHashMap<String, TimerTask>();
    }
    return activeTasks;
  }
  
  /**
   * An unknown id does nothing.
   */
  public static void cancelDataRefresh(String taskId) {
    if (getTimerMap().containsKey(taskId)) {
      getTimerMap().get(taskId).cancel();
      getTimerMap().remove(taskId);
    }
  }
  
  /**
   * Register a data refresh to be performed on a regular basis in the background
   * @param delay The delay before first execution in milliseconds
   * @param period The time between executions, in milliseconds
   * @param id A unique string identifying this task - the caller can use this to reference, de-schedule, or update a task
   * @param listener Listener for notification that a refresh has completed
   * @param refreshDataTask The data refresh task that will be executed in the background
   */
  public static void registerDataRefresh(long delay, long period, String id, DataRefreshListener listener, TimerTask refreshDataTask) {
    TaskWrapper task = new TaskWrapper(refreshDataTask, listener, id);
    TimerTask taskToQueue = new TimerTask() {

      @Override
      public void run()
      {
        task.run();
      }
    };
    // Keep the scheduled task so that cancelling by id stops it
    TimerTask previousTask = getTimerMap().put(id, taskToQueue);
    if (previousTask != null) previousTask.cancel();
    // With a period, Timer repeats at a fixed delay, timing each run from the actual start of the
    // previous one.
    getTimer().schedule(taskToQueue, delay, period);
  }
  
  // ---------------------------------------
  // Show Refresh Task
  // ---------------------------------------
  private static List<TimerTask> showTimeRefreshTasks = new ArrayList<TimerTask>();
  private static boolean showTimeRefreshTaskCreated = false;
  
  /**
   * Runs while holding the list lock, so registration and cancellation wait until the pass ends. A
   * failing task is logged and the remaining tasks still run.
   */
  private static void runShowTimeRefreshTasks() {
    synchronized(showTimeRefreshTasks) {
      for (TimerTask task : new ArrayList<TimerTask>(showTimeRefreshTasks)) {
        try {
          task.run();
        } catch (Exception ex) {
          Logger.Log.v(LOG_TAG, "Failed show time refresh task: " + ex.toString());
        }
      }
    }
  }

  /**
   * Returns an absolute epoch time, not a duration. For example, 1,000,000,000 / 1,800,000 = 555,
   * so the result is 556 × 1,800,000 = 1,000,800,000. An exact boundary yields the following one.
   */
  private static long getMsUntilNextShowTime()
  {
    long currentTimestamp = System.currentTimeMillis();
    // Round up to next half hour
    long thirtyMinutesInMilliseconds = 30 * 60 * 1000;
    long remainder = currentTimestamp / thirtyMinutesInMilliseconds;
    
    long nextHalfHour = (remainder * thirtyMinutesInMilliseconds) + thirtyMinutesInMilliseconds;

    return nextHalfHour;
  }

  public static void cancelShowTimeDataRefresh(TimerTask showRefreshTask) {
    synchronized (showTimeRefreshTasks) {
      showTimeRefreshTasks.remove(showRefreshTask);
    }
  }
  
  public static void registerForNewShowTimeDataRefresh(TimerTask showRefreshTask) {
    synchronized (showTimeRefreshTasks) {
      showTimeRefreshTasks.add(showRefreshTask);

      // Starts the self-rescheduling chain only once; the flag is never reset, so later
      // registrations join the existing chain.
      if (!showTimeRefreshTaskCreated) 
      {
        showTimeRefreshTaskCreated = true;
        createNewShowRefreshTask();
      }
    }
  }
  
  /**
   * This is a one-shot task that schedules the next one after it runs, so each run lands on a
   * half-hour boundary instead of drifting.
   */
  private static void createNewShowRefreshTask() {
    getTimer().schedule(new TimerTask() {

      @Override
      public void run()
      {
        runShowTimeRefreshTasks();
        createNewShowRefreshTask();
      }
    }, new Date(getMsUntilNextShowTime()));
  }

  /**
   * Runs once after delay ms. It is not kept in the id map, so cancelDataRefresh cannot stop it.
   */
  public static void scheduleOnce(long delay, TimerTask refreshDataTask) {
    getTimer().schedule(refreshDataTask, delay);
  }

  /**
   * Runs a registered refresh task and then tells its listener, if any. A failing task is logged
   * and its listener is not told.
   */
  static class TaskWrapper {
    private final TimerTask task;
    private final DataRefreshListener listener;
    private final String id;

    TaskWrapper(TimerTask task, DataRefreshListener listener, String id) {
      this.task = task;
      this.listener = listener;
      this.id = id;
    }

    void run() {
      try {
        task.run();
      } catch (Exception ex) {
        Logger.Log.v(LOG_TAG, "Failed data refresh task " + id + ": " + ex.toString());
        return;
      }
      if (listener != null) {
        listener.onDataRefreshTaskCompleted();
      }
    }
  }

  // ---------------------------------------
  // Callback interface
  // ---------------------------------------
  public interface DataRefreshListener extends EventListener {
    /**
     * Callback for when the refresh task has completed - data cached on the phone will be refreshed
     */
    void onDataRefreshTaskCompleted();
  }
}
