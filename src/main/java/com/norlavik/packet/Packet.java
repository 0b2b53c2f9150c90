package com.norlavik.packet;

/**
 * Something that travels on a PacketBus: who sent it (source, session) and which producer it is
 * about (0 for all).
 */
public class Packet {
    protected long sourceId;
    protected String sessionId;
    protected long producerId;

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Long getProducerId() {
        return producerId;
    }

    /**
     * A claim asks the bus for a priority; it is answered by the bus's listeners rather than the
     * handlers alone.
     */
    public boolean isClaim() {
        return false;
    }
}
