package com.norlavik.wifi.packets;

import com.norlavik.model.Networktype;
import com.norlavik.packet.Packet;

/**
 * One sighting of a producer (an access point or a beacon): when, how strong, on which network.
 * Ordered by time, then producer, source and network id.
 */
public class ProducerPacket extends Packet implements Comparable<ProducerPacket> {
    private final Networktype networktype;
    private final long timestamp;
    private final int rssi;
    private final byte[] payload;
    private String networkId;
    private String name;
    private int channel;
    public int txPower;

    public ProducerPacket(long sourceId, String sessionId, Networktype networktype, long timestamp, long producerId, int rssi, byte[] payload) {
        this.sourceId = sourceId;
        this.sessionId = sessionId;
        this.networktype = networktype;
        this.timestamp = timestamp;
        this.producerId = producerId;
        this.rssi = rssi;
        this.payload = payload;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    @Override
    public int compareTo(ProducerPacket other) {
        int c = Long.compare(timestamp, other.timestamp);
        if (c == 0) c = Long.compare(producerId, other.producerId);
        if (c == 0) c = Long.compare(sourceId, other.sourceId);
        if (c == 0) c = String.valueOf(networkId).compareTo(String.valueOf(other.networkId));
        if (c == 0) c = Integer.compare(rssi, other.rssi);
        return c;
    }
}
