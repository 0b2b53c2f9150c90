/*
 * Tells the map helper that a registered client has connected, keyed by the message's reply
 * messenger.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.MapDataHelper;

public class ClientConnectMessage extends MessageTask {

    private final MapDataHelper mapHelper;

    public ClientConnectMessage(Message message, Worker worker, MapDataHelper mapHelper) {
        super(message, worker);
        this.mapHelper = mapHelper;
    }

    @Override
    public Void execute() {
        // Only a sender that resolves to a session is acted on, but the helper receives the raw
        // messenger rather than the session.
        ClientSession client = worker.getClientForMessage(this.message);
        if (null != client) {
            mapHelper.connectClient(this.client);
        }
        return null;
    }

}
