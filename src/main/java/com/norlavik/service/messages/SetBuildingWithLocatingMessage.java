/*
 * Stores localization parameters for a registered client and asks the map helper to fetch the
 * building with the given id. The fetch is given a callback that loads the fetched building into
 * the client message hub. That callback checks the client again, so a client removed in the
 * meantime does not get the building loaded.
 */
package com.norlavik.service.messages;

import android.os.Bundle;
import android.os.Message;

import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.model.Building;
import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.MapDataHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetBuildingWithLocatingMessage extends MessageTask {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    private final MapDataHelper mapHelper;
    private final ClientMessageHub serviceManager;

    public SetBuildingWithLocatingMessage(Message message, Worker worker,
                                          MapDataHelper mapHelper, ClientMessageHub serviceManager) {
        super(message, worker);
        this.mapHelper = mapHelper;
        this.serviceManager = serviceManager;
    }

    @Override
    public Void execute() {
        Bundle data = message.getData();
        // The loader is set before the getParcelable read below.
        data.setClassLoader(Building.class.getClassLoader());
        ClientSession client = worker.getClientForMessage(this.message);
        if (client != null) {
            LocalizationParameters params = data.getParcelable("localizationParams");
            worker.setLocalizationParameters(client, params);
            // Declared final so the callback can capture it; a missing key reads as false, so the
            // building is then loaded without starting locating.
            final boolean startLocating = data.getBoolean("startLocating");
            // A missing id reads as 0.
            long buildingId = data.getLong("buildingId");
            mapHelper.fetchBuilding(this.client, buildingId, new Runnable() {
                @Override
                public void run() {
                    // The session is looked up again by the original messenger when the callback
                    // runs, because the check made earlier in execute may no longer hold.
                    if (worker.getClient(SetBuildingWithLocatingMessage.this.client) != null) {
                        // Locks the hub the same way LocalizationParamsMessage does, so building
                        // loads from either task do not overlap.
                        synchronized (serviceManager) {
                            serviceManager
                                    .loadBuilding(mapHelper.getLoadedBuilding(), startLocating, worker);
                        }
                    } else {
                        logger.error("Client does not exist anymore. The Building will not be set");
                    }
                }
            });
        }
        return null;
    }

}
