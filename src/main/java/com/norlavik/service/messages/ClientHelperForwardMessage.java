/*
 * Hands the whole message to the location listener registry, which removes the listener it
 * describes; no client lookup happens here, so unregistered senders reach the registry too.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocationListenerRegistry;

public class ClientHelperForwardMessage extends MessageTask {
    LocationListenerRegistry clientHelper;

    public ClientHelperForwardMessage(Message message, Worker worker, LocationListenerRegistry clientHelper) {
        super(message, worker);
        this.clientHelper= clientHelper;
    }

    public Void execute() {
            clientHelper.removeLocationListener(message);
            return null;
    }
}
