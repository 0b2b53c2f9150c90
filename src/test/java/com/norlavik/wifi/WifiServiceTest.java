package com.norlavik.wifi;

import static org.junit.Assert.assertTrue;

import com.norlavik.model.Networktype;
import com.norlavik.wifi.packets.ProducerPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Positioning: the scans that the sources send reach the pool that the locator reads. */
@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    /** A Bluetooth beacon's packet carries producer id 0, and it still reaches the pool. */
    @Test
    public void beaconPacketReachesThePool() {
        ProducerPacket beacon = new ProducerPacket(1L, "session", Networktype.IBEACON, System.currentTimeMillis(), 0L, -60, new byte[0]);
        WifiService.INSTANCE.getPacketBus().publish(beacon);
        WifiPool pool = ReflectionHelpers.getField(WifiService.INSTANCE, "wifiPool");
        assertTrue(pool.getPacketsSince(0L).contains(beacon));
    }
}
