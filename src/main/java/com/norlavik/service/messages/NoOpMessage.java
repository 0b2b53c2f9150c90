/*
 * Completes immediately without touching the message, the worker or the sender.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;

public class NoOpMessage extends MessageTask {

    public NoOpMessage(Message message, Worker worker) {
        super(message, worker);
    }

    @Override
    public Void execute() {
        return null;
    }

}
