/*
 * Registers the sender as a client session or, if its messenger is already known, just confirms
 * again. A new session is built from the "licenseKey", "user" and "password" strings, added to the
 * worker and confirmed with CLIENT_REGISTERED. Its key and credentials are then passed to the
 * locator before the worker is notified.
 */
package com.norlavik.service.messages;

import android.os.Message;

import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.ClientSession;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatorHelper;

public class RegisterClientMessage extends MessageTask {

    private final ClientMessageHub serviceManager;
    private final LocatorHelper locatorHelper;

    public RegisterClientMessage(Message message, Worker worker,
                                 LocatorHelper locatorHelper,
                                 ClientMessageHub serviceManager) {
        super(message, worker);
        this.serviceManager = serviceManager;
        this.locatorHelper=locatorHelper;
    }

    @Override
    public Void execute() {
        // Registering again creates no second session and leaves the locator's key and credentials
        // unchanged.
        if (worker.isRegistered(client)) {
            worker.sendMessage(client, MessageType.CLIENT_REGISTERED.ordinal(), null);
        } else {
            // A missing key comes back as null and is stored as null.
            String key = getStringParam(message, "licenseKey");
            String user = getStringParam(message, "user");
            String pass = getStringParam(message, "password");
            ClientSession clientSession = new ClientSession(serviceManager, client, key, user, pass, worker);
            worker.addClient(clientSession);
            worker.sendMessage(clientSession.messenger, MessageType.CLIENT_REGISTERED.ordinal(), null);

            locatorHelper.setLicenseKey(key);
            locatorHelper.setCredentials(user, pass);
            // This runs last, so the worker sees a session that is already added and whose
            // credentials the locator already holds.
            worker.onClientRegistered(clientSession);
        }
        return null;
    }
}
