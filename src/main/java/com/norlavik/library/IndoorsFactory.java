package com.norlavik.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norlavik.data.DataInitializer;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder for a single Indoors instance, its connection result and the callbacks
 * waiting for that result. All state is static, so every caller in the process shares it.
 */
public final class IndoorsFactory {
	/**
	 * The anonymous subclass's enclosing class resolves to IndoorsFactory, so the logger is named
	 * after this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

	public static final String ANDROID_XML_SERVICE_STRING = "<serviceandroid:name=\"com.norlavik.service.Worker\""
		+ "android:process=\":remote\" ></service>";

	/**
	 * Synchronized because createInstance adds to it while notifyCallbacks iterates it. The
	 * iteration additionally locks the list itself.
	 */
	private static final List<IndoorsServiceCallback> callbacks = Collections.synchronizedList(new ArrayList<IndoorsServiceCallback>());

	/**
	 * The result is cached so that callbacks registered after connection or failure still get it
	 * on registration.
	 */
	private static volatile IndoorsException initError;

	private static volatile boolean connected;

	private static volatile Indoors indoors;

    /**
     * Static and shared by every Builder. It is read only when initialize runs, so changing it
     * later does not affect an instance that is already initialized.
     */
    private static boolean runLocalization = true;

	/**
	 * Internal callback that stores the connection result and notifies all registered callbacks.
	 */
	private static final IndoorsServiceCallback internalCallback = new IndoorsServiceCallback() {
		@Override
		public void onError(final IndoorsException exception) {
			logger.error("on error " + exception.getMessage());
			initError = exception;
			notifyCallbacks();
		}

		@Override
		public void connected() {
			// The flag is set before notifying, so the loop delivers connected() when no error is
			// cached.
			connected = true;
			notifyCallbacks();
		}
	};

	/**
	 * Initializes the instance.
	 * 
	 * @param context
	 *            the calling context
	 * @param licenseKey
	 *            the license key
	 * @param serviceCallback
	 *            the callback that will inform you whether the library is ready for use or if there was any error
	 * @param evaluationMode
	 *            the evaluation mode flag passed to the instance
	 * @throws IllegalArgumentException
	 *             when {@link Context} is not set or {@link IndoorsServiceCallback} is null
	 * @throws IllegalStateException
	 *             when mandatory permission android.permission.INTERNET is not set in AndroidManifest
	 */
	public static synchronized void createInstance(final Context context, final String licenseKey,
		final IndoorsServiceCallback serviceCallback, final boolean evaluationMode) {
		// Neither user name nor password is passed, and the network permission checks always run.
		createInstance(context, licenseKey, null, null, serviceCallback, evaluationMode, false);
	}
	
	public synchronized static void createInstance(final Context context, final String licenseKey, final IndoorsServiceCallback serviceCallback) {
		createInstance(context, licenseKey, null, null, serviceCallback, false, false);
	}

