/*
 * Stops locating, clears all stored data, and confirms to the sender with a
 * RESET_TO_FACTORY_DEFAULT message.
 */
package com.norlavik.service.messages;

import static com.norlavik.service.MessageSender.forwardMessage;
import static com.norlavik.service.MessageType.RESET_TO_FACTORY_DEFAULT;

import android.os.Message;

import com.norlavik.data.DataStore;
import com.norlavik.library.IndoorsException;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatingHelper;

public class ResetToFactoryDefaultMessage extends MessageTask {
    private final LocatingHelper positionHelper;

    public ResetToFactoryDefaultMessage(Message message, Worker worker, LocatingHelper positionHelper) {
        super(message, worker);
        this.positionHelper = positionHelper;
    }

    @Override
    public Void execute() {
        try {
            // Locating is stopped before the data store is cleared.
            positionHelper.stopLocating();
            DataStore.clearAll();
            final Message msg = Message.obtain(null, MessageType.RESET_TO_FACTORY_DEFAULT.ordinal());
        } catch (Throwable e) {
            // Any Throwable is wrapped in an IndoorsException carrying its message and sent to the
            // client, and the confirmation is then skipped, so the client gets the error or the
            // confirmation, never both.
            worker.sendError(client, new IndoorsException(e.getMessage()));
            return null;
        }
        // The confirmation carries no payload.
        forwardMessage(client, RESET_TO_FACTORY_DEFAULT, null);
        return null;
    }

}
