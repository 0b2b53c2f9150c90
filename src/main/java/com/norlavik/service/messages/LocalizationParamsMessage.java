/*
 * Applies new localization parameters for the sending client. It then reloads, into the client
 * message hub, the building the map helper currently holds, asking the hub to start locating.
 */
package com.norlavik.service.messages;

import android.os.Bundle;
import android.os.Message;

import com.norlavik.library.LocalizationParameters;
import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.MapDataHelper;

public class LocalizationParamsMessage extends MessageTask {

    private final MapDataHelper mapHelper;
    private final ClientMessageHub serviceManager;

    public LocalizationParamsMessage(Message message, Worker worker,
                                     MapDataHelper mapHelper, ClientMessageHub serviceManager) {
        super(message, worker);
        this.mapHelper = mapHelper;
        this.serviceManager = serviceManager;
    }

    @Override
    public Void execute() {
        Bundle data = message.getData();
        // The class loader is set before getParcelable so that LocalizationParameters can be
        // recreated from the parcel.
        data.setClassLoader(LocalizationParameters.class.getClassLoader());
        ClientSession client = worker.getClient(this.client);
        if (client != null) {
            LocalizationParameters params = data.getParcelable("localizationParams");
            // A missing "localizationParams" key yields null, which is passed on unchanged.
            worker.setLocalizationParameters(client, params);

            // Loading runs while holding the hub's monitor, the same lock
            // SetBuildingWithLocatingMessage takes, so building loads from these two tasks never
            // overlap.
            synchronized (serviceManager) {
                serviceManager.loadBuilding(mapHelper.getLoadedBuilding(), true, worker);
            }

        }
        return null;
    }
}
