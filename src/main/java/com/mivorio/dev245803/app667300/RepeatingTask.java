/*
 * Runs a Runnable over and over on a Handler bound to the Looper of the thread that built it, one
 * intervalMillis apart (500 ms by default), with the first run one interval after start.
 */
package com.mivorio.dev245803.app667300;

import android.os.Handler;

public final class RepeatingTask {
  private boolean running;
  Runnable repeatingTask;
  Runnable task;
  int intervalMillis = 500;

  public RepeatingTask(Runnable target) {
    this.task = target;
    repeatingTask = new Runnable() {
      @Override public final void run() {
        if (task != null) {
          task.run();
          handler.postDelayed(repeatingTask, intervalMillis);
        }
      }
    };
    handler = new Handler();
  }

  Handler handler;

  public final void start() {
    // The guard keeps repeated start calls from queuing parallel chains of posts.
    if (!running) {
      handler.postDelayed(repeatingTask, intervalMillis);
      running = true;
    }
  }

  public final void stop() {
    handler.removeCallbacks(repeatingTask);
    running = false;
  }
}
