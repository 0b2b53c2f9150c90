/*
 * Runs a positioning session. start validates a Configuration, starts an IndoorsManager and can
 * build map data and a native filter manager on a single-thread executor. Raw positions from the
 * manager are stored as lastPosition and queued on that executor, where native filters adjust them
 * once the map data is ready, before they reach registered listeners. Context reports switch
 * between moving and stationary, and stationary takes effect only after a five-second timer. stop
 * detaches everything and blocks until the executor has torn down the native filter state, so
 * start and stop must alternate.
 */
package com.esri.elss;

import android.content.Context;
import android.util.Log;

import com.norlavik.locator.ContextType;
import com.esri.elss.listeners.ContextListener;
import com.esri.elss.listeners.LoadingListener;
import com.esri.elss.listeners.PositionListener;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ELSS {

    private final static String VERSION = "0.11.4";
	
	protected static final String TAG = "ELSS";
	
	static {
		 // The native methods below resolve from this library, so it must load before any instance
		 // calls them.
		 System.loadLibrary("test-lib");
	}
		 
	/**
	 * Takes a PointInfo and a context code (1 moving, 2 stationary) and returns the filtered
	 * point, which processPosition casts back to PointInfo.
	 */
	private native Object applyFilters(Object data, int contextType);
	
	private native void initFilterManager(Object data);
	private native void deinitFilterManager();
	
	private native boolean isDeadzoneFilterEnabled();
	private native boolean isFloorChangeFilterEnabled();
	private native boolean isPathSnapFilterEnabled();
	private native boolean isVerboseLoggingEnabled();
	
	private native void setDeadzoneFilterEnabled(boolean isEnabled);
	private native void setFloorChangeFilterEnabled(boolean isEnabled);
	private native void setPathSnapFilterEnabled(boolean isEnabled);
	private native void setVerboseLoggingEnabled(boolean isEnabled);

	private final Context context;
	/**
	 * A copy-on-write set, so the executor thread can iterate over it while listeners are added or
	 * removed from another thread.
	 */
	private Set<PositionListener> positionListeners;
	private Set<LoadingListener> loadingListeners;
	private PositionListener internalPositionListener;
	private LoadingListener internalLoadingListener;
	private ContextListener internalContextListener;
	private IndoorsManager indoorsManager;

	/**
	 * Starts as MOVING and turns STATIONARY only when the context timer fires.
	 */
	private ContextType lastContextType;
	private Position lastPosition;
	private Timer timer;
	private boolean timerIsRunning = false;
	/**
	 * Set on the executor after initFilterManager returns; until then positions pass through
	 * unfiltered.
	 */
	private boolean dataStateInitialized = false;
	
	private Executor executor;

	private ArcGISDataState arcGISDataState;

	public ELSS(Context context) {
		this.context = context;
		internalPositionListener = new PositionListenerImpl();
		internalLoadingListener = new LoadingListenerImpl();
		internalContextListener = new ContextListenerImpl();
		positionListeners = new CopyOnWriteArraySet<PositionListener>();
		loadingListeners = new HashSet<LoadingListener>();
		lastContextType = ContextType.MOVING;
	}
	
	public boolean start(final Configuration configuration) {
		
    	
		if (!configuration.isValid()) {
			Log.e(TAG, "invalid configuration");
			return false;
		}
		
		// A non-null manager marks a running session, so a second start is refused.
		if (indoorsManager != null) {			
			Log.w(TAG, "already running");
			return false;
		}
		
		// One worker thread runs map setup, every filter pass and teardown one at a time, in the
		// order they were queued.
		executor = Executors.newSingleThreadExecutor();

		// Only create the filter manager & ArcGIS Data state if both filters that use the ArcGIS data are enabled
		if (configuration.getAdvancedFloorchangePortalFilterEnabled() && configuration.getAdvancedPathsnapFilterEnabled()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					arcGISDataState = new ArcGISDataState();
					// A loaded package takes precedence; otherwise map data is loaded from the
					// configured file name using the Android context.
					if (configuration.getMmpk() != null){
						arcGISDataState.initialize(configuration.getMmpk());
					} else {
						arcGISDataState.initialize(context, configuration.getMmpkFilename());
					}
					initFilterManager(arcGISDataState);
					dataStateInitialized = true;
				}
			});
		}

		indoorsManager = new IndoorsManager(context);
		indoorsManager.setPositionListener(internalPositionListener);
		indoorsManager.setLoadingListener(internalLoadingListener);
		indoorsManager.setContextListener(internalContextListener);
		indoorsManager.start(configuration);
		
		return true;
	}
	
	public void addLoadingListener(LoadingListener loadingListener) {
		if (!loadingListeners.add(loadingListener)) {
			Log.e(TAG, "listener already registered");
		}
	}
	
	public void addPositionListener(PositionListener positionListener) {
		if (!positionListeners.add(positionListener)) {
			Log.e(TAG, "listener already registered");
		}
	}
	
	public void removePositionListener(PositionListener listener) {
		if (!positionListeners.remove(listener)) {
			Log.e(TAG, "listener not registered");
		}
	}
	
	public void removeLoadingListener(LoadingListener listener) {
		if (!loadingListeners.remove(listener)) {
			Log.e(TAG, "listener not registered");
		}
	}

	public boolean stop() {

		if (indoorsManager == null) {
			Log.w(TAG, "not running");
			return false;
		}
		
		// Remaining listeners are dropped with a warning rather than kept for a later start.
		if (!positionListeners.isEmpty()) {
			Log.w(TAG, "listeners still registered");
			positionListeners.clear();
		}

		if (!loadingListeners.isEmpty()) {
			Log.w(TAG, "listeners still registered");
			loadingListeners.clear();
		}

		if (timerIsRunning) {
			stopTimer();
		}

		indoorsManager.setPositionListener(null);
		indoorsManager.setLoadingListener(null);
		indoorsManager.setContextListener(null);
		indoorsManager.stop();
		indoorsManager = null;
		dataStateInitialized = false;

		final Deferred<Void, Void, Void> deferred = new DeferredObject<>();
		final Promise<Void, Void, Void> promise = deferred.promise();
		// Teardown is queued behind any pending filter tasks, so the native manager is released
		// only after those tasks finish.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				deinitFilterManager();
				arcGISDataState = null;
				deferred.resolve(null);
			}
		});

		((ExecutorService) executor).shutdown();

		try {
			// Blocks the calling thread until the teardown task resolves the deferred; an
			// interrupt is logged and stop still returns true.
			promise.waitSafely();
		} catch (InterruptedException e) {
			Log.e(TAG, "waiting failed");
		}
		return true;
	}

	private void stopTimer() {
		timer.cancel();
		timer.purge();
		timerIsRunning = false;
	}

	private void processPosition() {

		if (lastPosition == null) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				 try {
					// Reads lastPosition when the task runs, so it may be newer than the position
					// that queued the task.
					Position filteredPosition = lastPosition;

					if (dataStateInitialized) {
						
						double latitude = filteredPosition.getLatitude();
						double longitude = filteredPosition.getLongitude();
						int floor = filteredPosition.getFloor();

						Object filterDataIn = new PointInfo(longitude, latitude, floor);
						// Native context code: 2 for STATIONARY, 1 otherwise.
						int contextType = (lastContextType == ContextType.STATIONARY ? 2 : 1);

						PointInfo filteredPointInfo = (PointInfo) applyFilters(filterDataIn, contextType);

						// Latitude, longitude and floor come from the filter, while accuracy is
						// kept from the raw position.
						filteredPosition = new Position(
								filteredPointInfo.getLatitude(),
								filteredPointInfo.getLongitude(),
								filteredPointInfo.getFloorLevel(),
								lastPosition.getAccuracy());

					}

					for (PositionListener p : positionListeners) {
						p.onPositionChanged(filteredPosition);
					}

				} catch (Throwable t) {
					// Any Throwable is printed and swallowed so that it never propagates out of
					// the executor task.
					t.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * Fires five seconds after a stationary report: it switches to STATIONARY, refilters the last
	 * position with the stationary code, then cancels its own timer.
	 */
	class ContextTimerTask extends TimerTask {

		@Override
		public void run() {
			lastContextType = ContextType.STATIONARY;
			processPosition();
			timer.cancel();
			timerIsRunning = false;
		}
	}

	private class ContextListenerImpl implements ContextListener {

		@Override
		public void contextUpdated(ContextType contextType) {

			// A stationary report only arms the timer, and repeats while it runs are ignored. A
			// moving report takes effect at once and cancels any pending timer; for example,
			// stationary followed by moving 3 s later means no position is ever filtered as
			// stationary.
			if (contextType == ContextType.STATIONARY && !timerIsRunning) {

				TimerTask timerTask = new ContextTimerTask();
				timer = new Timer();
				timer.schedule(timerTask, 5000);
				timerIsRunning = true;

			} else if (contextType == ContextType.MOVING && timerIsRunning) {
				lastContextType = ContextType.MOVING;
				stopTimer();
			} else if (contextType == ContextType.MOVING) {
				lastContextType = ContextType.MOVING;
			}
		}
	}

	private class LoadingListenerImpl implements LoadingListener {

		/**
		 * Forwards each loading event from the manager to every registered loading listener.
		 */
		@Override
		public void onLoadingFinished() {
			for (LoadingListener l : loadingListeners) {
				l.onLoadingFinished();
			}
		}

		@Override
		public void onLoadingProgress(int progress) {
			for (LoadingListener l : loadingListeners) {
				l.onLoadingProgress(progress);
			}
		}

		@Override
		public void onLoadingError() {
			for (LoadingListener l : loadingListeners) {
				l.onLoadingError();
			}
		}

		@Override
		public void onWrongApiKey() {
			for (LoadingListener l : loadingListeners) {
				l.onWrongApiKey();
			}
		}

		@Override
		public void onWrongBuildingID() {
			for (LoadingListener l : loadingListeners) {
				l.onWrongBuildingID();
			}
		}
	}

	private class PositionListenerImpl implements PositionListener {

		@Override
		public void onPositionChanged(Position position) {
			Log.d(TAG, "-----\n@@@ ELSS input position: " + position.toString());
			// Stored before processing so that the context timer can refilter this position later.
			lastPosition = position;
			processPosition();
		}

		@Override
		public void onHeadingChanged(double heading) {
			Log.d(TAG,"heading changed: " + heading);
			// Headings skip the filters and go straight to the listeners on the calling thread.
			for (PositionListener p : positionListeners) {
				p.onHeadingChanged(heading);
			}
			
		}
	}

	public String getVersion() {
		return VERSION;
	}
}
