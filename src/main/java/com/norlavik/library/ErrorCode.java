package com.norlavik.library;

/**
 * Errors the positioning service reports. Sent as the ordinal, so new constants go at the end.
 */
public enum ErrorCode {
    GENERAL_BUILDING_NOT_FOUND,
    GENERAL_CAN_NOT_DOWNLOAD_MAP,
    AUTH_LICENSE_NOTEXISTING,
    LOCATING_DEVICE_NOT_CALIBRATED,
    GENERAL_ERROR
}
