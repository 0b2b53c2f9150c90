package com.norlavik.packet;

/**
 * A producer of packets attached to a bus: it sends into the sink it is given and hears claims
 * through onClaim.
 */
public interface PacketSubscriber<P, C> {
    void attach(PacketSink<? extends P, C> sink, Class<? extends P> aspect);

    void detach(PacketSink<? extends P, C> sink);

    void onClaim(C claim, PacketSink<? extends P, C> claimer);
}
