/*
 * Declares a single no-argument start method for startable components.
 */
package com.norlavik.wifi;

public interface Startable {

    void start();

}
