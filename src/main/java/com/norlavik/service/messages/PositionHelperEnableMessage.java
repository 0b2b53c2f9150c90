/*
 * Switches the locating helper into evaluation mode, always with true; the message and sender are
 * not read.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatingHelper;

public class PositionHelperEnableMessage extends MessageTask {
	private final LocatingHelper positionHelper;

    public PositionHelperEnableMessage(Message message, Worker worker, LocatingHelper positionHelper) {
        super(message, worker);
        this.positionHelper = positionHelper;
	}

	public Void execute() {
		positionHelper.setEvaluationMode(true);
		return null;
    }

}
