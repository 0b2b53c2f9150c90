package com.norlavik.wifi.packets;

import com.norlavik.packet.Packet;
import com.norlavik.wifi.Priority;

/**
 * A claim for a scan priority, or the confirmation that a producer now scans with it.
 */
public class PriorityPacket extends Packet {
    private final Priority priority;

    public PriorityPacket(Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

    @Override
    public boolean isClaim() {
        return true;
    }

    @Override
    public String toString() {
        return "PriorityPacket[" + priority + ", producer=" + producerId + "]";
    }
}
