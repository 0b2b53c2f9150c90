package com.norlavik.wifi;

import com.norlavik.packet.PacketSink;

/**
 * Hears the claims a bus's children send: a child's own priority (may answer with a claim to
 * publish) or a producer's confirmation.
 */
public interface PacketListener<P, C> {
    C handleChildPriority(C packet, PacketSink<? extends P, C> child);

    void handleChildConfirmation(C packet, PacketSink<? extends P, C> child);
}
