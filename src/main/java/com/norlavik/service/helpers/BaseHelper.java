package com.norlavik.service.helpers;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Worker's helpers: a folder of their own under the service's data folder and a
 * background thread with a handler for their work.
 */
public abstract class BaseHelper {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Handler handler;
    private HandlerThread thread;
    private File baseDir;

    public void initialize(File baseDir) {
        this.baseDir = baseDir;
        thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The named folder under the base folder, created if missing.
     */
    public File getDirectory(String name) {
        File dir = new File(baseDir, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.error("could not create " + dir);
        }
        return dir;
    }

    public void onDestroy() {
        if (thread != null) {
            thread.quitSafely();
        }
    }
}
