package com.norlavik.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the positioning service (Worker): binds to it and talks to it through Messengers.
 * Requests made before the service is bound are queued and sent once it is. Replies arrive on the
 * main thread.
 */
public class Indoors {
    private static final Logger logger = LoggerFactory.getLogger(Indoors.class);

    private final Context context;
    private final IndoorsServiceCallback callback;
    private final Messenger replyTo = new Messenger(new ReplyHandler(this));
    private final Map<IndoorsLocationListener, Messenger> listeners = new HashMap<>();
    private final List<Message> pending = new ArrayList<>();
    private Messenger service;
    private boolean initialized;
    private boolean runLocalization = true;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (Indoors.this) {
                service = new Messenger(binder);
                for (Message msg : pending) {
                    send(msg);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (Indoors.this) {
                service = null;
            }
        }
    };

    public Indoors(Context appContext, IndoorsServiceCallback internalCallback) {
        this.context = appContext;
        this.callback = internalCallback;
    }

    /**
     * Registers this client with the service under the licence key; the service answers with
     * connected() or onError().
     */
    public void initialize(String apiKey, String userName, String password, boolean evaluationMode,
                           boolean runLocalization, boolean forceOfflineMode) {
        this.runLocalization = runLocalization;
        Bundle args = new Bundle();
        args.putString("licenseKey", apiKey);
        args.putString("user", userName);
        args.putString("password", password);
        request(MessageType.SERVICE_REGISTER_CLIENT, args);
        if (evaluationMode) {
            enableEvaluationMode();
        }
        initialized = context.bindService(new Intent(context, Worker.class), connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void destroy() {
        request(MessageType.SERVICE_UNREGISTER_CLIENT, null);
        if (initialized) {
            context.unbindService(connection);
        }
        synchronized (this) {
            service = null;
            pending.clear();
        }
        initialized = false;
    }

    public void registerLocationListener(IndoorsLocationListener listener) {
        Messenger messenger = new Messenger(new IndoorsLocationAdapter(listener).handler);
        listeners.put(listener, messenger);
        Bundle args = new Bundle();
        args.putParcelable("listener", messenger);
        request(MessageType.SERVICE_REGISTER_LOCATION_LISTENER, args);
    }

    public void removeLocationListener(IndoorsLocationListener listener) {
        Messenger messenger = listeners.remove(listener);
        if (messenger == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("listener", messenger);
        request(MessageType.SERVICE_UNREGISTER_LOCATION_LISTENER, args);
    }

    public void enableEvaluationMode() {
        request(MessageType.SERVICE_EVALUATION_ON, null);
    }

    public void disablePredefinedRouteSnapping() {
        request(MessageType.DISABLE_SNAP_PREDEFINED, null);
    }

    /**
     * Asks the service to fetch the building from the cloud and load it, locating in it if
     * runLocalization (and the factory's setting) allow.
     */
    public void setLocatedCloudBuilding(long buildingId, LocalizationParameters parameters, boolean runLocalization) {
        Bundle args = new Bundle();
        args.putLong("buildingId", buildingId);
        args.putParcelable("localizationParams", parameters);
        args.putBoolean("startLocating", runLocalization && this.runLocalization);
        request(MessageType.SERVICE_LOCATE_CLOUD_BUILDING, args);
    }

    public void addMapDirectory(File directory) {
        Bundle args = new Bundle();
        args.putSerializable("directory", directory);
        args.putBoolean("default", true);
        request(MessageType.SERVICE_ADD_MAP_DIRECTORY, args);
    }

    /**
     * Starts or stops the stream of debug values (CLIENT_ON_DEBUG_VALUE) to the given messenger.
     */
    public void controlDebugStream(Messenger listener, boolean enable) {
        Bundle args = new Bundle();
        args.putParcelable("listener", listener);
        args.putBoolean("enable", enable);
        request(MessageType.SERVICE_CONTROL_DEBUG_STREAM, args);
    }

    /**
     * Sends a raw request to the service; the replies come to this client's handler.
     */
    void request(MessageType type, Bundle args) {
        Message msg = Message.obtain(null, type.ordinal());
        if (args != null) {
            msg.setData(args);
        }
        msg.replyTo = replyTo;
        synchronized (this) {
            if (service == null) {
                pending.add(msg);
            } else {
                send(msg);
            }
        }
    }

    private void send(Message msg) {
        try {
            service.send(msg);
        } catch (RemoteException e) {
            logger.error("service not reachable", e);
        }
    }

    private static class ReplyHandler extends Handler {
        private final WeakReference<Indoors> indoorsRef;

        ReplyHandler(Indoors indoors) {
            super(Looper.getMainLooper());
            indoorsRef = new WeakReference<>(indoors);
        }

        @Override
        public void handleMessage(Message msg) {
            Indoors indoors = indoorsRef.get();
            if (indoors == null) {
                return;
            }
            switch (MessageType.values()[msg.what]) {
                case CLIENT_REGISTERED:
                    indoors.callback.connected();
                    break;
                case CLIENT_ERROR:
                    Bundle data = msg.getData();
                    data.setClassLoader(IndoorsException.class.getClassLoader());
                    indoors.callback.onError((IndoorsException) data.getSerializable("error"));
                    break;
                default:
                    logger.debug("unhandled reply " + MessageType.values()[msg.what]);
            }
        }
    }
}
