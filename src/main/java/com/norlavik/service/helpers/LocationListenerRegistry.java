package com.norlavik.service.helpers;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.model.Floor;
import com.norlavik.service.LoadedBuilding;
import com.norlavik.service.ClientMessageHub;
import com.norlavik.service.ClientSession;
import com.norlavik.shared.Coordinate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This will translate locationListeners to location updates and manage the running locator.
 */
public class LocationListenerRegistry {
	/**
	 * The anonymous class yields the enclosing class, so the logger is named after
	 * LocationListenerRegistry.
	 */
	private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
	private LocatingHelper locatingTask;
	private Map<Messenger, ClientSession> listeners;
	private final ClientMessageHub locationService;
	private final Context context;

	/**
	 * Set the context of the registry.
	 * @param locatingTask the helper to which the registry can defer all tasks
	 * @param locationService the actual service to which the registry can send position updates to
	 * @param listeners the map of client messengers to their sessions.
	 */
	public LocationListenerRegistry(LocatingHelper locatingTask, ClientMessageHub locationService, Map<Messenger,ClientSession> listeners, Context context) {
		this.locatingTask = locatingTask;
		this.locationService = locationService;
		this.listeners = listeners;
		this.context = context;
	}

	/**
	 * Add a location listener and start the localization if it is not running yet.
	 */
	public void addLocationListener (Message msg) {
		// Sessions are keyed by the client's replyTo messenger; an unknown client is ignored.
		ClientSession client = listeners.get(msg.replyTo);
		if (client == null) {
			log.warn("cant register location listener: client null");
			return;
		}
		Messenger locationListener = (Messenger) msg.getData().getParcelable("listener");
		log.debug("added location listener for " + msg.replyTo);
		attachListener(client, locationListener);
	}

	private void attachListener(ClientSession client, Messenger locationListener) {
		// Adding the listener and sending the cached building, floor, position and error state
		// happen while holding the service's monitor; startLocating is called after it is
		// released.
		synchronized (locationService) {
			client.listeners.add(locationListener);

			//send newest building
			LoadedBuilding building = locationService.getCurrentBuilding();
			if(building != null && building.getMap() != null){
				locationService.sendSafely(locationListener, ClientMessageHub.buildingMessage(building));
			}

			//send cached location:
			Coordinate position = locationService.getPosition();
			// The cached position is only sent when a building is known; the floor is looked up by
			// position.z.
			if (building == null) {
				log.error("Building cache was null!");
			} else if (position != null && building.getMap() != null) {
				Map<Integer, Floor> floors = building.getMap().getFloors();
				locationService.sendSafely(locationListener, ClientMessageHub.floorChangedMessage(position, floors.get(position.z)));
				locationService.sendSafely(locationListener, ClientMessageHub.positionMessage(position, locationService.getAccuracy()));
			}

			//send an error if the service is not enabled:
			if (!locationService.isEnabled()) {
				locationService.sendSafely(locationListener, ClientMessageHub.errorMessage());
			}
		}
		// Called for every added listener; a locator that is already running is not started again.
		locatingTask.startLocating(context);
	}

	/**
	 * Remove a location listener, stopping the localization if it was the last listener.
	 */
	public void removeLocationListener(Message msg) {
		Messenger locationListener = (Messenger) msg.getData().getParcelable("listener");
		ClientSession client = listeners.get(msg.replyTo);
		if (client == null) {
			log.warn("cant remove location listener: client null");
			return;
		}
		log.debug("removed location listener for " + msg.replyTo);
		detachListener(client, locationListener);
	}

	private void detachListener(ClientSession client, Messenger locationListener) {
		// Locating stops only when no session has any messenger left, checked across all sessions.
		client.listeners.remove(locationListener);
		boolean listenersLeft = false;
		for (ClientSession restClient : listeners.values())
			if (!restClient.listeners.isEmpty()) {
				listenersLeft = true;
				break;
			}
		if (!listenersLeft)
			locatingTask.stopLocating();
	}

}
