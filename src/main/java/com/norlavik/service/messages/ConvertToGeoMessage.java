/*
 * Converts a local coordinate sent by a client into latitude and longitude and replies to the
 * sender with a CONVERT_TO_GEO message. The integer x, y and z are wrapped as a millimetre
 * coordinate and passed, with the locator's input manager, to GeoLocationUtil.
 */
package com.norlavik.service.messages;

import static com.norlavik.service.MessageSender.forwardMessage;
import static com.norlavik.service.MessageType.CONVERT_TO_GEO;

import android.os.Bundle;
import android.os.Message;

import com.norlavik.locator.Coordinate3D;
import com.norlavik.locator.DistanceUnit;
import com.norlavik.locator.GeoLocationUtil;
import com.norlavik.locator.GlobalLocation;
import com.norlavik.locator.InputManager;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatorHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertToGeoMessage extends MessageTask {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    private final LocatorHelper locatorHelper;

    public ConvertToGeoMessage(Message message, Worker worker, LocatorHelper locatorHelper) {
        super(message, worker);
        this.locatorHelper=locatorHelper;
    }

    @Override
    public Void execute() {
        InputManager inputManager = locatorHelper.getInputManager();
        Bundle data = message.getData();
        // Bundle.getInt returns 0 for a missing key, so an absent axis is read as zero on that
        // axis.
        int x = data.getInt("x");
        int y = data.getInt("y");
        int z = data.getInt("z");
        // The unit is fixed to millimetres: a client sending x=1500 means 1500 mm, not 1500 m.
        Coordinate3D coord = new Coordinate3D(x, y, z, DistanceUnit.mm);
        GlobalLocation geoLocation = GeoLocationUtil.toGlobalLocation(coord,
                inputManager);
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", geoLocation.getLatpos());
        bundle.putDouble("lon", geoLocation.getLongpos());
        // The reply goes to the message's replyTo messenger without any check that the sender is
        // registered.
        forwardMessage(client, CONVERT_TO_GEO, bundle);
        return null;
    }
}
