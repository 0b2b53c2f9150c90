/*
 * Delivers location events on the main thread: MessageHandler reads each incoming Message's
 * Bundle, picks the event kind from msg.what as a MessageType ordinal, and passes the unpacked
 * values to the delegate listener if one was given, otherwise to this object's own listener
 * methods. Those methods are empty, so the no-argument form is useful only through a subclass that
 * overrides the events it needs. The handler holds the adapter weakly, and a message that arrives
 * after the adapter has been collected is logged and dropped.
 */
package com.norlavik.library;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.locator.ContextType;
import com.norlavik.service.MessageType;
import com.norlavik.shared.Coordinate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts {@link IndoorsLocationListener} to delegate messages received from the listener to the target implementation.
 * If no delegate is present, it implements the {@link IndoorsLocationListener} interface.
 * <p/>
 * <b>Purpose</b>: In the case, that any {@link Activity} shall handle specific messages from the {@link IndoorsLocationListener} target implementation and some
 * other purpose needs to handle the messages differently or as well, an adapter is needed to avoid duplicate code (e.g. within the Activity handling the
 * messages).
 * <p/>
 */
public class IndoorsLocationAdapter implements IndoorsLocationListener {
	private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass()
		.getEnclosingClass());

	private IndoorsLocationListener delegate;
	/**
	 * Not private, so code elsewhere in the package can send messages to it; every message is
	 * handled on the main thread by MessageHandler.
	 */
	final MessageHandler handler = new MessageHandler(this);

	/**
	 * Simple constructor to use when listener does not need to be notified about the events
	 */
	public IndoorsLocationAdapter() {
		// No delegate is set, so every event is dispatched to this object's own, possibly
		// overridden, methods.
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param delegate
	 *            the target implementation
	 */
	IndoorsLocationAdapter(final IndoorsLocationListener delegate) {
		// When a delegate is given, every event except CLIENT_DEBUG goes to it instead of to this
		// object's methods.
		super();
		this.delegate = delegate;
	}

	@Override
	public void positionUpdated(final Coordinate coordinate, final int accuracy) {
	}

	@Override
	public void contextUpdated(final ContextType context) {
	}

	@Override
	public void orientationUpdated(final float newAzimuthAngle) {
	}

	@Override
	public void changedFloor(final int floorNumber, final String floorName) {
	}

	@Override
	public void buildingReleased(final Building building) {
	}

	@Override
	public void buildingLoaded(final Building building) {
	}

	@Override
	@Deprecated
	public void leftBuilding(final Building building) {
	}

	@Override
	public void enteredZones(final List<Zone> zones) {
	}

	@Override
	public void onError(final IndoorsException error) {
	}

	@Override
	public void buildingLoadingCanceled() {
	}

	@Override
	public void loadingBuilding(LoadingBuildingStatus loadingBuildingStatus) {
	}

	/**
	 * Static and holding only a WeakReference, so a queued message does not keep the adapter
	 * reachable. A non-static inner handler would hold a strong reference to its adapter.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<IndoorsLocationAdapter> adapterRef;

		private MessageHandler(IndoorsLocationAdapter adapter) {
			// Bound to the main looper, so handleMessage runs on the main thread whichever thread
			// built the adapter.
			super(Looper.getMainLooper());
			this.adapterRef = new WeakReference<>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			IndoorsLocationAdapter adapter = adapterRef.get();
			if (adapter == null) {
				// msg.what must be a valid MessageType ordinal; a value outside values() throws
				// ArrayIndexOutOfBoundsException, here and in the switch below.
				logger.warn("location adapter has been cleared " + MessageType.values()[msg.what]);
			}
			else {
				switch (MessageType.values()[msg.what]) {
					case CLIENT_POSITION_UPDATE:
						Coordinate coordinate = (Coordinate) data.getSerializable("coordinate");
						int accuracy = data.getInt("accuracy");
						if (adapter.delegate != null) {
							adapter.delegate.positionUpdated(coordinate, accuracy);
						}
						else {
							adapter.positionUpdated(coordinate, accuracy);
						}
						break;

					case CLIENT_CONTEXT_UPDATE:
						ContextType contextType = (ContextType) data.getSerializable("context");
						if (adapter.delegate != null) {
							adapter.delegate.contextUpdated(contextType);
						}
						else {
							adapter.contextUpdated(contextType);
						}
						break;

					case CLIENT_ORIENTATION_UPDATE:
						float angle = data.getFloat("orientation");
						if (adapter.delegate != null) {
							adapter.delegate.orientationUpdated(angle);
						}
						else {
							adapter.orientationUpdated(angle);
						}
						break;

					case CLIENT_CHANGED_FLOOR:
						int number = data.getInt("number");
						String floorName = data.getString("name");
						if (adapter.delegate != null) {
							adapter.delegate.changedFloor(number, floorName);
						}
						else {
							adapter.changedFloor(number, floorName);
						}
						break;

					case CLIENT_ENTERED_BUILDING:
						// The class loader must be set before getParcelable so the Bundle can
						// rebuild the Building object; without it, unparcelling can fail to find
						// the class.
						data.setClassLoader(Building.class.getClassLoader());
						final Building enteredBuilding = data.getParcelable("building");
						if (adapter.delegate != null) {
							adapter.delegate.buildingLoaded(enteredBuilding);
						}
						else {
							adapter.buildingLoaded(enteredBuilding);
						}
						break;

					case SDK_RELEASED_BUILDING:
						data.setClassLoader(Building.class.getClassLoader());
						final Building leftBuilding = data.getParcelable("building");
						// A release event calls buildingReleased and then the deprecated
						// leftBuilding, so listeners that implement only the older method still
						// hear of it.
						if (adapter.delegate != null) {
							adapter.delegate.buildingReleased(leftBuilding);
							adapter.delegate.leftBuilding(leftBuilding);
						}
						else {
							adapter.buildingReleased(leftBuilding);
							adapter.leftBuilding(leftBuilding);
						}
						break;

					case CLIENT_ENTERED_ZONES:
						data.setClassLoader(Zone.class.getClassLoader());
						final List<Zone> zones = data.getParcelableArrayList("zones");
						if (adapter.delegate != null) {
							adapter.delegate.enteredZones(zones);
						}
						else {
							adapter.enteredZones(zones);
						}
						break;
					case CLIENT_DEBUG:
						// Debug candidates always go to this adapter's candidateSpread, even when
						// a delegate is set, because that method has no @Override and so is not
						// part of the listener interface.
						adapter.candidateSpread((ArrayList<Coordinate>) data.getSerializable("candidates"));
						break;
					case CLIENT_ERROR:
						if (adapter.delegate != null) {
							adapter.delegate.onError((IndoorsException) msg.getData().getSerializable("error"));
						}
						else {
							adapter.onError((IndoorsException) msg.getData().getSerializable("error"));
						}
						break;
					default:
						// Any other message type gets Handler's default handling and is not
						// forwarded.
						super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * An empty hook for subclasses that want the candidate coordinates carried by CLIENT_DEBUG
	 * messages.
	 */
	public void candidateSpread(final ArrayList<Coordinate> candidates) {
	}
}
