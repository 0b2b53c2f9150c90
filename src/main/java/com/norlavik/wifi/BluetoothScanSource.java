/*
 * Scans for Bluetooth LE devices and turns beacon advertisements into ProducerPackets for the
 * attached sink. onLeScan only puts raw results into a bounded queue; a second thread takes them,
 * parses them with BeaconParser and offers packets. onClaim maps a priority to a sleep interval,
 * stores it as pending and interrupts the scanner thread. That thread applies the priority, echoes
 * a PriorityPacket and scans about 4 s per cycle. If a scan yields no callback, the adapter is
 * reset once. start2 sets up the receiver, session and both threads; stop ends the threads.
 */
package com.norlavik.wifi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.Process;

import com.norlavik.model.Networktype;
import com.norlavik.packet.Packet;
import com.norlavik.packet.PacketSink;
import com.norlavik.service.ServiceConfig;
import com.norlavik.service.SessionIds;
import com.norlavik.wifi.packets.MetaPacket;
import com.norlavik.wifi.packets.PacketTypes;
import com.norlavik.wifi.packets.PriorityPacket;
import com.norlavik.wifi.packets.ProducerPacket;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothScanSource implements WifiSession,
        BluetoothAdapter.LeScanCallback {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final Context context;
    /**
     * Monitor that resetBluetoothStack waits on and that BluetoothStateReceiver notifies once the
     * adapter reaches STATE_ON or STATE_OFF.
     */
    private final Object stateLock = new Object();
    private BluetoothAdapter adapter;
    /**
     * Volatile because both worker threads read it while attach and detach replace it; every use
     * checks it for null first.
     */
    private volatile PacketSink<Packet, PriorityPacket> sink;
    private BluetoothStateReceiver stateReceiver;
    /**
     * Captured in start2 so that stop turns the adapter off only if it was off at start.
     */
    private boolean wasBluetoothEnabled = false;
    /**
     * Suspension flag written by setSuspended and read through isActive. While it is true, onClaim
     * drops claims whose level is below PRIORITY_OPPORTUNISTIC.
     */
    private boolean locked = false;
    /**
     * Handoff from onClaim to the scanner thread, swapped under this object's monitor; null means
     * no change is waiting.
     */
    private volatile Priority pendingPriority;
    /**
     * Priority last applied by the scanner thread; PRIORITY_OFF makes its loop sleep without
     * scanning.
     */
    private volatile Priority currentPriority = Priority.PRIORITY_OFF;
    private volatile BluetoothScannerThread scannerThread;
    private BluetoothQueueThread queueThread;
    /**
     * Base interval in ms; the scanner sleeps three times this between scans. The initial 60000000
     * gives 180000000 ms, about 50 hours, so the thread effectively waits for an interrupt.
     */
    private volatile int sleepBetweenScans = 60000000;
    /**
     * Source id from ServiceConfig, stamped on every packet and returned by getLastActivity.
     */
    private long sourceAge;
    /**
     * Set by every onLeScan callback and cleared right after a scan starts, so the scanner can
     * tell whether the scan produced anything.
     */
    private volatile boolean scanSeen = true;
    private LinkedBlockingQueue<BluetoothScanResult> packetQueue;

    public BluetoothScanSource(final Context context) {
        this.context = context;
        sourceAge = ServiceConfig.getInstance(context).getSourceId();
        packetQueue = new LinkedBlockingQueue<BluetoothScanResult>(5000);
    }

    @Override
    public void sendMessage(final Message msg) {
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         final byte[] scanRecord) {
        // Marked before queuing so the 4 s watchdog sees the callback even if the result is later
        // dropped.
        scanSeen = true;
        BluetoothScanResult scanResult = new BluetoothScanResult(device, rssi, System.currentTimeMillis(), scanRecord);
        // offer never blocks the callback thread. When all 5000 slots are full, the whole backlog
        // is discarded rather than only the oldest entry, and then the result is queued again.
        if (!packetQueue.offer(scanResult)) {
            LOG.debug("packetQueue is full. clearing the whole queue");
            packetQueue.clear();
            if (!packetQueue.offer(scanResult)) {
                //this should not happen since we just emptied the queue
                LOG.error("couldn't offer packet to queue although it should be empty");
            }
        }

    }

    @Override
    public void start2() {
        // A second start2 while the scanner thread is alive does nothing.
        if (scannerThread != null && scannerThread.isAlive())
            return; // already started

        // Without an adapter, nothing is registered or started, and stop stays a no-op because
        // scannerThread remains null.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LOG.error("started, but no BluetoothAdapter available");
            return;
        }

        wasBluetoothEnabled = adapter.isEnabled();

        // The receiver both wakes the reset wait on stateLock and interrupts the scanner thread.
        stateReceiver = new BluetoothStateReceiver();
        context.registerReceiver(stateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        WifiService.INSTANCE.addSession(this, this);

        queueThread = new BluetoothQueueThread();
        queueThread.start();

        scannerThread = new BluetoothScannerThread();
        scannerThread.start();


        // PRODUCER_ARRIVED reaches only a sink attached before start2 is called.
        MetaPacket metaPacket = new MetaPacket(PacketTypes.Meta.EventType.PRODUCER_ARRIVED);
        metaPacket.setSourceId(sourceAge);
        metaPacket.setSessionId(SessionIds.current());
        if (sink != null) {
            sink.offer(metaPacket);
        }
    }

    @Override
    public void stop() {
        // stop does nothing unless the scanner thread is alive.
        if (scannerThread == null || !scannerThread.isAlive())
            return; // already stopped

        // Clearing the flag and interrupting ends any sleep; the loop's continue then sees running
        // false, exits and stops the scan.
        scannerThread.running = false;
        scannerThread.interrupt();
        context.unregisterReceiver(stateReceiver);

        // The interrupt breaks queueThread out of take(); its loop then exits and clears the
        // queue.
        queueThread.running = false;
        queueThread.interrupt();

        MetaPacket metaPacket = new MetaPacket(PacketTypes.Meta.EventType.PRODUCER_LEFT);
        metaPacket.setSourceId(sourceAge);
        if (sink != null)
            sink.offer(metaPacket);

        // Restores the adapter to off if it was off when start2 ran.
        if (!wasBluetoothEnabled) {
            LOG.debug("disabling bluetooth because it was disabled when Wayfield was started");
            adapter.disable();
        }
    }

    @Override
    public void attach(final PacketSink<? extends Packet, PriorityPacket> newSink,
                       final Class<? extends Packet> acceptedClass) {
        // Any accepted class other than Packet.class throws IllegalArgumentException.
        Preconditions.checkArgument(Packet.class.equals(acceptedClass));
        // XXX get rid of cast
        sink = (PacketSink<Packet, PriorityPacket>) newSink;
    }

    @Override
    public void detach(final PacketSink<? extends Packet, PriorityPacket> detachedSink) {
        // This check runs only with assertions enabled; the sink is cleared either way.
        assert (sink.equals(detachedSink));
        sink = null;
    }


    @Override
    public void onClaim(PriorityPacket claim, PacketSink<? extends Packet, PriorityPacket> claimer) {

        Priority newPriority = claim.getPriority();

        // Lower-level claims are dropped while the source is suspended.
        if (newPriority.getLevel() < Priority.PRIORITY_OPPORTUNISTIC.getLevel() && isActive()) {
            LOG.debug("ignored new claim");
            return;
        }

        LOG.debug("Old sleepBetweenScans: {}, new Priority will be: {}",
                sleepBetweenScans, newPriority);

        // The scanner sleeps three times these values: 0 ms for HIGH, 1500 ms for NORMAL and 90000
        // ms for BACKGROUND. An unknown priority keeps the old interval but is still stored as
        // pending.
        switch (newPriority) {
            case PRIORITY_HIGH:
                sleepBetweenScans = 0;
                break;
            case PRIORITY_NORMAL:
                sleepBetweenScans = 500;
                break;
            case PRIORITY_BACKGROUND:
                sleepBetweenScans = 30000;
                break;
            case PRIORITY_OPPORTUNISTIC:
                sleepBetweenScans = 60000000;
                break;
            case PRIORITY_OFF:
                sleepBetweenScans = 60000000;
                break;
            default:
                LOG.debug("received unknown priority: " + newPriority);
        }

        // Same monitor the scanner thread uses when it takes and clears pendingPriority.
        synchronized (this) {
            pendingPriority = newPriority;
        }

        // The interrupt ends the scanner's current sleep or scan window, so it restarts its loop
        // and applies the new priority at once.
        if (scannerThread != null) {
            if (scannerThread.isAlive())
                scannerThread.interrupt();
            else
                LOG.debug("AndroidBluetoothSource running although no thread is available");
        }
    }


    @Override
    public long getLastActivity() {
        // Returns the source id, not a time.
        return sourceAge;
    }


    private class BluetoothScannerThread extends Thread {

        /**
         * Cleared only by stop.
         */
        private volatile boolean running = true;
        private long lastResetMillis = 0;
        /**
         * Never decremented, so each scanner thread resets the stack at most once; a new thread
         * after restart starts again at 0.
         */
        private int resetCount = 0;

        public BluetoothScannerThread() {
            super("bluetoothScannerThread");
        }

        /**
         * resets the bluetooth stack once, at most once per minute
         */
        private void resetBluetoothStack() {
            if (resetCount < 1) {
                // lastResetMillis starts at 0, so the first reset is never held back by the time
                // check.
                if (lastResetMillis + 60000 <= System.currentTimeMillis()) {
                    adapter.disable();
                    synchronized (stateLock) {
                        try {
                            // Blocks until the state receiver reports the adapter on or off. The
                            // receiver's following interrupt can also cut short the 10 s recovery
                            // sleep in run.
                            stateLock.wait();
                        } catch (InterruptedException e) {
                            LOG.debug("interrupted while waiting for bluetooth stack reset", e);
                        }
                    }
                    resetCount++;
                    lastResetMillis = System.currentTimeMillis();
                    return;
                }

            }
            // even though bluetooth stack did not work, we should not repeatedly try to reset it. 
            // therefore, we say that bluetooth worked.
            scanSeen = true;
            LOG.debug("didn't reset bluetooth stack because it has been reset already");

        }

        private void stopScan() {
            LOG.debug("stopping scan");
            // Called at the top of every cycle, whether or not a scan is active.
            adapter.stopLeScan(BluetoothScanSource.this);
        }

        private boolean startScan() {
            // If the adapter is off, it is turned on here, which is also how it comes back after a
            // reset.
            if (!adapter.isEnabled()) {
                LOG.debug("bluetooth was disabled");
                adapter.enable();
            }

            // Retries every 100 ms with no limit; only success or an interrupt ends the loop, and
            // false makes run start its next cycle.
            while (!adapter.startLeScan(BluetoothScanSource.this)) {
                LOG.debug("couldn't start LeScan - retrying");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOG.debug("interrupted while restarting scan", e);
                    return false;
                }
            }
            return true;
        }

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            LOG.debug("Started BluetoothSourceThread");

            while (running) {
                stopScan();

                Priority priority;
                // Taking and clearing together means each change is published only once.
                synchronized (BluetoothScanSource.this) {
                    priority = pendingPriority;
                    pendingPriority = null;
                }
                if (priority != null) {
                    // Confirms the applied priority to the sink.
                    PriorityPacket priorityPacket = new PriorityPacket(priority);
                    priorityPacket.setSourceId(sourceAge);
                    LOG.debug("Finished changing priority to " + priority);
                    if (sink != null)
                        sink.offer(priorityPacket);

                    currentPriority = priority;
                    // Prevents a missed callback from an earlier cycle from counting against the
                    // new priority.
                    scanSeen = true;
                }

                try {
                    // An interrupt from onClaim, the state receiver or stop skips scanning and
                    // goes straight back to the running check.
                    Thread.sleep(sleepBetweenScans * 3);
                } catch (InterruptedException e) {
                    LOG.debug("Was interrupted BluetoothSourceThread");
                    continue;
                }

                if (currentPriority != Priority.PRIORITY_OFF) {
                    // Airplane-mode check shared with WifiScanSource.
                    boolean airplaneModeOff = WifiScanSource.isAirplaneModeOff(context);
                    if (airplaneModeOff) {
                        if (!startScan()) {
                            continue;
                        }
                        // Cleared only after the scan has started, so any onLeScan during the next
                        // 4 s sets it again.
                        scanSeen = false;
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            LOG.debug("Was interrupted BluetoothSourceThread");
                            continue;
                        }
                        // No callback at all within 4 s: reset the stack, allow 10 s to recover,
                        // and start a new cycle without SCAN_FINISHED.
                        if (!scanSeen) {
                            LOG.debug("bluetooth stack seems to be dead - resetting");
                            resetBluetoothStack();
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                LOG.debug("interrupted while waiting for bluetooth stack to recover from reset", e);
                                continue;
                            }
                            continue;
                        }

                        // The scan keeps running until stopScan at the top of the next cycle, so
                        // each scan lasts about 4 s.
                        MetaPacket metaPacket = new MetaPacket(PacketTypes.Meta.EventType.SCAN_FINISHED);
                        metaPacket.setSourceId(sourceAge);
                        if (sink != null)
                            sink.offer(metaPacket);

                    } else {
                        // Airplane mode on: wait the same 4 s without scanning.
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            LOG.debug("Was interrupted BluetoothSourceThread");
                        }
                    }
                }
            }
            // Stops a scan that may still be running after the loop ends.
            stopScan();
        }
    }

    private class BluetoothQueueThread extends Thread {

        private volatile boolean running = true;

        public BluetoothQueueThread() {
            super("bluetoothQueueThread");
        }

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            LOG.debug("Started BluetoothQueueThread");

            while (running) {

                try {
                    // Blocks until a result is queued or the thread is interrupted.
                    BluetoothScanResult scanResult = packetQueue.take();
                    BeaconParser.BeaconData beaconData = BeaconParser.parse(scanResult.scanRecord);
                    // Records that are not beacons are silently dropped.
                    if (beaconData == null) {
                        continue;
                    }

                    String uuid = beaconData.uuid;
                    int major = beaconData.major;
                    int minor = beaconData.minor;

                    // For example, UUID 00000000-0000-0000-0000-00000000abcd with major 1 and
                    // minor 2 gives "00000000-0000-0000-0000-00000000ABCD.1.2".
                    String id = (uuid + "." + major + "." + minor).toUpperCase(Locale.US);
                    // Every beacon packet gets producerId 0; the beacon is identified only by its
                    // name.
                    long producerId = 0;
                    int rssi = scanResult.rssi;
                    // Uses the capture time from onLeScan, not the time of processing.
                    long timeMillis = scanResult.timestamp;
                    ProducerPacket producerPacket = new ProducerPacket(sourceAge, SessionIds.current(), Networktype.IBEACON, timeMillis, producerId, rssi, scanResult.scanRecord);
                    producerPacket.setName(id);
                    producerPacket.txPower = beaconData.txPower;
                    if (sink != null)
                        sink.offer(producerPacket);

                } catch (InterruptedException e) {
                    LOG.debug("BluetoothQueueThread interrupted");
                }
            }
            // Drops unprocessed results once the thread exits.
            packetQueue.clear();
        }
    }


    /**
     * Carries the callback arguments plus the capture time from the callback thread to the queue
     * thread.
     */
    private class BluetoothScanResult {

        BluetoothDevice device;
        int rssi;
        long timestamp;
        byte[] scanRecord;

        public BluetoothScanResult(BluetoothDevice device, int rssi, long timestamp, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.timestamp = timestamp;
            this.scanRecord = scanRecord;
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Reads 0 when the extra is missing.
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                LOG.debug("received new state for adapter: " + newState);
                // Intermediate TURNING states are ignored; only the end states wake the reset
                // wait.
                if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_ON) {
                    synchronized (stateLock) {
                        stateLock.notifyAll();
                    }
                    // Also ends the scanner's current sleep so it starts a fresh cycle.
                    scannerThread.interrupt();
                }
            }
        }

    }

    /**
     * Synchronized with setSuspended so every thread sees the latest flag.
     */
    @Override
    public synchronized boolean isActive() {
        return locked;
    }

    @Override
    public synchronized void setSuspended(boolean suspended) {
        locked = suspended;
    }
}
