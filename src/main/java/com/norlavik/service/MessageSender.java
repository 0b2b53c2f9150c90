/*
 * Static helpers that wrap a Bundle in a Message whose what field is a MessageType ordinal and
 * send it to one Messenger. They return true on success, or log and return false when
 * RemoteException is thrown.
 */
package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSender {
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    public static boolean sendBundledMessage(Messenger client, MessageType type, Bundle args) {
        // Receivers read the type from its ordinal, so reordering MessageType changes what each
        // message means.
        Message msg = Message.obtain(null, type.ordinal());
        msg.setData(args);

        try {
            client.send(msg);
            return true;
        } catch (RemoteException e) {
            logger.error("remote messenger not reachable. aborting.", e);
        }
        return false;
    }

    public static boolean sendError(Messenger client, MessageType type, ErrorCode error) {
        Bundle args = new Bundle();
        // The error travels as the ErrorCode ordinal under "error", so both sides must share the
        // same enum order.
        args.putInt("error", error.ordinal());
        return sendBundledMessage(client, type, args);
    }

    public static boolean forwardMessage(Messenger client, MessageType type, Bundle args) {
        return sendBundledMessage(client, type, args);
    }
}
