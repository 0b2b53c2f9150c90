package com.norlavik.packet;

import com.norlavik.wifi.PacketListener;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes packets by class. Handlers and pools subscribe to a packet class and get every packet of
 * it that is published. Subscribers (producers) each get a child sink: what they offer into it is
 * published, and claims they offer are first put to the bus's listeners. Claims published on the
 * bus go down to the subscribers.
 */
public class PacketBus<P extends Packet, C extends P> {
    private final ListMultimap<Class<? extends P>, PacketSink<? extends P, C>> subscriptions =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.<Class<? extends P>, PacketSink<? extends P, C>>create());
    private final List<PacketListener<P, C>> sinks = new CopyOnWriteArrayList<>();
    private final Map<PacketSubscriber<P, C>, Child> children = new ConcurrentHashMap<>();

    public List<PacketListener<P, C>> getSinks() {
        return sinks;
    }

    public ListMultimap<Class<? extends P>, PacketSink<? extends P, C>> getSubscriptions() {
        return subscriptions;
    }

    public void attach(PacketSink<? extends P, C> sink, Class<? extends P> aspect) {
        subscriptions.put(aspect, sink);
    }

    public void attach(PacketSubscriber<P, C> subscriber, Class<? extends P> aspect) {
        Child child = new Child(subscriber);
        children.put(subscriber, child);
        subscriptions.put(aspect, child);
        subscriber.attach(child, aspect);
    }

    public void detach(PacketSink<? extends P, C> sink) {
        synchronized (subscriptions) {
            subscriptions.values().remove(sink);
        }
    }

    public void detach(PacketSubscriber<P, C> subscriber) {
        Child child = children.remove(subscriber);
        if (child != null) {
            detach(child);
            subscriber.detach(child);
        }
    }

    /**
     * Gives the packet to every handler of its class; a claim also goes down to the subscribers.
     */
    @SuppressWarnings("unchecked")
    public void publish(P packet) {
        for (Map.Entry<Class<? extends P>, PacketSink<? extends P, C>> e : snapshot()) {
            if (!e.getKey().isInstance(packet)) {
                continue;
            }
            if (e.getValue() instanceof PacketBus.Child) {
                if (packet.isClaim()) {
                    e.getValue().accept((C) packet);
                }
            } else {
                ((PacketSink<P, C>) e.getValue()).offer(packet);
            }
        }
    }

    private List<Map.Entry<Class<? extends P>, PacketSink<? extends P, C>>> snapshot() {
        synchronized (subscriptions) {
            return ImmutableList.copyOf(subscriptions.entries());
        }
    }

    /**
     * The sink one subscriber sends into.
     */
    private class Child implements PacketSink<P, C> {
        private final PacketSubscriber<P, C> subscriber;

        Child(PacketSubscriber<P, C> subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean offer(P packet) {
            if (packet.isClaim()) {
                for (PacketListener<P, C> listener : sinks) {
                    if (packet.getProducerId() == 0) {
                        C reply = listener.handleChildPriority((C) packet, this);
                        if (reply != null) {
                            publish(reply);
                        }
                    } else {
                        listener.handleChildConfirmation((C) packet, this);
                    }
                }
            }
            for (Map.Entry<Class<? extends P>, PacketSink<? extends P, C>> e : snapshot()) {
                if (e.getKey().isInstance(packet) && !(e.getValue() instanceof PacketBus.Child)) {
                    ((PacketSink<P, C>) e.getValue()).offer(packet);
                }
            }
            return true;
        }

        @Override
        public void accept(C claim) {
            subscriber.onClaim(claim, this);
        }
    }
}
