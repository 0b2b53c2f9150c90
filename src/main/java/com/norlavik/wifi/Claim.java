/*
 * Holds one requested scan priority registered with WifiService. requestPriority stores the
 * request and returns a future, run on WifiService.executor, that listens for priority broadcasts
 * and asks WifiService for an update. The future completes with the first broadcast priority that
 * the requested one is not ordered before. close resets the priority and unregisters; finalize
 * does this for a claim still registered when collected.
 */
package com.norlavik.wifi;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Closeable;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Claim requests a scan priority. Claims are registered on the central
 * WifiService; closing a claim sets its priority to PRIORITY_OFF and removes it.
 */
public class Claim implements Closeable {
    static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    /**
     * Volatile because the waiting task reads it from an executor thread.
     */
    public volatile Priority priority = Priority.PRIORITY_OFF;
    final int reservedAge;
    private WifiService registry;


    @Override
    public String toString() {
        return "Claim [claimPriority=" + priority + ", reservedAge=" + reservedAge + "]";
    }

    /**
     * Checks membership in the registry's claim collection; Claim does not override equals, so
     * this is an identity test.
     */
    public boolean isRegistered() {
        return registry.getClaims().contains(this);
    }

    Claim(int age) {
        assert age >= 0;
        reservedAge = age;
        registry = WifiService.INSTANCE;
    }

    /**
     * Runs on the finalizer at an unspecified time or not at all, so close must still be called
     * explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (registry == null)
            return;

        if (isRegistered()) {
            LOG.error("You forgot to close the claim " + toString()
                    + ". This will lead to resource leaks!");
            close();
        }
    }

    public ListenableFuture<Priority> requestPriority(Priority priority) {

        this.priority = priority;

        class PriorityWaiter implements PriorityListener, Callable {
            private volatile Priority result = null;

            @Override
            public Object call() throws InterruptedException {
                return waitForPriority();
            }

            @Override
            public void onPriorityChanged(Priority newPriority) {
                synchronized (this) {
                    result = newPriority;
                    notifyAll();
                }
            }

            /**
             * The listener is added before the update is requested, so a reply cannot be missed.
             * The loop re-checks after every wake-up against the currently requested priority. The
             * finally block removes the listener even when the wait is interrupted.
             */
            public Priority waitForPriority() throws InterruptedException {
                LOG.debug("Waiting for a priority change in PriorityCallable");
                WifiService.INSTANCE.getBroadcastListeners().add(this);
                WifiService.INSTANCE.requestPriorityUpdate();
                try {
                    synchronized (this) {
                        while (result == null || WifiService.isOrderedBefore(Claim.this.priority, result)) {
                            wait();
                        }
                    }
                } finally {
                    if (!WifiService.INSTANCE.getBroadcastListeners().remove(this)) {
                        LOG.error("Didn't remove ClaimPriorityConfirmedListener.");
                    }
                }
                LOG.info("Successfully got new Priority {}, requested Priority was {}",
                        result, Claim.this.priority);
                return result;
            }
        }

        PriorityWaiter priorityWaiter = new PriorityWaiter();
        return WifiService.executor.submit(priorityWaiter);
    }

    @Override
    public void close() {
        priority = Priority.PRIORITY_OFF;
        registry.removeClaim(this);
    }


}
