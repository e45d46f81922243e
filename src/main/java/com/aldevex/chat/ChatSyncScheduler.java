/*
 * Keeps one shared scheduler that posts a ChatConversationEvent on PushEventBus every 30 seconds
 * while started, and at once through refresh. start schedules this object on a single-thread
 * executor, and run posts only while that task is live. stop cancels the task and shuts the
 * executor down, so a later start builds a fresh executor.
 */
package com.aldevex.chat;

import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.events.PushEventBus;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Periodically posts a chat sync event
 */
public class ChatSyncScheduler implements Runnable
{
  /**
   * Created lazily by getInstance; the private constructor keeps it the only instance.
   */
  private static ChatSyncScheduler instance;

  private ScheduledExecutorService executor;
  private Future<?> pendingTask;

  private ChatSyncScheduler()
  {

  }

  public static ChatSyncScheduler getInstance()
  {
    if (instance == null) {
      instance = new ChatSyncScheduler();
    }

    return instance;
  }

  public void start()
  {
    scheduleTask(30);
  }


  public void stop()
  {
    if (pendingTask != null) {
      pendingTask.cancel(true);
    }
    if (executor != null) {
      executor.shutdownNow();
    }
  }


  /**
   * Called by the executor; once stop has cancelled pendingTask, a run that still starts posts
   * nothing.
   */
  @Override
  public void run()
  {
    // for periodic thread
    if (pendingTask != null && !pendingTask.isCancelled()) {
      postSyncEvent(true);
    }
  }

  /**
   * Posts immediately on the calling thread, whether or not the periodic task is running.
   */
  public void refresh(boolean animate)
  {
    postSyncEvent(animate);
  }

  /**
   * A shut-down executor rejects new tasks, so one is recreated; runs are spaced 30 seconds after
   * each previous run ends.
   */
  private void scheduleTask(int secondsDelay)
  {
    if (executor == null || executor.isShutdown()) {
      executor = new ScheduledThreadPoolExecutor(1);
    }
    pendingTask = executor.scheduleWithFixedDelay(this, secondsDelay, 30, TimeUnit.SECONDS);
  }

  private void postSyncEvent(boolean animating)
  {
    PushEventBus.post(new ChatConversationEvent(false, true, animating));
  }

}
