package com.norlavik.wifi;

/**
 * Wi-Fi channel numbers from frequencies.
 */
public final class Frequencies {
    private Frequencies() {
    }

    /**
     * The channel of a frequency in MHz (2.4, 5 and 6 GHz bands), or -1 if it is in none.
     */
    public static int toChannel(int frequency) {
        if (frequency == 2484) {
            return 14;
        } else if (frequency >= 2412 && frequency < 2484) {
            return (frequency - 2407) / 5;
        } else if (frequency >= 5955 && frequency <= 7115) {
            return (frequency - 5950) / 5;
        } else if (frequency >= 5000 && frequency <= 5900) {
            return (frequency - 5000) / 5;
        }
        return -1;
    }
}
