/*
 * Base for tasks that each handle one incoming service message. Each task captures the message,
 * its replyTo messenger as the client, and the worker, and exposes execute() through Callable so
 * it can be run by an executor.
 */
package com.norlavik.service.messages;

import android.os.Message;
import android.os.Messenger;

import com.norlavik.service.Worker;

import java.util.concurrent.Callable;

public abstract class MessageTask implements Callable<Void> {
	final protected Messenger client;
	final protected Message message;
	protected final Worker worker;

	public MessageTask(Message message, Worker worker) {
        this.worker = worker;
		this.message=message;
		// replyTo is read once here, so the client is fixed when the task is built.
		this.client = message.replyTo;
	}

	public String getStringParam(Message message, String param) {
		// Returns null when the key is absent.
		return message.getData().getString(param);
	}

    public abstract Void execute();

    @Override
    public Void call() {
        return execute();
    }
}
