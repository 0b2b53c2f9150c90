package com.norlavik.wifi;

import com.norlavik.wifi.packets.ProducerPacket;

import java.util.LinkedList;
import java.util.List;

/**
 * What WifiService knows of one producer: whether it is active, where it comes from, its
 * priority and its last scans. Guarded by its own monitor.
 */
class ProducerState {
    boolean active;
    String source;
    Priority priority;
    Long id;
    boolean newScan;
    final LinkedList<List<ProducerPacket>> scans = new LinkedList<>();

    @Override
    public String toString() {
        return "ProducerState[id=" + id + ", source=" + source + ", active=" + active + ", priority=" + priority + "]";
    }
}
