/*
 * Asks the map helper to fetch a building for a registered client, using only the id of the
 * Building parcelable the client sent.
 */
package com.norlavik.service.messages;

import android.os.Bundle;
import android.os.Message;

import com.norlavik.library.model.Building;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.MapDataHelper;

public class SetBuildingMessage extends MessageTask {

    private final MapDataHelper mapHelper;

    public SetBuildingMessage(Message message, Worker worker, MapDataHelper mapHelper) {
        super(message, worker);
        this.mapHelper = mapHelper;
    }

    @Override
    public Void execute() {
        Bundle data = message.getData();
        // The class loader must be set before getParcelable so the library Building class can be
        // recreated.
        data.setClassLoader(Building.class.getClassLoader());
        ClientSession client = worker.getClientForMessage(this.message);
        if (client != null) {
            Building building = data.getParcelable("building");
            // With null as the callback, nothing is loaded into the hub afterwards, unlike in
            // SetBuildingWithLocatingMessage.
            mapHelper.fetchBuilding(this.client, building.getId(), null);
        }
        return null;
    }

}