	/**
	 * Initializes the instance.
	 * 
	 * @param context
	 *            the calling context
	 * @param apiKey
	 *            the license key
	 * @param userName
	 *            the user name
	 * @param password
	 *            the CMS password
	 * @param serviceCallback
	 *            the callback that will inform you whether the library is ready for use or if there was any error
	 * @param evaluationMode
	 *            the evaluation mode flag passed to the instance
	 * @param forceOfflineMode
	 *            skips the network permission checks and is passed to the instance
	 * @throws IllegalArgumentException
	 *             when {@link Context} is not set, {@link IndoorsServiceCallback} is null or the license key is null
	 * @throws IllegalStateException
	 *             when a mandatory network permission is not set in AndroidManifest
	 */
	public static synchronized void createInstance(final Context context, final String apiKey, String userName, final String password,
		final IndoorsServiceCallback serviceCallback, final boolean evaluationMode, boolean forceOfflineMode) {
		// All arguments are validated before any static state is touched, so a rejected call
		// leaves the factory unchanged.
		if (context == null) {
			throw new IllegalArgumentException("must provide context");
		}
		if (serviceCallback == null) {
			throw new IllegalArgumentException("must provide service callback");
		}
		if (apiKey == null) {
			throw new IllegalArgumentException("must provide license key");
		}

		final ArrayList<String> missingPermissions = new ArrayList<String>();
		// In offline mode no permission is checked. Otherwise both are collected first, so the
		// exception lists every missing one at once.
		if (!forceOfflineMode) {
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
				missingPermissions.add(android.Manifest.permission.INTERNET);
			}
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
				missingPermissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
			}
		}
		if (!missingPermissions.isEmpty()) {
			throw new IllegalStateException("missing permissions in AndroidManifest: " + missingPermissions.toString());
		}

		// The field is assigned only after initialize returns, so if initialize throws, indoors
		// stays null and the next call retries creation. The application context lets the static
		// instance outlive the caller's context.
		if (indoors == null) {
			Indoors instance = new Indoors(context.getApplicationContext(), internalCallback);
			instance.initialize(apiKey, userName, password, evaluationMode, runLocalization, forceOfflineMode);
			indoors = instance;
			logger.debug("createInstance " + indoors);
			DataInitializer.initialize();
		}
		else if (!indoors.isInitialized()) {
			indoors.initialize(apiKey, userName, password, evaluationMode, runLocalization, forceOfflineMode);
		}

		// Replays a cached result to the new callback. Connected wins, so a cached error is not
		// replayed once connected is set.
		if (connected) {
			serviceCallback.connected();
		}
		else if (initError != null) {
			serviceCallback.onError(initError);
		}

		// Added after the replay, so the callback also receives every later notification.
		callbacks.add(serviceCallback);
	}

	/**
	 * Notifies all registered callbacks about the error or the connection.
	 */
	private static synchronized void notifyCallbacks() {
		// This only takes effect when assertions are enabled.
		assert Thread.currentThread() == Looper.getMainLooper().getThread() : "service callback must be called from main thread";
		synchronized (callbacks) {
			for (IndoorsServiceCallback client : callbacks) {
				// A cached error takes precedence over connected when both are set.
				if (initError != null) {
					client.onError(initError);
				}
				else if (connected) {
					client.connected();
				}
			}
		}
	}

	/**
	 * Get the instance.
	 * <p>
	 * You must call {@link #createInstance(Context, String, IndoorsServiceCallback)} before this method, or this will throw an IllegalStateException
	 * </p>
	 * 
	 * @return the instance of the engine class
	 */
	public synchronized static Indoors getInstance() {
		if (indoors == null) {
			throw new IllegalStateException("#createInstance(Context, String, IndoorsServiceCallback) not called.");
		}
		return indoors;
	}

	/**
	 * Removes the given callback. When no callbacks remain, the instance is destroyed and set back to null.
	 */
	public synchronized static void releaseInstance(IndoorsServiceCallback serviceCallback) {
		// Unknown callbacks make remove return false, so releasing one never destroys the
		// instance. Only removing the last registered callback does.
		if (callbacks.remove(serviceCallback) && callbacks.isEmpty()) {
			destroyInstance();
		}
	}

	/**
	 * Resets the cached result so a later createInstance starts from scratch. The callback list is
	 * not touched here.
	 */
	synchronized static void destroyInstance() {
		if (indoors != null) {
			indoors.destroy();
			connected = false;
			initError = null;
			indoors = null;
			logger.debug("destroyInstance");
		}
	}

	/**
	 * Loading this class runs DataInitializer even if build is never called.
	 */
	public static class Builder {
		static {
			DataInitializer.initialize();
		}

		private Context context;
		private String username;
		private String password;
		private String apiKey;
		private String mapDirectory;
		private LocalizationParameters localizationParameters;
		private Long buildingId;
		private boolean evaluationMode;
		private boolean debug;
		private boolean forceOfflineMode = false;

		private IndoorsLocationListener surfaceListener;
		private IndoorsLocationListener userInteractionListener;
		private IndoorsServiceCallback passiveServiceCallback;
		private IndoorsServiceCallbackImpl serviceCallback;
		private boolean built;

		/**
		 * Rejects the placeholder API key and the placeholder building ID 12345. The debug flag
		 * fills createInstance's evaluationMode slot; the evaluationMode field is applied later in
		 * IndoorsServiceCallbackImpl.connected.
		 */
		public void build() {
			Preconditions.checkNotNull(context, "no Context set");
			Preconditions.checkNotNull(apiKey, "no API key set");
			Preconditions.checkArgument(!"YOUR-API-KEY".equals(apiKey), "no API key set");
			if (buildingId != null) {
				Preconditions.checkArgument((12345l != buildingId), "no building ID set");
			}
			// The callback reads the passive callback from this builder now, so it must be set
			// before build.
			serviceCallback = new IndoorsServiceCallbackImpl(this);

			if (localizationParameters == null) {
				localizationParameters = new LocalizationParameters();
			}

			IndoorsFactory.createInstance(context, apiKey, username, password, serviceCallback, debug, forceOfflineMode);
			// This is set only after createInstance returns. If that call throws, the builder
			// stays editable.
			this.built = true;
		}

		private void ensureNotBuilt() {
			if (built) {
				throw new IllegalStateException(
					"ExampleSDK has already been built! Do not attempt to change the Builder after calling build()");
			}

		}

		public boolean isDebug() {
			return debug;
		}

		public void setDebug(boolean debugMode) {
			this.debug = debugMode;
		}

		public boolean isEvaluationMode() {
			return evaluationMode;
		}

		public void setEvaluationMode(boolean evaluationMode) {
			ensureNotBuilt();
			this.evaluationMode = evaluationMode;
		}

		public Long getBuildingId() {
			return buildingId;
		}

		public Builder setBuildingId(Long buildingId) {
			ensureNotBuilt();
			this.buildingId = buildingId;
			return this;
		}

		public Context getContext() {
			return context;
		}

		public Builder setContext(Context context) {
			ensureNotBuilt();
			this.context = context;
			return this;
		}

		public String getUsername() {
			return username;
		}

		public Builder setUsername(String username) {
			ensureNotBuilt();
			this.username = username;
			return this;
		}

		public String getPassword() {
			return password;
		}

		public Builder setPassword(String password) {
			ensureNotBuilt();
			this.password = password;
			return this;
		}

		public String getApiKey() {
			return apiKey;
		}

		public Builder setApiKey(String apiKey) {
			ensureNotBuilt();
			this.apiKey = apiKey;
			return this;
		}

		public String getMapDirectory() {
			return mapDirectory;
		}

		public Builder setMapDirectory(String mapDirectory) {
			ensureNotBuilt();
			this.mapDirectory = mapDirectory;
			return this;
		}

		public LocalizationParameters getLocalizationParameters() {
			return localizationParameters;
		}

		public Builder setLocalizationParameters(LocalizationParameters localizationParameters) {
			ensureNotBuilt();
			this.localizationParameters = localizationParameters;
			return this;
		}

		public IndoorsServiceCallback getPassiveServiceCallback() {
			return passiveServiceCallback;
		}

		public Builder setPassiveServiceCallback(IndoorsServiceCallback passiveServiceCallback) {
			ensureNotBuilt();
			this.passiveServiceCallback = passiveServiceCallback;
			return this;
		}

		public IndoorsServiceCallbackImpl getServiceCallback() {
			return serviceCallback;
		}

		public IndoorsLocationListener getSurfaceListener() {
			return surfaceListener;
		}

		public Builder setSurfaceListener(IndoorsLocationListener surfaceListener) {
			ensureNotBuilt();
			this.surfaceListener = surfaceListener;
			return this;
		}

		public IndoorsLocationListener getUserInteractionListener() {
			return userInteractionListener;
		}

		public Builder setUserInteractionListener(IndoorsLocationListener userInteractionListener) {
			this.userInteractionListener = userInteractionListener;
			return this;
		}

		public boolean isRunLocalization() {
			return runLocalization;
		}

		/**
		 * Writes the factory-wide static field, so the value affects every builder and every later
		 * createInstance call.
		 */
		public void setRunLocalization(boolean runLocalization) {
			IndoorsFactory.runLocalization = runLocalization;
		}

		public boolean isForceOfflineMode() {
			return forceOfflineMode;
		}

		public void setForceOfflineMode(boolean forceOfflineMode) {
			this.forceOfflineMode = forceOfflineMode;
		}
	}

}
