package com.norlavik.packet;

/**
 * Takes packets (offer) and hands claims (accept) back to whoever feeds it.
 */
public interface PacketSink<P, C> {
    boolean offer(P packet);

    void accept(C claim);
}
