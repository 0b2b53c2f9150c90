package com.norlavik.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.data.DataInitializer;
import com.norlavik.data.DataStore;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.service.helpers.LocatingHelper;
import com.norlavik.service.helpers.LocationListenerRegistry;
import com.norlavik.service.helpers.LocatorHelper;
import com.norlavik.service.helpers.MapDataHelper;
import com.norlavik.service.messages.AddMapDirectoryMessage;
import com.norlavik.service.messages.ClientHelperForwardMessage;
import com.norlavik.service.messages.ClientHelperUpdateMessage;
import com.norlavik.service.messages.ConvertToGeoMessage;
import com.norlavik.service.messages.DebugInfoMessage;
import com.norlavik.service.messages.ForegroundServiceMessage;
import com.norlavik.service.messages.GetZonesMessage;
import com.norlavik.service.messages.LocalizationParamsMessage;
import com.norlavik.service.messages.MapHelperActionMessage;
import com.norlavik.service.messages.MessageTask;
import com.norlavik.service.messages.NoOpMessage;
import com.norlavik.service.messages.PositionHelperActionMessage;
import com.norlavik.service.messages.PositionHelperClearMessage;
import com.norlavik.service.messages.PositionHelperEnableMessage;
import com.norlavik.service.messages.PositionHelperResetMessage;
import com.norlavik.service.messages.PositionHelperUpdateMessage;
import com.norlavik.service.messages.RegisterClientMessage;
import com.norlavik.service.messages.RemoveClientMessage;
import com.norlavik.service.messages.ResetToFactoryDefaultMessage;
import com.norlavik.service.messages.RouteSnapPathMessage;
import com.norlavik.service.messages.RouteSnapThresholdMessage;
import com.norlavik.service.messages.ServiceManagerActionMessage;
import com.norlavik.service.messages.SetBuildingMessage;
import com.norlavik.service.messages.SetBuildingWithLocatingMessage;
import com.norlavik.service.messages.SnappingThresholdMessage;
import com.norlavik.service.messages.TileBitmapMessage;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The positioning service. Clients bind to it and send Messages (what = MessageType ordinal,
 * replyTo = the client's messenger); each becomes a MessageTask, run one after another on the
 * service's executor.
 */
public class Worker extends Service {
    private static final Logger logger = LoggerFactory.getLogger(Worker.class);

    private final Map<Messenger, ClientSession> clients = new ConcurrentHashMap<>();
    private ListeningExecutorService executor;
    private ClientMessageHub hub;
    private LocatorHelper locatorHelper;
    private MapDataHelper mapHelper;
    private LocatingHelper locatingHelper;
    private LocationListenerRegistry registry;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        DataInitializer.initialize();
        File baseDir = getDir("indoors", MODE_PRIVATE);
        DataStore.initialize(baseDir);
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        hub = new ClientMessageHub(executor, clients);
        locatorHelper = new LocatorHelper(this);
        mapHelper = new MapDataHelper(this, locatorHelper);
        mapHelper.initialize(baseDir);
        locatorHelper.initialize(baseDir, mapHelper);
        locatingHelper = new LocatingHelper();
        locatingHelper.initialize(baseDir, hub, locatorHelper, mapHelper);
        hub.setLocationHelper(locatingHelper);
        registry = new LocationListenerRegistry(locatingHelper, hub, clients, this);
        messenger = new Messenger(new IncomingHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        locatingHelper.onDestroy();
        hub.release();
        mapHelper.onDestroy();
        locatorHelper.onDestroy();
        executor.shutdown();
        super.onDestroy();
    }

    private static class IncomingHandler extends Handler {
        private final Worker worker;

        IncomingHandler(Worker worker) {
            super(Looper.getMainLooper());
            this.worker = worker;
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler recycles msg when this returns, so the task gets a copy.
            worker.executor.submit(worker.taskFor(Message.obtain(msg)));
        }
    }

    MessageTask taskFor(Message msg) {
        switch (MessageType.values()[msg.what]) {
            case SERVICE_REGISTER_CLIENT: return new RegisterClientMessage(msg, this, locatorHelper, hub);
            case SERVICE_UNREGISTER_CLIENT: return new RemoveClientMessage(msg, this);
            case SERVICE_REGISTER_LOCATION_LISTENER: return new ClientHelperUpdateMessage(msg, this, registry);
            case SERVICE_UNREGISTER_LOCATION_LISTENER: return new ClientHelperForwardMessage(msg, this, registry);
            case SERVICE_ADD_MAP_DIRECTORY: return new AddMapDirectoryMessage(msg, this, locatorHelper);
            case SERVICE_RELOAD_MAPS: return new LocalizationParamsMessage(msg, this, mapHelper, hub);
            case SERVICE_SET_LOCATED_MAP: return new SetBuildingMessage(msg, this, mapHelper);
            case SERVICE_LOCATE_CLOUD_BUILDING: return new SetBuildingWithLocatingMessage(msg, this, mapHelper, hub);
            case SERVICE_GET_TILEBITMAP: return new TileBitmapMessage(msg, this, mapHelper);
            case SERVICE_GET_ZONES: return new GetZonesMessage(msg, this, hub);
            case SERVICE_GET_DEBUGINFO: return new DebugInfoMessage(msg, this, locatorHelper);
            case SERVICE_CONTROL_DEBUG_STREAM: return new DebugStreamTask(msg);
            case SERVICE_EVALUATION_ON: return new PositionHelperEnableMessage(msg, this, locatingHelper);
            case SERVICE_PAUSE: return new PositionHelperClearMessage(msg, this, locatingHelper);
            case SERVICE_RESUME: return new PositionHelperUpdateMessage(msg, this, locatingHelper);
            case WORKER_PERMANENT: return new ForegroundServiceMessage(msg, this);
            case CLEANUP_LOCATION_STATE: return new ServiceManagerActionMessage(msg, this, hub);
            case ENABLE_SNAP: return new RouteSnapPathMessage(msg, this, locatingHelper);
            case SNAP_THRESHOLD: return new RouteSnapThresholdMessage(msg, this, locatingHelper);
            case ENABLE_SNAP_PREDEFINED: return new PositionHelperResetMessage(msg, this, locatingHelper);
            case DISABLE_SNAP_PREDEFINED: return new PositionHelperActionMessage(msg, this, locatingHelper);
            case SET_SNAPPING_THRESHOLD_PREDEFINED: return new SnappingThresholdMessage(msg, this, locatingHelper);
            case CANCEL_BUILDING_DOWNLOAD: return new MapHelperActionMessage(msg, this, mapHelper);
            case RESET_TO_FACTORY_DEFAULT: return new ResetToFactoryDefaultMessage(msg, this, locatingHelper);
            case CONVERT_TO_GEO: return new ConvertToGeoMessage(msg, this, locatorHelper);
            case SET_DUTY_CYCLE: locatingHelper.setDutyCycle(msg); return new NoOpMessage(msg, this);
            default:
                logger.warn("unhandled message " + MessageType.values()[msg.what]);
                return new NoOpMessage(msg, this);
        }
    }

    /**
     * Starts or stops forwarding the locator's debug values to the messenger in "listener".
     */
    private class DebugStreamTask extends MessageTask {
        DebugStreamTask(Message message) {
            super(message, Worker.this);
        }

        @Override
        public Void execute() {
            Messenger listener = message.getData().getParcelable("listener");
            if (message.getData().getBoolean("enable")) {
                locatorHelper.addDebugListener(listener);
            } else {
                locatorHelper.removeDebugListener(listener);
            }
            return null;
        }
    }

    public ClientSession getClient(Messenger client) {
        return client == null ? null : clients.get(client);
    }

    public ClientSession getClientForMessage(Message message) {
        return getClient(message.replyTo);
    }

    public boolean isRegistered(Messenger client) {
        return getClient(client) != null;
    }

    public void addClient(ClientSession session) {
        clients.put(session.messenger, session);
    }

    public void removeClient(ClientSession session) {
        clients.remove(session.messenger);
        mapHelper.disconnectClient(session.messenger);
        if (clients.isEmpty()) {
            locatingHelper.stopLocating();
        }
    }

    public void onClientRegistered(ClientSession session) {
        mapHelper.connectClient(session.messenger);
    }

    public void sendMessage(Messenger client, int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        try {
            client.send(msg);
        } catch (RemoteException e) {
            logger.warn("client not reachable " + client);
        }
    }

    public void sendError(Messenger client, IndoorsException error) {
        Bundle data = new Bundle();
        data.putSerializable("error", error);
        sendMessage(client, MessageType.CLIENT_ERROR.ordinal(), data);
    }

    public void setLocalizationParameters(ClientSession client, LocalizationParameters parameters) {
        locatingHelper.setParameters(parameters != null ? parameters : new LocalizationParameters());
    }
}
