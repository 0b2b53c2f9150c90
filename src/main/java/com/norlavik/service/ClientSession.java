package com.norlavik.service;

import android.os.Messenger;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A registered client of the Worker: its messenger, licence key and credentials, its map
 * directories and the messengers of its location listeners.
 */
public class ClientSession {
    public final Messenger messenger;
    public final String licenseKey;
    public final String user;
    public final String password;
    public final Set<Messenger> listeners = new CopyOnWriteArraySet<>();
    public final Set<File> mapDirectories = new CopyOnWriteArraySet<>();
    public volatile File defaultMapDirectory;

    public ClientSession(ClientMessageHub hub, Messenger client, String licenseKey, String user, String password, Worker worker) {
        this.messenger = client;
        this.licenseKey = licenseKey;
        this.user = user;
        this.password = password;
    }

    @Override
    public String toString() {
        return "ClientSession[" + messenger + ", listeners=" + listeners.size() + "]";
    }
}
