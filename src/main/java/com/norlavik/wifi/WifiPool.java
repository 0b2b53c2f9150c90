/*
 * Keeps recent ProducerPackets in a synchronized sorted set and periodically removes those older
 * than an expiry window. The window is the largest reservedAge among the service's claims.
 * refreshReservations recomputes it, replaces the cleanup timer task and runs one pruning pass at
 * once. It also shifts expiryTime by the change in window. The constructor calls
 * refreshReservations, so the first window depends on the service's claims at construction.
 */
package com.norlavik.wifi;

import com.norlavik.packet.PacketPool;
import com.norlavik.wifi.packets.PriorityPacket;
import com.norlavik.wifi.packets.ProducerPacket;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WifiPool extends PacketPool<ProducerPacket, PriorityPacket> {

    private static final Logger logger =
            LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    final private SortedSet<ProducerPacket> packets = Collections.synchronizedSortedSet(new TreeSet<ProducerPacket>());
    /**
     * The timer runs as a daemon, so its pending cleanup tasks do not keep the process alive.
     */
    final private Timer timer = new Timer(true);
    private volatile TimerTask cleanupTask;
    volatile int expiryWindow;
    static final private int EXPIRY_DELAY = 1000;

    private class CleanupTask extends TimerTask {
        @Override
        public void run() {
            pruneExpired();
        }

        private void pruneExpired() {
            long now = System.currentTimeMillis();
            // retainAll keeps only packets found by getPacketsSince for the cutoff now -
            // expiryWindow. For a window of 5000 ms, the cutoff is now minus 5000 ms.
            packets.retainAll(getPacketsSince(now - expiryWindow));
        }
    }

    public WifiPool() {
        refreshReservations();
    }

    @Override
    public boolean offer(ProducerPacket pkt) {
        // Every offer is accepted. A packet the set's ordering treats as equal to one already
        // present is not added again.
        packets.add(pkt);
        return true;
    }

    /**
     * Returns a snapshot of all contained packets not older than the given timestamp
     * @return snapshot of the contained packets from oldestTimestamp on
     */
    Set<ProducerPacket> getPacketsSince(long oldestTimestamp) {
        // The probe packet carries only the cutoff timestamp and marks where the tail begins in
        // the set's ordering.
        ProducerPacket pseudo = new ProducerPacket(0, null, null, oldestTimestamp, 0, 0, null);
        // Copying the tail view iterates over it, and iterating a synchronized set's view needs
        // the set's own lock.
        synchronized (packets) {
            return Collections.unmodifiableSet(new HashSet<ProducerPacket>(packets.tailSet(pseudo)));
        }
    }

    volatile long expiryTime = 0;
    void refreshReservations() {
        long oldWindow = expiryWindow;
        // With no service or no claims, the window becomes 0 and the method returns early. It
        // neither replaces the cleanup task nor updates expiryTime.
        if (WifiService.INSTANCE == null || WifiService.INSTANCE.getClaims() == null) {
            expiryWindow = 0;
            return;
        }
        synchronized (WifiService.INSTANCE.getClaims()) {
            if (WifiService.INSTANCE.getClaims().isEmpty()) {
                expiryWindow = 0;
            } else {
                // calculate the time to prune all packets older than the
                // maximum reserved packet age
                Claim max = new Ordering<Claim>() {
                    @Override public int compare(Claim left, Claim right) {
                        return Ints.compare(left.reservedAge, right.reservedAge);
                    }
                }.max(WifiService.INSTANCE.getClaims());
                expiryWindow = max.reservedAge;
            }
        }
        // Cancelling and purging removes the old schedule before the new window is applied.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            timer.purge();
        }
        synchronized (WifiService.INSTANCE.getClaims()) {
            logger.debug("Reservations: {}", WifiService.INSTANCE.getClaims());

            cleanupTask = new CleanupTask();
            // Both delay and period are the window plus 1000 ms, so a 5000 ms window prunes every
            // 6000 ms.
            timer.scheduleAtFixedRate(cleanupTask, expiryWindow+EXPIRY_DELAY, expiryWindow+EXPIRY_DELAY);
            // Running the task directly prunes with the new window at once. A cancelled TimerTask
            // cannot be scheduled again, so a fresh task replaces the one just cancelled.
            cleanupTask.run(); // start immediately
            cleanupTask.cancel();

            cleanupTask = new CleanupTask();
            timer.scheduleAtFixedRate(cleanupTask, expiryWindow+EXPIRY_DELAY, expiryWindow+EXPIRY_DELAY);
        }
        long now = System.currentTimeMillis();
        // A future expiryTime is shifted by the change in window. Otherwise expiryTime restarts
        // from now. For example, going from a 0 to a 5000 ms window with a past expiryTime gives
        // now + 5000.
        if (expiryTime > now) {
            expiryTime += expiryWindow-oldWindow;
        } else {
            expiryTime = now + expiryWindow-oldWindow;
        }
    }
}
