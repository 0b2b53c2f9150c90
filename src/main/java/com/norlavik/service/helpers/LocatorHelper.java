package com.norlavik.service.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.data.HttpNetworkProvider;
import com.norlavik.locator.Coordinate3D;
import com.norlavik.locator.CppVectorOfCoordinate3D;
import com.norlavik.locator.DebugStream;
import com.norlavik.locator.IDebugStreamListener;
import com.norlavik.locator.InformationHub;
import com.norlavik.locator.InputManager;
import com.norlavik.locator.LocatorParams;
import com.norlavik.locator.NetworkManager;
import com.norlavik.locator.RecorderFactory;
import com.norlavik.locator.RoutingManager;
import com.norlavik.locator.ToolkitRecorderFactory;
import com.norlavik.service.MessageType;
import com.norlavik.service.ServiceConfig;
import com.norlavik.wifi.BluetoothScanSource;
import com.norlavik.wifi.WifiRadio;
import com.norlavik.wifi.WifiScanSource;
import com.norlavik.wifi.WifiService;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Makes and holds the locator engine's objects for the Worker: the network manager (with the
 * licence key), the input manager over the radio provider, the information hub, the recorders and
 * the debug stream. Each is made when first asked for.
 */
public class LocatorHelper extends BaseHelper {
    private final Context context;
    private MapDataHelper mapHelper;
    private String licenseKey = "";
    private String user;
    private String password;
    private NetworkManager networkManager;
    private WifiRadio radioProvider;
    private InputManager inputManager;
    private InformationHub informationHub;
    private RecorderFactory recorderFactory;
    private ToolkitRecorderFactory toolkitRecorderFactory;
    private SensorHub sensorHub;
    private LocatorEngine locator;
    private final Set<Messenger> debugListeners = new CopyOnWriteArraySet<>();
    private IDebugStreamListener debugForwarder;

    public LocatorHelper(Context context) {
        this.context = context;
    }

    public void initialize(File baseDir, MapDataHelper mapHelper) {
        super.initialize(baseDir);
        this.mapHelper = mapHelper;
    }

    public Context getContext() {
        return context;
    }

    public synchronized NetworkManager getNetworkManager() {
        if (networkManager == null) {
            networkManager = new NetworkManager(LocatorParams.getKServerInstance(), new HttpNetworkProvider(context));
            networkManager.setDefaultApiKey(licenseKey);
        }
        return networkManager;
    }

    /**
     * The key every request of the engine carries; the engine checks it before it serves a
     * building.
     */
    public synchronized void setLicenseKey(String key) {
        licenseKey = key == null ? "" : key;
        getNetworkManager().setDefaultApiKey(licenseKey);
    }

    public synchronized void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public synchronized WifiRadio getRadioProvider() {
        if (radioProvider == null) {
            radioProvider = new WifiRadio();
        }
        return radioProvider;
    }

    public synchronized InputManager getInputManager() {
        if (inputManager == null) {
            inputManager = new InputManager(getRadioProvider(), null, mapHelper.getCacheManager(), getNetworkManager());
            inputManager.init();
        }
        return inputManager;
    }

    public synchronized InformationHub getInformationHub() {
        if (informationHub == null) {
            informationHub = new InformationHub(getInputManager());
        }
        return informationHub;
    }

    public synchronized RecorderFactory getRecorderFactory() {
        if (recorderFactory == null) {
            recorderFactory = new RecorderFactory(getNetworkManager(), getDirectory("recordings").getAbsolutePath());
        }
        return recorderFactory;
    }

    public synchronized ToolkitRecorderFactory getToolkitRecorderFactory() {
        if (toolkitRecorderFactory == null) {
            toolkitRecorderFactory = new ToolkitRecorderFactory(getRecorderFactory(), licenseKey, Build.MODEL,
                    String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE,
                    Long.toString(ServiceConfig.getInstance(context).getSourceId()));
        }
        return toolkitRecorderFactory;
    }

    public synchronized SensorHub getSensorHub() {
        if (sensorHub == null) {
            sensorHub = new SensorHub();
        }
        return sensorHub;
    }

    public synchronized LocatorEngine getLocator() {
        if (locator == null) {
            locator = new LocatorEngine();
        }
        return locator;
    }

    /**
     * Forwards the engine's debug values to the messenger as CLIENT_ON_DEBUG_VALUE (key, value).
     */
    public synchronized void addDebugListener(Messenger listener) {
        debugListeners.add(listener);
        if (debugForwarder == null) {
            debugForwarder = new IDebugStreamListener() {
                @Override
                public void valueAdded(String category, String data) {
                    for (Messenger messenger : debugListeners) {
                        Message msg = Message.obtain(null, MessageType.CLIENT_ON_DEBUG_VALUE.ordinal());
                        Bundle args = new Bundle();
                        args.putString("key", category);
                        args.putString("value", data);
                        msg.setData(args);
                        try {
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            debugListeners.remove(messenger);
                        }
                    }
                }
            };
            DebugStream.getInstance().addListener(debugForwarder);
        }
    }

    public synchronized void removeDebugListener(Messenger listener) {
        debugListeners.remove(listener);
        if (debugListeners.isEmpty() && debugForwarder != null) {
            DebugStream.getInstance().removeListener(debugForwarder);
            debugForwarder.delete();
            debugForwarder = null;
        }
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (sensorHub != null) {
            sensorHub.stop();
        }
        if (informationHub != null) {
            informationHub.delete();
        }
        if (inputManager != null) {
            inputManager.delete();
        }
        debugListeners.clear();
        if (debugForwarder != null) {
            DebugStream.getInstance().removeListener(debugForwarder);
            debugForwarder.delete();
            debugForwarder = null;
        }
    }

    /**
     * The engine's map and routing services: map directories go to the cache manager, paths come
     * from a routing manager over the input manager.
     */
    public class LocatorEngine {
        private RoutingManager routingManager;

        public void addMapDirectory(String path) {
            mapHelper.getCacheManager().addMapDirectory(path);
        }

        public synchronized CppVectorOfCoordinate3D calculatePath(Coordinate3D start, Coordinate3D end) {
            if (routingManager == null) {
                routingManager = new RoutingManager(getInputManager());
            }
            return routingManager.calculatePath(start, end);
        }
    }

    /**
     * The radio scanners that feed the radio provider: Wi-Fi and Bluetooth.
     */
    public class SensorHub {
        private WifiScanSource wifi;
        private BluetoothScanSource bluetooth;

        public synchronized void start() {
            if (wifi == null) {
                wifi = new WifiScanSource(WifiService.executor, context);
                wifi.start2();
                bluetooth = new BluetoothScanSource(context);
                bluetooth.start2();
            }
        }

        public synchronized void stop() {
            if (wifi != null) {
                wifi.stop();
                bluetooth.stop();
                wifi = null;
                bluetooth = null;
            }
        }
    }
}
