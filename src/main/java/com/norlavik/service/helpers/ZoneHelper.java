package com.norlavik.service.helpers;

import android.os.Bundle;
import android.os.Message;

import com.norlavik.library.model.Zone;
import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.LoadedBuilding;
import com.norlavik.service.MessageType;

import java.util.ArrayList;

/**
 * Answers a request for the zones of the loaded building with CLIENT_GET_DEBUG_ZONES.
 */
public class ZoneHelper {
    private final ClientMessageHub hub;

    public ZoneHelper(ClientMessageHub hub) {
        this.hub = hub;
    }

    public void handleMessage(Message message) {
        ArrayList<Zone> zones = new ArrayList<>();
        LoadedBuilding building = hub.getCurrentBuilding();
        if (building != null) {
            for (com.norlavik.model.Zone zone : building.getZones()) {
                zones.add(new Zone(zone));
            }
        }
        Message reply = Message.obtain(null, MessageType.CLIENT_GET_DEBUG_ZONES.ordinal());
        Bundle data = new Bundle();
        data.putParcelableArrayList("zones", zones);
        reply.setData(data);
        hub.sendSafely(message.replyTo, reply);
    }
}
