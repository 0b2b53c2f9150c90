package com.norlavik.wifi.packets;

/**
 * The kinds of packets on the Wi-Fi packet bus.
 */
public final class PacketTypes {
    private PacketTypes() {
    }

    public static final class Meta {
        private Meta() {
        }

        /**
         * What a MetaPacket tells about a producer.
         */
        public enum EventType {
            PRODUCER_ARRIVED,
            PRODUCER_LEFT,
            SCAN_FINISHED
        }
    }
}
