/*
 * Switches the worker service into or out of foreground mode from a client message. A true "flag"
 * requires "class_name", the activity class the notification from NotificationHelper is built for.
 * A false or missing flag stops foreground mode instead.
 */
package com.norlavik.service.messages;

import android.app.Notification;
import android.os.Message;

import com.norlavik.service.Worker;
import com.norlavik.service.helpers.NotificationHelper;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForegroundServiceMessage extends MessageTask {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    public ForegroundServiceMessage(Message message, Worker worker) {
        super(message, worker);
    }

    @Override
    public Void execute() {
        if(message.getData().getBoolean("flag")) {
            final String parentActivityName = message.getData().getString("class_name");
            if (!Strings.isNullOrEmpty(parentActivityName)) {
                Class cls;
                try {
                    // The class is resolved by name; if it cannot be loaded, the error is logged
                    // and rethrown unchecked, so it surfaces from call() to whoever runs the task.
                    cls = Class.forName(parentActivityName);
                } catch (ClassNotFoundException e) {
                    logger.error("class not found",e);
                    throw new RuntimeException(e);
                }
                Notification notify = NotificationHelper.createNotification(worker.getApplicationContext(),cls);
                worker.startForeground(1990, notify);
            } else {
                logger.error("Did not start foreground service - no class name for notification!");
            }
        } else {
            // Passing true to stopForeground also removes the notification.
            worker.stopForeground(true);
        }

        return null;
    }

}
