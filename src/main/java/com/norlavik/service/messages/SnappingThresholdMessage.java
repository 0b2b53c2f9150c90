/*
 * Sets the predefined route snapping threshold from the double under "SNAPPING_THRESHOLD"; an
 * absent key reads as 0.0 and is passed on unchanged.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatingHelper;

public class SnappingThresholdMessage extends MessageTask {
    private final LocatingHelper positionHelper;

    public SnappingThresholdMessage(Message message, Worker worker, LocatingHelper positionHelper) {
        super(message, worker);
        this.positionHelper = positionHelper;
    }

    @Override
    public Void execute() {
        double snappingThreshold = message.getData().getDouble("SNAPPING_THRESHOLD");
        positionHelper.setPredefinedRouteSnappingThreshold(snappingThreshold);
        return null;
    }
}
