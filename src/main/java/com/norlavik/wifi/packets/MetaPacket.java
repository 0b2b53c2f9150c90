package com.norlavik.wifi.packets;

import com.norlavik.packet.Packet;

/**
 * News about a producer: it arrived, left, or finished a scan.
 */
public class MetaPacket extends Packet {
    public final PacketTypes.Meta.EventType eventType;

    public MetaPacket(PacketTypes.Meta.EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * The source the producer scans with, by its id.
     */
    public String getSource() {
        return Long.toString(sourceId);
    }
}
