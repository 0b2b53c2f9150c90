// Stand-in for the mapping SDK (com.esri.arcgisruntime): the future implementation the stand-in hands out.
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableListenableFuture<V> implements ListenableFuture<V> {
  private final CountDownLatch latch = new CountDownLatch(1);
  private final DoneListeners listeners = new DoneListeners();
  private volatile boolean done;
  private volatile boolean cancelled;
  private V value;
  private Throwable error;

  /** A future already holding the result of the callable, or its error. */
  public static <T> SettableListenableFuture<T> of(Callable<T> work) {
    SettableListenableFuture<T> f = new SettableListenableFuture<>();
    try {
      f.set(work.call());
    } catch (Throwable t) {
      f.setException(t);
    }
    return f;
  }

  public boolean set(V result) {
    synchronized (this) {
      if (done) return false;
      value = result;
      done = true;
    }
    finish();
    return true;
  }

  public boolean setException(Throwable t) {
    synchronized (this) {
      if (done) return false;
      error = t;
      done = true;
    }
    finish();
    return true;
  }

  private void finish() {
    latch.countDown();
    listeners.fire();
  }

  @Override public void addDoneListener(Runnable listener) { listeners.add(listener); }

  @Override public boolean cancel(boolean mayInterruptIfRunning) {
    synchronized (this) {
      if (done) return false;
      cancelled = true;
    }
    return setException(new CancellationException());
  }

  @Override public boolean isCancelled() { return cancelled; }

  @Override public boolean isDone() { return done; }

  @Override public V get() throws InterruptedException, ExecutionException {
    latch.await();
    return result();
  }

  @Override public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    if (!latch.await(timeout, unit)) throw new TimeoutException();
    return result();
  }

  private V result() throws ExecutionException {
    if (cancelled) throw new CancellationException();
    if (error != null) throw new ExecutionException(error.getMessage(), error);
    return value;
  }
}
