/*
 * Resets the map data helper on any message of this type; the message contents and sender are not
 * read, and no registration check is made.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.MapDataHelper;

public class MapHelperActionMessage extends MessageTask {

    private MapDataHelper mapHelper;

    public MapHelperActionMessage(Message message, Worker worker,
                                  MapDataHelper mapHelper) {
        super(message, worker);
        this.mapHelper = mapHelper;

    }

    @Override
    public Void execute() {
        mapHelper.reset();
        return null;
    }
}
