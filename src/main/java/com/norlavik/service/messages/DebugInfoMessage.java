/*
 * Answers a registered client's request for diagnostic data with a DebugInfo parcelable, sent back
 * as a CLIENT_GET_DEBUGINFO message. The only entry filled in is the name of the Wi-Fi radio
 * provider, taken from the locator helper.
 */
package com.norlavik.service.messages;

import static com.norlavik.service.MessageType.CLIENT_GET_DEBUGINFO;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.norlavik.library.model.DebugInfo;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatorHelper;
import com.norlavik.wifi.WifiRadio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugInfoMessage extends MessageTask {

    /**
     * The anonymous-class idiom resolves to the enclosing class, so the logger is named after
     * DebugInfoMessage.
     */
    private final static Logger logger =
            LoggerFactory.getLogger(new Object() {
            }.getClass().getEnclosingClass());

    private final LocatorHelper locatorHelper;

    public DebugInfoMessage(Message messageType, Worker worker, LocatorHelper locatorHelper) {
        super(messageType, worker);
        this.locatorHelper=locatorHelper;
    }

    @Override
    public Void execute() {
        ClientSession client = worker.getClientForMessage(message);
        if (client != null) {
            DebugInfo debugInfo = new DebugInfo();
            WifiRadio wifiRadio = locatorHelper.getRadioProvider();
            // With no radio available, the DebugInfo is sent empty rather than failing.
            if (wifiRadio!=null) {
                debugInfo.addData("radioProvider", wifiRadio.getProviderName());
            }

            Bundle data = new Bundle();
            data.putParcelable("debugInfo", debugInfo);
            // The reply's what code is the enum ordinal, so client and service must share the same
            // MessageType order.
            Message msg = Message.obtain(null, CLIENT_GET_DEBUGINFO.ordinal());
            msg.setData(data);
            try {
                this.client.send(msg);
            } catch (RemoteException e) {
                // A dead client messenger only produces a log entry; the task still completes
                // normally.
                logger.error("could not send debuginfo", e);
            }
        }
        return null;
    }

}
