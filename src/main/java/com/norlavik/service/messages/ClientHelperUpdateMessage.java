/*
 * Hands the whole message to the location listener registry, which adds the listener it describes;
 * no client lookup happens here, so unregistered senders reach the registry too.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocationListenerRegistry;

public class ClientHelperUpdateMessage extends MessageTask {
	LocationListenerRegistry clientHelper;

    public ClientHelperUpdateMessage(Message message, Worker worker, LocationListenerRegistry clientHelper) {
        super(message, worker);
        this.clientHelper= clientHelper;
    }

    @Override
    public Void execute() {
        clientHelper.addLocationListener(message);
        return null;
    }

}
