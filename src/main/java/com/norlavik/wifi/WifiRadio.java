package com.norlavik.wifi;

import com.norlavik.locator.IRadioProvider;

/**
 * The radio provider the locator engine reads: the scans of the process's WifiService.
 */
public class WifiRadio extends IRadioProvider {

    public String getProviderName() {
        return WifiService.class.getSimpleName();
    }
}
