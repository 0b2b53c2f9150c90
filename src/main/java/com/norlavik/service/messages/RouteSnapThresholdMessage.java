/*
 * Sets the locating helper's route snapping threshold from the long stored under
 * "ENABLE_ROUTE_SNAP_THRESHOLD".
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatingHelper;

public class RouteSnapThresholdMessage extends MessageTask {
    private final LocatingHelper positionHelper;

    public RouteSnapThresholdMessage(Message message, Worker worker,
                                     LocatingHelper positionHelper) {
        super(message, worker);
        this.positionHelper = positionHelper;

    }

    @Override
    public Void execute() {
        // Bundle.getLong yields 0 for an absent key, so a message without it sets the threshold to
        // zero.
        long threshold = message.getData().getLong("ENABLE_ROUTE_SNAP_THRESHOLD");
        positionHelper.setRouteSnappingThreshold(threshold);
        return null;
    }

}
