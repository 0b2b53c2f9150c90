/*
 * Enables route snapping in the locating helper along the path serialized under
 * "ENABLE_ROUTE_SNAP_ROUTING_PATH".
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatingHelper;

import java.util.ArrayList;

public class RouteSnapPathMessage extends MessageTask {
    private final LocatingHelper positionHelper;

    public RouteSnapPathMessage(Message message, Worker worker, LocatingHelper positionHelper) {
        super(message, worker);
        this.positionHelper = positionHelper;
    }

    @Override
    public Void execute() {
        // The list is raw and unchecked; if the key is missing, null is passed to the helper.
        ArrayList path = (ArrayList) message.getData().getSerializable("ENABLE_ROUTE_SNAP_ROUTING_PATH");
        positionHelper.enableRouteSnapping(path);
        return null;
    }

}
