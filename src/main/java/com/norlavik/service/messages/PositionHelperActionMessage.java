/*
 * Turns off predefined route snapping in the locating helper; the message and sender are not read,
 * and no registration check is made.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatingHelper;

public class PositionHelperActionMessage extends MessageTask {
    private final LocatingHelper positionHelper;

    public PositionHelperActionMessage(Message message, Worker worker, LocatingHelper positionHelper) {
        super(message, worker);
        this.positionHelper = positionHelper;

    }

    @Override
    public Void execute() {
        positionHelper.disablePredefinedRouteSnapping();
        return null;
    }

}
