package com.norlavik.packet;

/**
 * Handles the packets of one class on a bus and may publish claims on it.
 */
public abstract class PacketHandler<P, C> implements PacketSink<P, C> {
    private PacketBus bus;

    public abstract boolean handle(P packet);

    @SuppressWarnings("unchecked")
    public void attach(PacketBus bus, Class<? extends P> aspect) {
        this.bus = bus;
        bus.attach((PacketSink) this, aspect);
    }

    @SuppressWarnings("unchecked")
    public void publish(C claim) {
        bus.publish((Packet) claim);
    }

    @Override
    public boolean offer(P packet) {
        return handle(packet);
    }

    @Override
    public void accept(C claim) {
    }
}
