/*
 * Drives Wi-Fi scanning. A scanner thread calls WifiManager.startScan in a cycle set by the
 * current priority. A receiver turns each results broadcast into ProducerPackets plus a
 * SCAN_FINISHED packet on the executor, and that task also schedules the next scan. onClaim sets
 * the interval and a pending priority, then interrupts the thread to apply it; from Android 9 the
 * interval is at least 30000 ms. start2 checks permissions and registers; stop reverses this and
 * turns Wi-Fi off if it was off at start.
 */
package com.norlavik.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.norlavik.model.Networktype;
import com.norlavik.packet.Packet;
import com.norlavik.packet.PacketSink;
import com.norlavik.service.ServiceConfig;
import com.norlavik.service.SessionIds;
import com.norlavik.util.MacAddresses;
import com.norlavik.wifi.packets.MetaPacket;
import com.norlavik.wifi.packets.PacketTypes;
import com.norlavik.wifi.packets.PriorityPacket;
import com.norlavik.wifi.packets.ProducerPacket;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiScanSource implements WifiSession {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private Context context;
    private WifiManager wifiManager;
    /**
     * Runs result processing, so the broadcast receiver returns quickly.
     */
    private ExecutorService executor;
    private volatile WifiScannerThread scanThread;
    private volatile PacketSink<Packet, PriorityPacket> sink;
    private volatile Priority pendingPriority;
    private boolean wasWifiEnabled = false;
    private boolean locked = false;
    private volatile Priority currentPriority = Priority.PRIORITY_OFF;
    /**
     * Used twice: the results task waits this long before the next scan, and the scanner thread
     * waits three times this plus 4000 ms. BACKGROUND gives 30000 ms and 94000 ms.
     */
    private volatile int sleepBetweenScans = 60000000;
    private long sourceAge;


    public WifiScanSource(ExecutorService executor, Context context) {
        this.executor = executor;
        this.context = context;
        sourceAge = ServiceConfig.getInstance(context).getSourceId();
    }

    public static boolean isAirplaneModeOff(Context context) {
        boolean airplaneModeOff;
        // Before API 17 the flag is read from Settings.System. A missing setting defaults to 0 and
        // counts as airplane mode off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneModeOff = 0 == Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        } else {
            airplaneModeOff = 0 == Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }
        return airplaneModeOff;
    }

    @Override
    public void sendMessage(final Message msg) {
    }

    @Override
    public void start2() {
        // A second start2 while the scan thread is alive does nothing.
        if (scanThread != null && scanThread.isAlive())
            return; // already started

        // Returns before registering anything, so a later stop stays a no-op.
        if (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_DENIED) {
            LOG.debug("No CHANGE_WIFI_STATE permission, not going to start AndroidWifiSource");
            return;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED) {
            LOG.debug("No ACCESS_WIFI_STATE permission, not going to start AndroidWifiSource");
            return;
        }

        context.registerReceiver(scanReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Obtained from the application context.
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Captured so that stop turns Wi-Fi off only if it was off at start.
        wasWifiEnabled = wifiManager.isWifiEnabled();

        scanThread = new WifiScannerThread();
        scanThread.start();
        WifiService.INSTANCE.addSession(this, this);

        LOG.debug("started");

        MetaPacket metaPacket = new MetaPacket(PacketTypes.Meta.EventType.PRODUCER_ARRIVED);
        metaPacket.setSourceId(sourceAge);
        metaPacket.setSessionId(SessionIds.current());
        if (sink != null)
            sink.offer(metaPacket);
    }

    @Override
    public void stop() {
        if (scanThread == null || !scanThread.isAlive())
            return; // already stopped

        // Unregistered first so no new results tasks are queued after stop.
        context.unregisterReceiver(scanReceiver);
        scanThread.running = false;
        scanThread.interrupt();
        LOG.debug("stopped");
        MetaPacket metaPacket = new MetaPacket(PacketTypes.Meta.EventType.PRODUCER_LEFT);
        metaPacket.setSourceId(sourceAge);
        if (sink != null)
            sink.offer(metaPacket);

        // Removes the session that start2 added.
        WifiService.INSTANCE.removeSession(this, this);

        if (!wasWifiEnabled) {
            LOG.debug("disabling wifi because it was disabled when Wayfield was started");
            wifiManager.setWifiEnabled(false);
        }
    }

    @Override
    public void attach(final PacketSink<? extends Packet, PriorityPacket> newSink,
                       final Class<? extends Packet> acceptedClass) {
        Preconditions.checkArgument(Packet.class.equals(acceptedClass));
        // XXX get rid of cast
        sink = (PacketSink<Packet, PriorityPacket>) newSink;
    }

    @Override
    public void detach(final PacketSink<? extends Packet, PriorityPacket> detachedSink) {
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

        // The scanner thread cycle is three times these values plus 4000 ms, so NORMAL gives 5500
        // ms. An unknown priority keeps the old interval but is still stored as pending.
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

        synchronized (this) {
            pendingPriority = newPriority;
        }

        // throttle wifi scans
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sleepBetweenScans < 30000) {
            // Applied after the switch, so on API 28+ HIGH and NORMAL also become 30000 ms. The
            // pending priority and its PriorityPacket still name the original priority.
            sleepBetweenScans = 30000;
            LOG.debug("android 9 - throttle wifi scans");
        }

        // The interrupt ends the thread's sleep, so the new priority is published and a scan
        // triggered immediately.
        if (scanThread != null) {
            if (scanThread.isAlive())
                scanThread.interrupt();
            else
                LOG.debug("AndroidWifiSource running although no thread is available");
        }
    }


    @Override
    public long getLastActivity() {
        return sourceAge;
    }

    private final BroadcastReceiver scanReceiver = new ScanReceiver();

    private class ScanReceiver extends BroadcastReceiver {

        /**
         * Only the most recent results task is tracked; each new broadcast cancels the previous
         * one.
         */
        private Future<?> pendingScan;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Without fine or coarse location permission, the results are ignored and this
            // receiver schedules no follow-up scan; only the scanner thread keeps triggering
            // scans.
            boolean locationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!locationPermissionGranted) {
                LOG.debug("received scan results before location permission was granted");
                return;
            }

            boolean scanOK = true;
            // EXTRA_RESULTS_UPDATED is read only from API 23; older versions treat every broadcast
            // as successful.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanOK = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            }

            if (!scanOK) {
                LOG.debug("received wifi scan was not successful");
            }

            final boolean success = scanOK;

            final List<ScanResult> results = wifiManager.getScanResults();

            if (pendingScan != null) {
                // cancel(true) interrupts an older task still sleeping, so only the newest chain
                // of follow-up scans survives.
                pendingScan.cancel(true);
            }

            pendingScan = executor.submit(new Runnable() {

                @Override
                public void run() {

                    // Each result becomes a packet keyed by its BSSID as a long, with its level,
                    // its channel from the frequency, and the processing time as the timestamp.
                    if (success && results != null) {
                        LOG.debug("got {} results", results.size());
                        for (ScanResult scanResult : results) {
                            int channel = Frequencies.toChannel(scanResult.frequency);
                            ProducerPacket producer = new ProducerPacket(sourceAge, SessionIds.current(), Networktype.WLAN, System.currentTimeMillis(), MacAddresses.macToLong(scanResult.BSSID), scanResult.level, null);
                            producer.setChannel(channel);
                            producer.setName(scanResult.SSID);
                            if (sink != null)
                                sink.offer(producer);
                        }

                        MetaPacket metaPacket = new MetaPacket(PacketTypes.Meta.EventType.SCAN_FINISHED);
                        metaPacket.setSourceId(sourceAge);
                        if (sink != null)
                            sink.offer(metaPacket);
                    }
                    try {
                        // This wait followed by startScan makes each results broadcast schedule
                        // the next scan.
                        Thread.sleep(sleepBetweenScans);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns without starting a scan.
                        Thread.currentThread().interrupt();
                        return;
                    }

                    if (!wifiManager.startScan()) {
                        LOG.debug("start wifi scan failed");
                    }
                }
            });
        }
    }


    private class WifiScannerThread extends Thread {

        private volatile boolean running = true;

        public WifiScannerThread() {
            super("wifiScannerThread");
        }

        @Override
        public void run() {
            LOG.debug("Started WifiSourceThread");

            // Ends only after stop clears running and interrupts the sleep.
            while (running) {
                Priority priority;
                // Takes and clears under the same monitor that onClaim writes under.
                synchronized (WifiScanSource.this) {
                    priority = pendingPriority;
                    pendingPriority = null;
                }
                if (priority != null) {
                    PriorityPacket priorityPacket = new PriorityPacket(priority);
                    priorityPacket.setSourceId(sourceAge);
                    LOG.debug("Finished changing priority to " + priority);
                    if (sink != null)
                        sink.offer(priorityPacket);

                    currentPriority = priority;
                }

                // With PRIORITY_OFF, the thread only sleeps.
                if (currentPriority != Priority.PRIORITY_OFF) {
                    boolean airplaneModeOff = isAirplaneModeOff(context);
                    if (airplaneModeOff) {
                        // Wi-Fi that was switched off is turned back on before each scan while the
                        // priority is not OFF and airplane mode is off.
                        if (!wifiManager.isWifiEnabled()) {
                            LOG.debug("enabling Wifi again");
                            wifiManager.setWifiEnabled(true);
                        }
                        LOG.debug("Triggering scan WifiSourceThread");

                        boolean success = wifiManager.startScan();
                        if (!success) {
                            LOG.debug("start wifi scan failed");
                        }
                    }
                }

                try {
                    // int arithmetic; the largest value, 60000000 × 3 + 4000 = 180004000, fits. An
                    // interrupt ends the sleep early and the loop continues.
                    long sleep = sleepBetweenScans * 3 + 4000;
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    LOG.debug("Was interrupted WifiSourceThread");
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
