/*
 * Tracks wifi producers, priority claims and sessions for the whole process through one packet
 * bus. The constructor attaches a hub listener and handlers for meta, producer and priority
 * packets, and sessions attach their own sinks through addSession. Meta packets mark producers
 * active or inactive and collect per-producer scan rounds, emitting a global SCAN_FINISHED once
 * every active producer has finished one. Priority packets for a nonzero producer id update that
 * producer and republish the hub priority, while id 0 packets set the remote priority and reach
 * local listeners. Claims push the lowest-level claimed priority onto the bus through
 * requestPriorityUpdate, and each producer state is guarded by its own monitor.
 */
package com.norlavik.wifi;

import com.norlavik.packet.Packet;
import com.norlavik.packet.PacketBus;
import com.norlavik.packet.PacketHandler;
import com.norlavik.packet.PacketSink;
import com.norlavik.packet.PacketSubscriber;
import com.norlavik.wifi.packets.MetaPacket;
import com.norlavik.wifi.packets.PacketTypes;
import com.norlavik.wifi.packets.PriorityPacket;
import com.norlavik.wifi.packets.ProducerPacket;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton within process.
 */
public enum WifiService {

    /**
     * The sole constant; creating it runs the constructor once, so every handler is wired to the
     * bus before any caller can use INSTANCE.
     */
    INSTANCE;
    /**
     * The anonymous object's enclosing class is WifiService, so the logger takes this class's name
     * without writing it out.
     */
    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Cached pool of named daemon threads, so its idle threads never keep the JVM from exiting;
     * the decorator makes submissions return ListenableFutures.
     */
    public static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("WifiServiceExecutor-%d").setDaemon(true).build()));

    /**
     * A synchronized set in which we also don't prevent garbage collection of one of its claims.
     */
    private final Set<Claim> claims = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Claim, Boolean>()));

    /**
     * Sessions registered through addSession; the synchronized wrapper keeps concurrent add and
     * remove calls from corrupting the list.
     */
    private final List<WifiSession> sessions = Collections.synchronizedList(Lists.<WifiSession>newArrayList());

    /**
     * Producer states keyed by producer id; entries are added only through getOrCreateProducer and
     * never removed in this class, and each state's fields are read and written under that state's
     * own monitor.
     */
    private final ConcurrentHashMap<Long, ProducerState> producers = new ConcurrentHashMap<>();

    /**
     * Spare producer state per thread, offered to the producer map by getOrCreateProducer.
     */
    private final ThreadLocal<ProducerState> localProducer = new ThreadLocal<ProducerState>() {
        // Each thread starts with one spare state; getOrCreateProducer replaces the spare only
        // after the map has kept it.
        @Override
        protected ProducerState initialValue() {
            return createProducerState();
        }

        protected ProducerState createProducerState() {
            return new ProducerState();
        }
    };

    /**
     * Priority last received for producer id 0.
     */
    private volatile Priority remotePriority = Priority.PRIORITY_OFF;

    /**
     * Priority last announced by the hub, computed from the priorities of its children.
     */
    private Priority hubPriority = Priority.PRIORITY_OFF;

    /**
     * Started whenever the priority for producer id 0 changes.
     */
    private final CopyOnWriteArrayList<Startable> priorityListeners = Lists.newCopyOnWriteArrayList();

    /**
     * Bus shared by every handler in this class and by each session sink; HubPriorityListener
     * receives child priorities and confirmations over it.
     */
    private final PacketBus<Packet, PriorityPacket> packetBus = new PacketBus<>();

    private final MetaPacketHandler metaTracker;

    private final ProducerLockHandler lockHandler;

    private final WifiPool wifiPool;

    private final PriorityUpdateHandler priorityUpdater;

    private final PriorityBroadcaster priorityBroadcaster;

    /**
     * The hub listener goes straight into the bus's sink list, while the handlers attach by packet
     * type; WifiPool and ProducerLockHandler both subscribe to ProducerPacket.
     */
    WifiService () {
        //Add some default listeners to handle maintenance.
        HubPriorityListener hubPriorityListener = new HubPriorityListener();
        packetBus.getSinks().add(hubPriorityListener);
        //Handle the producer meta packets
        metaTracker = new MetaPacketHandler();
        metaTracker.attach(packetBus, MetaPacket.class);
        lockHandler = new ProducerLockHandler();
        lockHandler.attach(packetBus, ProducerPacket.class);
        // WifiPool must exist before any createClaim call, since claims call refreshReservations
        // on it.
        wifiPool = new WifiPool();
        wifiPool.attach(packetBus, ProducerPacket.class);
        //Respond to priority messages
        priorityUpdater = new PriorityUpdateHandler();
        priorityUpdater.attach(packetBus, PriorityPacket.class);
        //Broadcast priorities to locally interested parties
        priorityBroadcaster = new PriorityBroadcaster();
        priorityBroadcaster.attach(packetBus, PriorityPacket.class);
    }

    /**
     * Each producer's monitor is held while checking active, so a flag being changed by
     * MetaPacketHandler is read consistently; the list records which producers were active at that
     * moment.
     */
    public ImmutableList<ProducerState> getActiveProducers() {
        ImmutableList.Builder builder = ImmutableList.builder();
        for (ProducerState producer : producers.values()) {
            synchronized (producer) {
                if (producer.active) {
                    builder.add(producer);
                }
            }
        }
        return builder.build();
    }

    /**
     * The sink is attached for all Packet types before the session is recorded; removeSession
     * undoes both steps with the same pair of arguments.
     */
    public void addSession(WifiSession session, PacketSubscriber<Packet, PriorityPacket> sink) {
        packetBus.attach(sink, Packet.class);
        sessions.add(session);
    }

    /**
     * Claims are weakly referenced in the claim set, so the caller must keep a reference
     * to the claim as long as it is needed.
     */
    public Claim createClaim(int bufferMilliseconds, Priority priority) {
        Preconditions.checkArgument(bufferMilliseconds >= 0, "WifiPool must buffer >= 0 ms.");
        Claim claim = new Claim(bufferMilliseconds);
        // The claim must be in the set before refreshReservations runs so the pool counts its
        // buffer; the priority is requested only after that.
        claims.add(claim);
        wifiPool.refreshReservations();
        claim.requestPriority(priority);
        return claim;
    }

    /**
     * Strict and null-safe: true only when both are non-null and before has the smaller level, so
     * equal levels or a null on either side give false; levels 1 and 3 give true, 3 and 3 give
     * false.
     */
    public static boolean isOrderedBefore(Priority before, Priority after) {
        return before != null && after != null && before.getLevel() < after.getLevel();
    }

    public void removeSession(WifiSession session, PacketSubscriber<Packet, PriorityPacket> sink) {
        packetBus.detach(sink);
        sessions.remove(session);
    }

    protected ImmutableSet<Claim> getClaims() {
        // Iterating a synchronized set requires holding its lock, so the copy is made under it;
        // claims already cleared by garbage collection do not appear.
        synchronized (claims) {
            return ImmutableSet.copyOf(claims);
        }
    }

    protected PacketBus<Packet, PriorityPacket> getPacketBus() {
        return packetBus;
    }

    /**
     * Starts at PRIORITY_OFF and keeps any claim priority with a smaller level, so the result is
     * the lowest level among claims; with no claims, or none below PRIORITY_OFF's level, it stays
     * PRIORITY_OFF, and null claim priorities are skipped by isOrderedBefore.
     */
    private Priority computeClaimedPriority() {
        Priority p = Priority.PRIORITY_OFF;
        for (Claim c : getClaims()) {
            Priority a = c.priority;
            if (isOrderedBefore(a, p)) {
                p = a;
            }
        }
        LOG.info("Claims changed priority to: {} because of claims {}.", p, claims);
        return p;
    }

    /**
     * Removes the claim, refreshes pool reservations without it, then recomputes and sends the
     * claimed priority asynchronously.
     */
    protected void removeClaim(Claim claim) {
        claims.remove(claim);
        wifiPool.refreshReservations();
        requestPriorityUpdate();
    }

    protected void requestPriorityUpdate() {
        // Runs on a new thread, so the caller returns before the claims are read and the result is
        // sent; two quick calls may finish in either order.
        new Thread("RequestPriorityFromClaimsThread") {
            @Override
            public void run() {
                final Priority requested = INSTANCE.computeClaimedPriority();
                LOG.info("Requesting new Priority {}", requested);
                priorityBroadcaster.sendPriority(requested);
            }
        }.start();
    }

    /**
     * Returns null for an unknown id; the source is read under the producer's monitor because
     * MetaPacketHandler writes it under the same lock.
     */
    String getProducerSource(long id) {
        ProducerState producerState = producers.get(id);
        if (producerState == null) return null;
        synchronized (producerState) {
            return producerState.source;
        }
    }

    /**
     * Returns the broadcaster's live list, so listeners added to it receive every later id 0
     * priority.
     */
    protected CopyOnWriteArrayList<PriorityListener> getBroadcastListeners() {
        return priorityBroadcaster.listeners;
    }

    /**
     * Starts at PRIORITY_HIGH and takes any active producer priority with a larger level, so the
     * result is the highest level among active producers and never below PRIORITY_HIGH's level;
     * with no active producers it is PRIORITY_HIGH.
     */
    private Priority computeHubPriority() {
        Priority p = Priority.PRIORITY_HIGH;
        for (ProducerState e : getActiveProducers()) {
            synchronized (e) {
                Priority a = e.priority;
                if (isOrderedBefore(p, a)) {
                    p = a;
                }
            }
        }
        return p;
    }

    /**
     * The id must be non-null, since comparing it with 0L unboxes it; id 0 addresses all producers
     * and yields null.
     */
    ProducerState getOrCreateProducer(Long producerId) {
        if (producerId == 0L) {
            return null;
        }
        ProducerState producer = localProducer.get();
        // Offers the thread's spare state; if another state already owns the id it is returned and
        // the spare waits for the next call, otherwise the spare stays in the map and the thread
        // receives a fresh one.
        ProducerState previous = producers.putIfAbsent(producerId, producer);
        if (previous != null) {
            return previous;
        }
        localProducer.set(new ProducerState());
        producer.id = producerId;
        return producer;
    }

    /**
     * Records the priority each child sink reports and combines them into the hub priority; a
     * change is returned as a new packet, while an unchanged result is confirmed back to that
     * child.
     */
    private class HubPriorityListener
            implements PacketListener<Packet, PriorityPacket> {
        /**
         * Last priority reported per child; entries stay after a child detaches but are ignored,
         * because only current subscriptions are scanned.
         */
        private final ConcurrentHashMap<PacketSink<? extends Packet, PriorityPacket>, Priority> childPriorities = new ConcurrentHashMap<>();

        @Override
        public PriorityPacket handleChildPriority(PriorityPacket packet, PacketSink<? extends Packet, PriorityPacket> child) {
            childPriorities.put(child, packet.getPriority());
            Priority p = computeChildPriority();
            // If the recomputed priority differs, the hub adopts it and returns it; otherwise the
            // child is sent the unchanged result on a separate thread and null is returned.
            if (hubPriority != p) {
                LOG.info("Hub changing priority now from {} to: {} because of child {}.", hubPriority, p, child);
                hubPriority = p;
                return new PriorityPacket(hubPriority);
            } else {
                LOG.debug("New priority {} from child {} had no effect on hub priority {}.", p, child, hubPriority);
                final Priority p2 = p;
                // Confirmation runs on its own thread, so child.accept is not called from inside
                // this callback.
                new Thread("ConfirmPriorityThread") {
                    @Override
                    public void run() {
                        child.accept(new PriorityPacket(p2));
                    }
                }.start();
                return null;
            }
        }

        /**
         * Holds the subscriptions' monitor while iterating and takes the lowest level among
         * subscribed children that have reported, starting from PRIORITY_OFF; children that never
         * reported give null and are skipped.
         */
        private Priority computeChildPriority() {
            Priority p = Priority.PRIORITY_OFF;
            final ListMultimap subscriptions = packetBus.getSubscriptions();
            synchronized (subscriptions) {
                for (PacketSink s : (Collection<PacketSink>) subscriptions.values()) {
                    Priority a = childPriorities.get(s);
                    if (isOrderedBefore(a, p)) {
                        p = a;
                    }
                }
            }
            return p;
        }

        @Override
        public void handleChildConfirmation(PriorityPacket packet, PacketSink<? extends Packet, PriorityPacket> child) {
            // Nothing is republished until at least one producer is known, and an id 0
            // confirmation is ignored; an unseen nonzero id gets a state created.
            if (producers.values().isEmpty()) {
                return;
            }
            Long pid = packet.getProducerId();
            ProducerState producer = getOrCreateProducer(pid);
            if (producer == null) {
                return;
            }
            // The hub priority is computed now, on the callback thread, and published later from a
            // new thread.
            final Priority current = computeHubPriority();
            new Thread("ConfirmPriorityThread2") {
                @Override
                public void run() {
                    packetBus.publish(new PriorityPacket(current));
                }
            }.start();
        }
    }

    /**
     * Returns false for a packet with producer id 0 or an unknown event type, true otherwise.
     */
    private class MetaPacketHandler extends PacketHandler<MetaPacket, PriorityPacket> {

        @Override
        public boolean handle(MetaPacket packet) {
            final Long producerId = packet.getProducerId();
            ProducerState producer = getOrCreateProducer(producerId);

            if (producer == null) {
                LOG.debug("XXX WifiMetatracker received Metapacket without producer");
                return false;
            }

            switch (packet.eventType) {
                case PRODUCER_ARRIVED:
                    LOG.debug("XXX WifiMetatracker got new producer {} from source {}", packet.getSource(), packet.getSource());

                    synchronized (producer) {
                        producer.active = true;
                        producer.source = packet.getSource();
                        producer.id = packet.getProducerId();
                    }
                    // Any arrival clears every producer's newScan, restarting the scan round that
                    // SCAN_FINISHED waits on.
                    for (ProducerState e : producers.values()) {
                        synchronized (e) {
                            e.newScan = false;
                        }
                    }
                    break;
                case PRODUCER_LEFT:
                    if (packet.getSource() == null) {
                        getProducerSource(packet.getProducerId());
                    }
                    synchronized (producer) {
                        producer.active = false;
                    }
                    // A departure also restarts the round; the departed producer stays in the map
                    // but, being inactive, no longer counts toward it.
                    for (ProducerState e : producers.values()) {
                        synchronized (e) {
                            e.newScan = false;
                        }
                    }
                    break;
                case SCAN_FINISHED:
                    LOG.debug("XXX WifiMetatracker received SCAN_FINISHED");
                    LOG.debug("XXX WifiMetatracker from {}", producer);
                    synchronized (producer) {
                        // Trims so that after the add at most five scans remain: with five stored,
                        // one is removed and the new one makes five again.
                        while (producer.scans.size() >= 5) {
                            //Keep 5 scans, remove older ones.
                            producer.scans.removeFirst();
                        }
                        producer.scans.add(new ArrayList<>());
                        // newScan marks this producer as done for the current round.
                        producer.newScan = true;
                    }
                    LOG.debug("XXX global SCAN_FINISHED checking this producers:{}", producers);
                    boolean hasUnfinishedScan = false;

                    // A round is complete when no active producer lacks newScan; inactive
                    // producers are ignored. With active A and B, A finishing leaves B pending,
                    // and only B's SCAN_FINISHED triggers the global one.
                    for (ProducerState e : producers.values()) {
                        synchronized (e) {
                            if (!e.newScan && e.active) {
                                LOG.debug("XXX producer {} with {}, does not have new scan and triggers hasUnfinishedScan", e.id, e.source);
                                hasUnfinishedScan = true;
                            }
                        }
                    }

                    if (!hasUnfinishedScan) {
                        LOG.debug("Finished scan for all producers");
                        // The global event is published from a new thread, while the flags below
                        // are cleared immediately on this one, so the next round starts with none
                        // set.
                        new Thread("GlobalScanFinishedThread") {
                            @Override
                            public void run() {
                                LOG.debug("XXX global SCAN_FINISHED sending now");
                                packetBus.publish(new MetaPacket(PacketTypes.Meta.EventType.SCAN_FINISHED));
                            }
                        }.start();

                        //Reset scan flag for all producers
                        for (ProducerState e : producers.values()) {
                            synchronized (e) {
                                LOG.debug("XXX resetting newScan for {}", e.id);
                                e.newScan = false;
                            }
                        }
                    }
                    break;
                default:
                    LOG.debug("XXX WifiMetatracker received unknown Metapacket type");
                    return false;
            }
            return true;
        }
    }

    /**
     * Id 0 packets set remotePriority and start every registered priority listener; any other id
     * stores the priority on that producer, creating its state if unseen, and publishes the
     * recomputed hub priority from a new thread.
     */
    private class PriorityUpdateHandler extends PacketHandler<PriorityPacket, PriorityPacket> {
        @Override
        public boolean handle(PriorityPacket packet) {
            Long pid = packet.getProducerId();
            ProducerState producer = getOrCreateProducer(pid);
            if (producer == null) { //Priority with pid 0 changes all
                remotePriority = packet.getPriority();
                for (Startable s : priorityListeners) {
                    s.start();
                }
                return true;
            }
            synchronized (producer) {
                producer.priority = packet.getPriority();
            }
            // Computed after the store, so the published value includes this producer's new
            // priority when it is active.
            final Priority p = computeHubPriority();
            new Thread("ConfirmedPriorityUpdateThread") {
                @Override
                public void run() {
                    packetBus.publish(new PriorityPacket(p));
                }
            }.start();
            return true;
        }
    }

    /**
     * Passes priorities for producer id 0 on to the local listener list.
     */
    private class PriorityBroadcaster extends PacketHandler<PriorityPacket, PriorityPacket> {

        /**
         * Copy-on-write, so listeners can be added through getBroadcastListeners while handle
         * iterates without a lock.
         */
        private final CopyOnWriteArrayList<PriorityListener> listeners = Lists.newCopyOnWriteArrayList();

        @Override
        public boolean handle(PriorityPacket packet) {
            // Packets for a specific producer are accepted but not broadcast.
            if (packet.getProducerId() != 0) {
                return true;
            }
            for (PriorityListener listener : listeners) {
                listener.onPriorityChanged(packet.getPriority());
            }
            return true;
        }

        /**
         * Publishes the priority requested by the claims.
         *
         * @param p the requested priority.
         */
        private void sendPriority(Priority p) {
            LOG.debug("sending internal wifiservice priority {}", p);
            publish(new PriorityPacket(p));
        }
    }

    /**
     * Creates a state for each nonzero producer id seen on a ProducerPacket and returns true for
     * every packet.
     */
    private class ProducerLockHandler extends PacketHandler<ProducerPacket, PriorityPacket> {
        @Override
        public boolean handle(ProducerPacket packet) {
            Long pid = packet.getProducerId();
            ProducerState producer = getOrCreateProducer(pid);
            if (producer == null) {
                return true;
            }
            synchronized (producer) {
                return true;
            }
        }
    }

}
