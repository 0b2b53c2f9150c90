/*
 * Scans for Bluetooth LE advertisements and turns them into packets for an attached consumer. Scan
 * callbacks only queue raw results. A queue thread parses each result as beacon data or a URL
 * frame and forwards a ProducerPacket with a network id. A scan thread runs a repeating cycle:
 * stop the scan, apply any pending priority, wait, then scan for five minutes. onClaim sets the
 * wait and the pending priority and interrupts that thread. Adapter on/off broadcasts also
 * interrupt it. start2 creates the threads and the receiver, and stop ends them.
 */
package com.norlavik.wifi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidBluetoothSource extends ScanCallback implements WifiSession {
    private long sourceId;
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    private final Context context;
    private volatile ScanThread scanThread;
    private QueueThread queueThread;
    private boolean wasBluetoothEnabled = false;
    private boolean ignoreNewClaims = false;
    private StateReceiver stateReceiver;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;
    private volatile PacketSink<Packet, PriorityPacket> consumer;
    private LinkedBlockingQueue<ScanPacket> packetQueue;
    private volatile Priority currentPriority = Priority.PRIORITY_OFF;

    /**
     * The scan thread waits three times this many milliseconds between scans. The start value of
     * 60,000,000 gives a wait of about 50 hours until a claim lowers it.
     */
    private volatile int sleepBetweenScans = 60000 * 1000;
    /**
     * onClaim writes this under the instance lock. The scan thread reads and clears it under the
     * same lock, so each claim is applied at most once.
     */
    private volatile Priority pendingPriority;
    /**
     * This is read only when a scan is started, so a change waits for the next scan cycle.
     */
    private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

    public AndroidBluetoothSource(Context context) {
        this.context = context;
        this.sourceId = ServiceConfig.getInstance(context).getSourceId();
        // The queue is bounded and holds results between the scan callback and the queue thread.
        this.packetQueue = new LinkedBlockingQueue<>(5000);
    }


    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Only the raw record, RSSI and arrival time are captured here. Parsing is left to the
        // queue thread so the callback returns quickly.
        ScanPacket packet = new ScanPacket(result.getDevice(),
                result.getRssi(),
                System.currentTimeMillis(),
                result.getScanRecord().getBytes());
        // When the queue is full, the whole backlog is discarded rather than the new result, and
        // the packet is offered again to the now-empty queue.
        if (!packetQueue.offer(packet)) {
            logger.debug("packetQueue is full. clearing the whole queue");
            packetQueue.clear();
            if (!packetQueue.offer(packet)) {
                logger.error("couldn't offer packet to queue although it should be empty");
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        logger.debug("starting a bluetooth scan with errorCode: " + errorCode);
        // Interrupting sends the scan thread back to the top of its loop: it stops the scan,
        // applies any pending priority and waits before trying again.
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
        }
    }

    private class QueueThread extends Thread {
        private volatile boolean running = true;

        public QueueThread() {
            super("bluetoothQueueThread");
        }

        @Override
        public void run() {
            // this is a background thread:
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            logger.debug("Started BluetoothQueueThread");
            // The loop ends only after stop clears running. The interrupt that follows wakes
            // take(), the catch swallows it, and the flag is checked again.
            while (running) {
                try {
                    ScanPacket packet = packetQueue.take();
                    String networkId = null;
                    // Beacon parsing is tried first and the URL frame only when it fails. A result
                    // matching neither is dropped.
                    BeaconParser.BeaconData beaconData = BeaconParser.parse(packet.bytes);
                    if (beaconData != null) {
                        // The id has the form uuid.major.minor. Locale.US keeps the upper-casing
                        // independent of the device locale.
                        networkId = (beaconData.uuid + "." + beaconData.major + "." + beaconData.minor).toUpperCase(Locale.US);
                    } else {
                        UrlFrameParser.UrlFrame frame = UrlFrameParser.parseUrl(packet.bytes);
                        if (frame != null) {
                            networkId = frame.url;
                        }
                    }
                    if (networkId == null) {
                        continue;
                    }
                    ProducerPacket pp = new ProducerPacket(sourceId, SessionIds.current(), Networktype.IBEACON, packet.timestamp, 0, packet.rssi, packet.bytes);
                    pp.setNetworkId(networkId);
                    // Only beacon data carries a transmit power. URL-frame packets keep the
                    // default txPower.
                    if (beaconData != null) {
                        pp.txPower = beaconData.txPower;
                    }
                    // With no consumer attached, parsed packets are discarded.
                    if (consumer != null) {
                        consumer.offer(pp);
                    }
                } catch (InterruptedException e) {
                    logger.debug("BluetoothQueueThread interrupted");
                }
            }
            packetQueue.clear();
        }
    }

    private class ScanThread extends Thread {
        private volatile boolean running = true;

        public ScanThread() {
            super("bluetoothScannerThread");
        }

        /**
         * Any failure while stopping is logged and swallowed, so the scan loop keeps running.
         */
        private void stopScan() {
            if (leScanner != null) {
                logger.debug("stopping scan");
                try {
                    leScanner.stopScan(AndroidBluetoothSource.this);
                } catch (Exception e) {
                    logger.warn("stopping scan failed with reason: " + e.getMessage());
                }
            }
        }

        private boolean startScan() {
            // A disabled adapter is switched on only when airplane mode is off. Otherwise no scan
            // is started this cycle.
            if (!adapter.isEnabled()) {
                logger.debug("bluetooth was disabled");
                if (WifiScanSource.isAirplaneModeOff(context)) {
                    adapter.enable();
                } else {
                    return false;
                }
            }
            // The code polls every 100 ms until the adapter supplies an LE scanner. An interrupt
            // during the poll gives up the attempt.
            while (true) {
                leScanner = adapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.debug("was interrupted awaiting bluetooth-on");
                    return false;
                }
            }
            List<ScanFilter> filters = new ArrayList<>();

            // Filters are added only from API level O. Earlier releases get an empty filter list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ScanFilter apple = new ScanFilter.Builder().setManufacturerData(0x004c, new byte[]{}).build();
                filters.add(apple);
                ScanFilter kontakt = new ScanFilter.Builder().setDeviceName("Kontakt").build();
                filters.add(kontakt);
            }

            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(scanMode);
            // A report delay of zero has each result delivered to onScanResult as soon as it is
            // found, not batched.
            builder.setReportDelay(0);
            ScanSettings settings = builder.build();

            try {
                leScanner.startScan(filters, settings, AndroidBluetoothSource.this);
                return true;
            }
            catch (Exception e){
                logger.warn("failed to start scan");
                return false;
            }
        }

        @Override
        public void run() {
            // this is a background thread:
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            logger.debug("Started BluetoothSourceThread");
            while (running) {
                // Every cycle, and every interrupt, starts by stopping the running scan. A new
                // priority or scan mode therefore takes effect on the next start.
                stopScan();
                Priority priority;
                synchronized (AndroidBluetoothSource.this) {
                    priority = pendingPriority;
                    pendingPriority = null;
                }
                if (priority != null) {
                    // A PriorityPacket confirms the applied priority to the consumer before
                    // currentPriority changes.
                    final PriorityPacket pp = new PriorityPacket(priority);
                    pp.setSourceId(sourceId);
                    logger.debug("Finished changing priority to " + priority);
                    if (consumer != null) {
                        consumer.offer(pp);
                    }
                    currentPriority = priority;
                }

                try {
                    // Example waits: NORMAL's 500 gives 1.5 s and BACKGROUND's 30,000 gives 90 s.
                    // An interrupt skips this cycle's scan and restarts the loop.
                    Thread.sleep(sleepBetweenScans * 3);
                } catch (InterruptedException e) {
                    logger.debug("Was interrupted BluetoothSourceThread");
                    continue;
                }
                // Under PRIORITY_OFF the thread only keeps cycling through stop, priority check
                // and wait.
                if (currentPriority == Priority.PRIORITY_OFF) {
                    continue;
                }
                // The five-minute window also runs when the start failed while airplane mode is
                // on, so the loop still waits instead of retrying at once.
                if (startScan() || !WifiScanSource.isAirplaneModeOff(context)) {
                    try {
                        Thread.sleep(300000); // let scan run for 5 minutes
                    } catch (InterruptedException e) {
                        logger.debug("Was interrupted BluetoothSourceThread");
                        continue;
                    }
                    // SCAN_FINISHED is sent only if the adapter is still on after the window.
                    if (!adapter.isEnabled()) {
                        continue;
                    }
                    MetaPacket finished = new MetaPacket(PacketTypes.Meta.EventType.SCAN_FINISHED);
                    finished.setSourceId(sourceId);
                    if (consumer != null) {
                        consumer.offer(finished);
                    }
                }
            }
            // This makes sure no scan keeps reporting to this object after the thread ends.
            stopScan();
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                logger.debug("received new state for adapter: " + state);
                // Only the settled on and off states interrupt the scan thread, so a new cycle
                // starts with the adapter's current state.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    scanThread.interrupt();
                }
            }
        }
    }

    private class ScanPacket {
        BluetoothDevice device;
        int rssi;
        long timestamp;
        byte[] bytes;

        public ScanPacket(BluetoothDevice device, int rssi, long timestamp, byte[] bytes) {
            super();
            this.device = device;
            this.rssi = rssi;
            this.timestamp = timestamp;
            this.bytes = bytes;
        }

    }

    @Override
    public void sendMessage(Message msg) {
        // Takes effect at the next startScan; the current mode is kept when the bundle has no value.
        scanMode = msg.getData().getInt("BLUETOOTH_SCANNING_MODE", scanMode);
    }

    @Override
    public void start2() {
        // A second start while the scan thread is alive does nothing. After stop, a new call
        // builds fresh threads and a new receiver.
        if (scanThread != null && scanThread.isAlive()) {
            return;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        this.adapter = adapter;
        if (adapter == null) {
            logger.error("started, but no BluetoothAdapter available");
            return;
        }
        // Records whether the adapter was on at start, so stop can switch it off again when it was
        // off.
        wasBluetoothEnabled = adapter.isEnabled();
        stateReceiver = new StateReceiver();
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        WifiService.INSTANCE.addSession(this, this);
        queueThread = new QueueThread();
        queueThread.start();
        scanThread = new ScanThread();
        scanThread.start();
        MetaPacket arrived = new MetaPacket(PacketTypes.Meta.EventType.PRODUCER_ARRIVED);
        arrived.setSourceId(sourceId);
        arrived.setSessionId(SessionIds.current());
        // PRODUCER_ARRIVED reaches a consumer only if one was attached before start2.
        if (consumer != null) {
            consumer.offer(arrived);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(PacketSink<? extends Packet, PriorityPacket> consumer, Class<? extends Packet> aspect) {
        // Only the aspect Packet.class is accepted, which is what makes the unchecked cast of the
        // consumer hold.
        Preconditions.checkArgument(Packet.class.equals(aspect));
        this.consumer = (PacketSink<Packet, PriorityPacket>) consumer;
    }

    @Override
    public void detach(PacketSink<? extends Packet, PriorityPacket> consumer) {
        // This check runs only when assertions are enabled. The consumer is cleared either way.
        assert this.consumer.equals(consumer);
        this.consumer = null;
    }

    @Override
    public void onClaim(PriorityPacket packet, PacketSink<? extends Packet, PriorityPacket> packetPacketSink) {
        final Priority newPriority = packet.getPriority();
        // While isActive() is true, claims whose level is below PRIORITY_OPPORTUNISTIC's level are
        // ignored.
        if (newPriority.getLevel() < Priority.PRIORITY_OPPORTUNISTIC.getLevel() && isActive()) {
            logger.debug("ignored new claim");
            return;
        }
        logger.debug("Old sleepBetweenScans: {}, new Priority will be: {}", sleepBetweenScans, newPriority);
        // The mapping is HIGH 0, NORMAL 500, BACKGROUND 30,000, OPPORTUNISTIC and OFF 60,000,000.
        // An unknown priority keeps the old value but still becomes pending.
        switch (newPriority) {
            case PRIORITY_HIGH:
                sleepBetweenScans = 0;
                break;
            case PRIORITY_NORMAL:
                sleepBetweenScans = 500;
                break;
            case PRIORITY_BACKGROUND:
                sleepBetweenScans = 30 * 1000;
                break;
            case PRIORITY_OPPORTUNISTIC:
            case PRIORITY_OFF:
                sleepBetweenScans = 60 * 1000 * 1000;
                break;
            default:
                logger.debug("received unknown priority: " + newPriority);
        }
        synchronized (this) {
            pendingPriority = newPriority;
        }
        // abort current scan
        if (scanThread != null) {
            // The interrupt makes the scan thread pick up the pending priority now, not after its
            // current wait.
            if (scanThread.isAlive()) {
                scanThread.interrupt();
            } else {
                logger.debug("AndroidBluetoothSource running although no thread is available");
            }
        }
    }

    @Override
    public void stop() {
        // Calling stop on a source that was not started, or was already stopped, does nothing.
        if (scanThread == null || !scanThread.isAlive()) {
            return;
        }
        scanThread.running = false;
        scanThread.interrupt();
        context.unregisterReceiver(stateReceiver);
        // The queue thread is woken after running is cleared, so its take() returns and the loop
        // ends. The thread then clears the queue.
        queueThread.running = false;
        queueThread.interrupt();
        final MetaPacket departed = new MetaPacket(PacketTypes.Meta.EventType.PRODUCER_LEFT);
        departed.setSourceId(sourceId);
        if (consumer != null) {
            consumer.offer(departed);
        }
        // Bluetooth is switched back off only if it was off when start2 ran.
        if (!wasBluetoothEnabled) {
            logger.debug("disabling bluetooth because it was disabled when Acme Positioning was started");
            adapter.disable();
        }
    }

    @Override
    public long getLastActivity() {
        return sourceId;
    }


    @Override
    public synchronized boolean isActive() {
        // This reports the flag set by setSuspended, which onClaim checks before applying a
        // low-level claim.
        return ignoreNewClaims;
    }

    @Override
    public synchronized void setSuspended(boolean suspend) {
        this.ignoreNewClaims = suspend;
    }
}
