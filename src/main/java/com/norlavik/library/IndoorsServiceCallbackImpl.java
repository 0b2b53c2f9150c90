/*
 * Links the engine's connection result to the settings in an IndoorsFactory.Builder. On connect,
 * it takes the factory singleton and registers the builder's listeners, adds the map directory,
 * turns on evaluation mode and sets the building, then tells the passive callback. On error, it
 * logs and forwards the error. Builder.build creates this object and passes it to createInstance.
 */
package com.norlavik.library;

import android.os.Environment;

import com.norlavik.library.callbacks.IndoorsServiceCallback;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndoorsServiceCallbackImpl implements IndoorsServiceCallback {

	private static final Logger logger = LoggerFactory.getLogger(IndoorsServiceCallbackImpl.class.getSimpleName());

	private IndoorsServiceCallback passiveCallback;
	private IndoorsFactory.Builder builder;

	private boolean connected;

	public IndoorsServiceCallbackImpl(IndoorsFactory.Builder builder) {
		this.builder = builder;
		// Read once. build() creates this object, so the passive callback is the one set before
		// build was called.
		this.passiveCallback = builder.getPassiveServiceCallback();
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public void onError(final IndoorsException exception) {
		logger.error("an error occured", exception);
		// The user interaction listener hears of an error only when a passive callback is also
		// set.
		if (passiveCallback != null) {
			passiveCallback.onError(exception);
			if (builder.getUserInteractionListener() != null) {
				builder.getUserInteractionListener().onError(exception);
			}
		}
	}

	@Override
	public void connected() {
		this.connected = true;
		// This throws IllegalStateException if the instance has been destroyed before the
		// connection is reported.
		final Indoors indoors = IndoorsFactory.getInstance();
		if (builder.getSurfaceListener() != null) {
			indoors.registerLocationListener(builder.getSurfaceListener());
		}
		if (builder.getUserInteractionListener() != null) {
			indoors.registerLocationListener(builder.getUserInteractionListener());
		}
		if (builder.getMapDirectory() != null) {
			// The path is resolved under the external storage root; for example, "maps" becomes
			// that root plus /maps.
			indoors.addMapDirectory(new File(Environment.getExternalStorageDirectory(), builder.getMapDirectory()));
		}
		if (builder.isEvaluationMode()) {
			indoors.enableEvaluationMode();
		}

		if (builder.getBuildingId() != null) {
			indoors.setLocatedCloudBuilding(builder.getBuildingId(), builder.getLocalizationParameters(), builder.isRunLocalization());
		}

		if (passiveCallback != null) {
			passiveCallback.connected();
		}
	}

}
