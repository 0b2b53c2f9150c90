package com.norlavik.library.bridges;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.library.Indoors;
import com.norlavik.service.MessageType;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams the service's debug values (key, value) to listeners on the main thread while it is
 * initialized.
 */
public class IndoorsDebugBridge {

    public interface DebugInfoListener {
        void valueAdded(String key, String value);
    }

    private final CopyOnWriteArrayList<DebugInfoListener> listeners = new CopyOnWriteArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageType.CLIENT_ON_DEBUG_VALUE.ordinal()) {
                Bundle data = msg.getData();
                for (DebugInfoListener listener : listeners) {
                    listener.valueAdded(data.getString("key"), data.getString("value"));
                }
            }
        }
    });
    private Indoors indoors;

    public void initialize(Indoors indoors) {
        this.indoors = indoors;
        control(true);
    }

    public void registerDebugInfoListener(DebugInfoListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterDebugInfoListener(DebugInfoListener listener) {
        listeners.remove(listener);
    }

    public void destroy() {
        if (indoors != null) {
            control(false);
            indoors = null;
        }
        listeners.clear();
    }

    private void control(boolean enable) {
        indoors.controlDebugStream(messenger, enable);
    }
}
