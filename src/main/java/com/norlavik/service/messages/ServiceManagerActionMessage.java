/*
 * Releases the client message hub on any message of this type, without checking the sender or
 * reading the data.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.Worker;

public class ServiceManagerActionMessage extends MessageTask {
	
	ClientMessageHub serviceManager;
	
	public ServiceManagerActionMessage(Message message, Worker worker,
			ClientMessageHub serviceManager) {
		super(message, worker);
		this.serviceManager=serviceManager;
	}

	public Void execute() {
		serviceManager.release();
		return null;
	}
}
