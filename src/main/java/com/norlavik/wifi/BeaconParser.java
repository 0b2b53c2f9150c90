/*
 * Parses a BLE scan record as a beacon advertisement. It checks the length and a four-byte prefix
 * at index 5, then reads a 16-byte UUID, two unsigned 16-bit values and one signed byte at fixed
 * positions after the prefix. It returns null for a null record, a short record or a prefix
 * mismatch.
 */
package com.norlavik.wifi;

import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.util.Arrays;
import java.util.UUID;

public class BeaconParser
{
    private static final byte[] IBEACON_PREFIX = new byte[]{0x4c, 0x00, 0x02, 0x15};
    /**
     * Start index of the prefix. Every field is read at a fixed distance from it, so a record
     * needs offset + 25 = 30 bytes.
     */
    private static int offset = 5;

    public static BeaconData parse(byte[] scanRecord)
    {
        if (scanRecord == null || scanRecord.length < offset + 25)
        {
            return null;
        }

        if(Arrays.equals(Arrays.copyOfRange(scanRecord, offset, 9), IBEACON_PREFIX))
        {

            BeaconData beaconData = new BeaconData();

            long upperUuid = Longs.fromByteArray(Arrays.copyOfRange(scanRecord, offset + 4, offset + 12));
            long lowerUuid = Longs.fromByteArray(Arrays.copyOfRange(scanRecord, offset + 12, offset + 20));

            UUID uuid = new UUID(upperUuid, lowerUuid);
            beaconData.uuid = uuid.toString();

            // Shorts.fromByteArray reads big-endian as a signed short, so adding 65536 maps the
            // value back into 0..65535; bytes FF FE give -2, then 65534.
            int major = Shorts.fromByteArray(Arrays.copyOfRange(scanRecord, offset + 20, offset + 22));
            if (major < 0)
            {
                major += 65536;
            }
            beaconData.major = major;

            int minor = Shorts.fromByteArray(Arrays.copyOfRange(scanRecord, offset + 22, offset + 24));
            if (minor < 0)
            {
                minor += 65536;
            }
            beaconData.minor = minor;

            // The byte is sign-extended, so 0xC5 is stored as -59.
            beaconData.txPower = scanRecord[offset + 24];

            return beaconData;
        }

        return null;
    }

    static class BeaconData
    {
        String uuid;
        int major;
        int minor;
        int txPower;
    }

}
