package com.norlavik.model;

/**
 * The radio network a producer packet was received on.
 */
public enum Networktype {
    WLAN,
    IBEACON
}
