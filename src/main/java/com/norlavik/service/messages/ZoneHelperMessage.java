/*
 * Passes the whole message to the zone helper, which decides what to do with it; this task reads
 * nothing itself.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.ZoneHelper;

public class ZoneHelperMessage extends MessageTask {
    private final ZoneHelper zoneHelper;

    public ZoneHelperMessage(Message message, Worker worker, ZoneHelper zoneHelper) {
        super(message, worker);
        this.zoneHelper=zoneHelper;
    }

    @Override
    public Void execute() {
        zoneHelper.handleMessage(message);
        return null;
    }

}
