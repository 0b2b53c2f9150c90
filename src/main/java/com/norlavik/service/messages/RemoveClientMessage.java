/*
 * Removes the sender's client session from the worker when its messenger is registered, and only
 * logs a warning otherwise.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveClientMessage extends MessageTask {

    private final static Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    public RemoveClientMessage(Message message, Worker worker) {
        super(message, worker);
    }

	@Override
	public Void execute() {
		if (worker.isRegistered(client)) {
			// This local session shadows the inherited messenger field; the warning branch below
			// logs the messenger.
			ClientSession client = worker.getClient(this.client);
			worker.removeClient(client);
			logger.debug("client removed " + client);
		} else {
			logger.warn("cant remove client, unkown: " + client);
		}
		return null;
	}
}
