package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.sled.StandInSled;

/** Jobs 1, 2, 4 and 14: the reader's session, the Bluetooth link, frames and sled notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SledRig.SledDevice.class)
public class BTReaderLinkTest {
    private SledRig rig;

    @Before
    public void setUp() {
        rig = new SledRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void opensConnectsAndAsksTheSled() {
        StandInSled sled = rig.connect();
        assertEquals("SLEDFW-20190412 V1.0", rig.reader.SD_GetVersion());
        assertEquals(80, rig.reader.SD_GetBatteryStatus());
        assertEquals(SledRig.ADDRESS, rig.reader.BT_GetConnectedDeviceAddr());
        assertTrue(rig.reader.SD_Close());
        assertFalse(rig.reader.SD_Close());
    }
}
