/*
 * Holds the locating service's current building, position and orientation, and pushes each change
 * as an Android Message to every listener Messenger of every registered ClientSession.
 * loadBuilding stops locating, releases any previous building and tells clients, then loads the
 * new map; on success it announces the building and restarts locating. updatePosition and
 * sendEnteredZones read currentBuilding, so a building must be loaded before they run. The static
 * builders create one message per event type. broadcast hands each listener its own copy, and
 * sendSafely drops listeners whose remote end throws RemoteException.
 */
package com.norlavik.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.locator.ContextType;
import com.norlavik.model.Floor;
import com.norlavik.service.helpers.LocatingHelper;
import com.norlavik.shared.Coordinate;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMessageHub {
    private static Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    public static int defaultTimeoutMs = 5000;
    /**
     * The state fields are volatile because the getters below are not synchronized, so they still
     * see the latest value written under the hub's lock.
     */
    private volatile Coordinate position;
    private volatile int accuracy;
    private volatile Collection<Coordinate> coordinateHistory;
    private volatile double orientation;
    private volatile double orientationVariance;
    private volatile LoadedBuilding currentBuilding;
    /**
     * Zero means no position update has arrived yet; it is set once, on the first updatePosition
     * call.
     */
    private long startTime;
    private LocatingHelper locationHelper;

    private boolean forceReload = false;
    private volatile boolean enabled = true;

    private ListeningExecutorService executor;
    /**
     * Keys are client messengers and values are their sessions; broadcasts go to each session's
     * listener list, not to the keys themselves.
     */
    private Map<Messenger, ClientSession> clients;

    public ClientMessageHub(ListeningExecutorService executor, Map<Messenger, ClientSession> clients) {
        this.executor = executor;
        this.clients = clients;
    }

    public void setLocationHelper(LocatingHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    public synchronized void sendEnteredZones(List<String> tags) {
        ArrayList<Zone> entered = new ArrayList<>();
        // Zone ids are matched as strings, so id 7 matches the tag "7".
        for (com.norlavik.model.Zone zone : currentBuilding.getZones()) {
            if (tags.contains("" + zone.getId())) {
                entered.add(new Zone(zone));
            }
        }
        broadcast(zonesMessage(entered));
    }

    public synchronized void send(Message msg) {
        broadcast(msg);
    }

    public synchronized void updatePosition(Coordinate location, int accuracy) {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }

        // Integer.MAX_VALUE in any axis marks a fix without a position, so no messages go out. The
        // coordinate is still stored below, and the next floor check compares against it.
        if (location.x != Integer.MAX_VALUE && location.y != Integer.MAX_VALUE && location.z != Integer.MAX_VALUE) {
            // The floor-change message is sent before the position message, so listeners learn the
            // floor first; a null position (no fix yet, or just after loadBuilding) always counts
            // as a floor change.
            if (position == null || position.z != location.z) {
                // The floors map is looked up by level z; a missing level yields null, and
                // floorChangedMessage then uses the name "floor".
                Floor floor = currentBuilding.getBuilding().getFloors().get(location.z);
                broadcast(floorChangedMessage(location, floor));
            }

            broadcast(positionMessage(location, accuracy));
        }

        position = location;
        this.accuracy = accuracy;
    }

    public synchronized void updateOrientation(double orientation, double orientationVariance) {
        this.orientation = orientation;
        this.orientationVariance = orientationVariance;

        Bundle args = new Bundle();
        args.putFloat("orientation", (float) this.orientation);
        args.putFloat("orientationVariance", (float) this.orientationVariance);
        Message msg = Message.obtain(null, MessageType.CLIENT_ORIENTATION_UPDATE.ordinal());
        msg.setData(args);
        broadcast(msg);
    }

    public synchronized boolean loadBuilding(File map, boolean forceReload, Context context) {
        // Locating is stopped first so it is not running while currentBuilding is replaced, and it
        // is restarted only after a successful load.
        locationHelper.stopLocating();
        if (currentBuilding != null) {
            currentBuilding.release();
            // notify client
            Bundle args = new Bundle();
            Message msg = Message.obtain(null, MessageType.SDK_RELEASED_BUILDING.ordinal());
            msg.setData(args);
            broadcast(msg);
        }

        // Clearing the position makes the first valid fix in the new building broadcast a floor
        // change.
        position = null;
        coordinateHistory = null;

        this.forceReload = forceReload;
        // The new building is assigned before load(), so on failure currentBuilding holds the
        // unloaded building and locating stays stopped.
        currentBuilding = new LoadedBuilding(executor, map);

        boolean success = currentBuilding.load();
        if (success) {
            broadcast(buildingMessage(currentBuilding));

            locationHelper.startLocating(context);
        }

        return success;
    }

    public LoadedBuilding getCurrentBuilding() {
        return currentBuilding;
    }

    public Coordinate getPosition() {
        return position;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static Message positionMessage(Coordinate position, int accuracy) {
        Message positionMsg = Message.obtain(null, MessageType.CLIENT_POSITION_UPDATE.ordinal());
        Bundle args = new Bundle();
        args.putSerializable("coordinate", position);
        args.putInt("accuracy", accuracy);

        positionMsg.setData(args);
        return positionMsg;
    }

    public static Message contextMessage(ContextType context) {
        Message contextMsg = Message.obtain(null, MessageType.CLIENT_CONTEXT_UPDATE.ordinal());
        Bundle args = new Bundle();
        args.putSerializable("context", context);

        contextMsg.setData(args);
        return contextMsg;
    }

    /**
     * Takes an ArrayList because Bundle.putParcelableArrayList requires one.
     */
    static Message zonesMessage(ArrayList<Zone> zones) {
        Message enteredZonesMsg = Message.obtain(null, MessageType.CLIENT_ENTERED_ZONES.ordinal());
        Bundle args = new Bundle();
        args.putParcelableArrayList("zones", zones);
        enteredZonesMsg.setData(args);
        return enteredZonesMsg;
    }

    public static Message floorChangedMessage(Coordinate location, Floor floor) {
        Message floorChangeMsg = Message.obtain(null, MessageType.CLIENT_CHANGED_FLOOR.ordinal());
        Bundle args = new Bundle();
        args.putInt("number", location.z);
        args.putString("name", floor != null ? floor.getName() : "floor");
        floorChangeMsg.setData(args);
        return floorChangeMsg;
    }

    public static Message buildingMessage(LoadedBuilding building) {
        Message buildingMsg = Message.obtain(null, MessageType.CLIENT_ENTERED_BUILDING.ordinal());
        Bundle args = new Bundle();
        Building b = new Building(building.getBuilding(), building.getBuildingInfo());
        args.putParcelable("building", b);
        buildingMsg.setData(args);
        return buildingMsg;
    }

    /**
     * Always carries LOCATING_DEVICE_NOT_CALIBRATED, wrapped in an IndoorsException under the key
     * "error".
     */
    public static Message errorMessage() {
        IndoorsException e = new IndoorsException(ErrorCode.LOCATING_DEVICE_NOT_CALIBRATED);

        Message errorMsg = Message.obtain(null, MessageType.CLIENT_ERROR.ordinal());
        Bundle args = new Bundle();
        args.putSerializable("error", e);
        errorMsg.setData(args);
        return errorMsg;
    }

    private void broadcast(Message msg) {
        for (Messenger client : clients.keySet()) {
            for (Messenger listener : clients.get(client).listeners) {
                // Message.obtain(msg) gives each listener its own copy, because a Message instance
                // can be handed off in only one send; the original msg is left unsent.
                sendSafely(listener, Message.obtain(msg));
            }
        }
    }

    /**
     * Not synchronized. On RemoteException the dead messenger is removed from the listener list of
     * every session that holds it, so later broadcasts skip it.
     */
    public void sendSafely(Messenger client, Message msg) {
        try {
            client.send(msg);
        } catch (RemoteException e) {
            logger.warn("dead messenger " + client);
            for (ClientSession session : clients.values()) {
                if (session.listeners.contains(client)) {
                    session.listeners.remove(client);
                }
            }
        }
    }

    public synchronized void release() {
        if (currentBuilding != null) {
            currentBuilding.release();
            currentBuilding = null;
        }
    }
}
