package com.norlavik.packet;

/**
 * Collects the packets of one class from a bus.
 */
public abstract class PacketPool<P, C> implements PacketSink<P, C> {

    @SuppressWarnings("unchecked")
    public void attach(PacketBus bus, Class<? extends P> aspect) {
        bus.attach((PacketSink) this, aspect);
    }

    @Override
    public void accept(C claim) {
    }
}
