package com.ellerix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsCordovaWithTheThreeFeaturesOfConfigXml() {
        CordovaHost host = new CordovaHost();

        // These feature names reach these classes only through config.xml, so a changed entry
        // there fails this test.
        assertEquals("com.ellerix.background.notification.ServiceController", host.plugin("ServiceController").getClass().getName());
        assertEquals("com.ellerix.device.info.DeviceInfo", host.plugin("DeviceInfo").getClass().getName());
        assertEquals("com.ellerix.trade.TradeApiController", host.plugin("TradeApiController").getClass().getName());
    }
}
