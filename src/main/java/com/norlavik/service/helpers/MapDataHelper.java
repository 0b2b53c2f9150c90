package com.norlavik.service.helpers;

import android.os.Messenger;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.locator.CacheManager;
import com.norlavik.locator.CacheManagerStatus;
import com.norlavik.locator.NetworkManager;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fetches buildings through the engine's cache manager, one at a time on the helper's thread, and
 * remembers the one fetched last. A refusal of the licence key reaches the asking client as
 * AUTH_LICENSE_NOTEXISTING.
 */
public class MapDataHelper extends BaseHelper {
    private final Worker worker;
    private final LocatorHelper locatorHelper;
    private final Set<Messenger> clients = new CopyOnWriteArraySet<>();
    private CacheManager cacheManager;
    private volatile long buildingId;
    private volatile long fetchingId;
    private volatile File loadedBuilding;

    public MapDataHelper(Worker worker, LocatorHelper locatorHelper) {
        this.worker = worker;
        this.locatorHelper = locatorHelper;
    }

    public CacheManager getCacheManager() {
        // Asked for before this helper's lock is taken: the locator helper holds its own lock
        // while it asks for the cache manager, so the two locks are never taken in both orders.
        NetworkManager networkManager = locatorHelper.getNetworkManager();
        synchronized (this) {
            if (cacheManager == null) {
                cacheManager = new CacheManager(networkManager, getDirectory("cache").getAbsolutePath());
            }
            return cacheManager;
        }
    }

    public long getBuildingId() {
        return buildingId;
    }

    public File getMapDirectory() {
        return getDirectory("maps");
    }

    /**
     * The map database of the building fetched last, or null.
     */
    public File getLoadedBuilding() {
        return loadedBuilding;
    }

    public void connectClient(Messenger client) {
        clients.add(client);
    }

    public void disconnectClient(Messenger client) {
        clients.remove(client);
    }

    /**
     * Cancels a running fetch (its clients hear CLIENT_BUILDING_DOWNLOAD_CANCELED) and forgets the
     * fetched building.
     */
    public void reset() {
        long id = fetchingId;
        if (id != 0) {
            getCacheManager().cancelRequest(id);
        }
        buildingId = 0;
        loadedBuilding = null;
    }

    /**
     * Fetches the building on the helper's thread; runs onLoaded (if any) once it is in the cache,
     * or sends the client the error.
     */
    public void fetchBuilding(final Messenger client, final long id, final Runnable onLoaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchingId = id;
                CacheManagerStatus status = getCacheManager().loadBuilding(id, false);
                fetchingId = 0;
                logger.debug("fetching building " + id + ": " + status);
                switch (status) {
                    case SUCCESS:
                        buildingId = id;
                        loadedBuilding = new File(getCacheManager().getBuildingPath(id));
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                        break;
                    case CANCELED:
                        for (Messenger c : clients) {
                            worker.sendMessage(c, MessageType.CLIENT_BUILDING_DOWNLOAD_CANCELED.ordinal(), null);
                        }
                        break;
                    case FAIL_NO_SUCH_BUILDING:
                        worker.sendError(client, new IndoorsException(ErrorCode.GENERAL_BUILDING_NOT_FOUND));
                        break;
                    case FAIL_WRONG_CREDENTIALS:
                        worker.sendError(client, new IndoorsException(ErrorCode.AUTH_LICENSE_NOTEXISTING));
                        break;
                    default:
                        worker.sendError(client, new IndoorsException(ErrorCode.GENERAL_CAN_NOT_DOWNLOAD_MAP));
                }
            }
        });
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (cacheManager != null) {
            cacheManager.delete();
            cacheManager = null;
        }
    }
}
