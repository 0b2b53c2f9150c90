package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;

/**
 * Tells whether the positioning service is ready for use or failed. Called on the main thread.
 */
public interface IndoorsServiceCallback {
    void connected();

    void onError(IndoorsException exception);
}
