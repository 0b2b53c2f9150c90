/*
 * Converts MAC addresses between colon-separated hex text and a long holding the six bytes in its
 * low 48 bits. The first text group becomes the most significant byte.
 */
package com.norlavik.util;

public class MacAddresses {
    
    public static long macToLong(String bssid) {
        String[] macAddressParts = bssid.split(":");
        
        // convert hex string to byte values
        if(macAddressParts.length != 6) {
            throw new IllegalArgumentException("mac adress (e.g. 00:24:d2:ca:5e:0a) " + bssid);
        }
        
        long bssidAsLong = 0;
        for(int i = 0; i < 6; i++) {
            // Part i is shifted left by (5 - i) * 8 bits, so "00:24:d2:ca:5e:0a" becomes
            // 0x0024D2CA5E0A.
            bssidAsLong += Long.parseLong(macAddressParts[i], 16) << ((6 - i - 1) * 8);
        }
        return bssidAsLong;
    }
    
    public static String longToMac(long bssidAsLong) {
        // Only the low six bytes can be printed, so any bit in the top two bytes is rejected
        // instead of being dropped silently.
        if((bssidAsLong & 0xFFFF_0000_0000_0000l) != 0) {
            throw new IllegalArgumentException("bssidAsLong (2most significant bytes have to be zero) " + bssidAsLong);
        }
        
        StringBuilder bssid = new StringBuilder();
        for(int i = 0; i < 6; i++) {
            long mask = (1l << 8) - 1;
            // Shifting by (5 - i) * 8 and masking with 0xFF takes the bytes from the most
            // significant one down, for example 0x0a then gives "0a" after padding.
            long byteValue = (bssidAsLong >>> ((6 - i - 1) * 8)) & mask;
            
            if(byteValue < 16) {
                bssid.append('0'); // zero padding
            }
            
            bssid.append(Long.toHexString(byteValue));
            if(i != 5) {
                bssid.append(':');
            }
        }
        
        return bssid.toString();
    }
    
}
