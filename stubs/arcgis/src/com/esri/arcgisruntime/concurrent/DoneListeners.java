// Stand-in for the mapping SDK (com.esri.arcgisruntime): listener list shared by futures and loadables.
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** Listeners added on the main thread run on the main looper; others run on the thread that completes. */
public final class DoneListeners {
  private final List<Runnable> listeners = new ArrayList<>();
  private final List<Boolean> onMain = new ArrayList<>();
  private boolean done;

  public static boolean isMainThread() {
    Looper main = Looper.getMainLooper();
    return main != null && main.getThread() == Thread.currentThread();
  }

  static void run(Runnable listener, boolean postToMain) {
    if (postToMain) new Handler(Looper.getMainLooper()).post(listener);
    else listener.run();
  }

  /** Adds the listener, or runs it now if done. */
  public void add(Runnable listener) {
    boolean main = isMainThread();
    synchronized (this) {
      if (!done) {
        listeners.add(listener);
        onMain.add(main);
        return;
      }
    }
    run(listener, main);
  }

  public synchronized boolean remove(Runnable listener) {
    int i = listeners.indexOf(listener);
    if (i < 0) return false;
    listeners.remove(i);
    onMain.remove(i);
    return true;
  }

  /** Back to not done (a retried load). */
  public synchronized void reset() { done = false; }

  /** Marks done, then runs and clears every waiting listener. */
  public void fire() {
    List<Runnable> ls;
    List<Boolean> mains;
    synchronized (this) {
      done = true;
      ls = new ArrayList<>(listeners);
      mains = new ArrayList<>(onMain);
      listeners.clear();
      onMain.clear();
    }
    for (int i = 0; i < ls.size(); i++) run(ls.get(i), mains.get(i));
  }
}
