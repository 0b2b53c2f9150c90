/*
 * Replies to a registered client with the zones of the building currently loaded in the client
 * message hub. The zones are converted from the service's internal Zone model to the library's
 * parcelable Zone and sent as a CLIENT_GET_ZONES message.
 */
package com.norlavik.service.messages;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.norlavik.library.model.Building;
import com.norlavik.model.Zone;
import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;

import java.util.ArrayList;
import java.util.List;

public class GetZonesMessage extends MessageTask {

    private final ClientMessageHub serviceManager;

    public GetZonesMessage(Message message, Worker worker, ClientMessageHub serviceManager) {
        super(message, worker);
        this.serviceManager = serviceManager;
    }

    @Override
    public Void execute() {
        message.getData().setClassLoader(
                Building.class.getClassLoader());
        if (worker.getClientForMessage(message)!= null) {
            List<Zone> internalZones = serviceManager.getCurrentBuilding()
                    .getZones();
            ArrayList<com.norlavik.library.model.Zone> zones = new ArrayList<>();
            // convert to interface zones
            for (Zone z : internalZones) {
                // Each internal zone is copied through the library Zone constructor, keeping the
                // list order.
                zones.add(new com.norlavik.library.model.Zone(z));
            }
            Message msg = Message.obtain(null,MessageType.CLIENT_GET_ZONES.ordinal());
            Bundle b = new Bundle();
            // The bundle is attached before it is filled; Message.setData keeps the same Bundle
            // object, so the list added next still travels with the message.
            msg.setData(b);

            b.putParcelableArrayList("zones", zones);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // A send failure is only printed; no error reaches the client.
                e.printStackTrace();
            }
        }
        return null;
    }

}
