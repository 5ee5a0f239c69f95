/*
 * Checks the device data that Dandelion feeds the renderer as 16.16 properties: wifi in attr0.a, a
 * new missed call in attr1.a and battery percent in attr0.b. Before each service is built,
 * device() sets wifi on at 75% signal, one new missed call and a sticky battery broadcast of 45 of
 * 50. A case then changes that data and idles the looper clock to see when the next update lands.
 * The last case counts battery receivers on the application as engines of one or two services are
 * shown and hidden.
 */
package com.ralrelio.livewallpaper.dandelion;

import static host.WallpaperHost.attach;
import static host.WallpaperHost.callLog;
import static host.WallpaperHost.device;
import static host.WallpaperHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.CallLog.Calls;
import android.service.wallpaper.WallpaperService.Engine;

import mnglw.ShadowCascadesWallpaperService;
import mnglw.ShadowCascadesWallpaperService.Instance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DandelionTest {
    private Dandelion service;

    @Before
    public void create() {
        // Puts the device data in place before the service exists.
        device();
        service = Robolectric.buildService(Dandelion.class).create().get();
    }

    @Test
    public void shownItFeedsWifiMissedCallAndBatteryEveryTenSeconds() {
        Engine engine = attach(service, 480, 800);
        Instance renderer = ShadowCascadesWallpaperService.latest();
        engine.onVisibilityChanged(true);
        idle(100);
        Map<String, Integer> properties = renderer.properties;
        // Battery 45 of 50 gives 45 * 100 / 50 = 90, sent as 90 << 16; wifi at 75% gives 3, and
        // the single new missed call gives 1.
        assertEquals(3 << 16, (int) properties.get("attr0.a"));
        assertEquals(1 << 16, (int) properties.get("attr1.a"));
        assertEquals(90 << 16, (int) properties.get("attr0.b"));

        service.getSystemService(WifiManager.class).setWifiEnabled(false);
        // With no arguments this empties the call log.
        callLog();
        // At 9.9 s after showing (100 + 9800 ms), the old wifi value is still held.
        idle(9800);
        assertEquals(3 << 16, (int) properties.get("attr0.a"));
        idle(200);
        // At 10.1 s the ten-second update has run, so wifi off and an empty call log both read 0.
        assertEquals(0, (int) properties.get("attr0.a"));
        assertEquals(0, (int) properties.get("attr1.a"));

        engine.onVisibilityChanged(false);
        // Hiding must remove the repeating runnable from workerHandler, not just stop drawing.
        assertFalse(service.workerHandler.hasCallbacks(service.runnable));
    }

    @Test
    public void onlyANewMissedCallCounts() {
        attach(service, 480, 800).onVisibilityChanged(true);
        Map<String, Integer> properties = ShadowCascadesWallpaperService.latest().properties;
        // Holds a missed call already seen (new 0) plus new incoming and outgoing calls: none of
        // these counts.
        callLog(Calls.MISSED_TYPE, 0, Calls.INCOMING_TYPE, 1, Calls.OUTGOING_TYPE, 1);
        // Called directly so the case need not wait ten seconds for the periodic update.
        service.updateMissedCall();
        assertEquals(0, (int) properties.get("attr1.a"));
        callLog(Calls.INCOMING_TYPE, 1, Calls.MISSED_TYPE, 1);
        service.updateMissedCall();
        // Only a MISSED_TYPE row with new 1 sets attr1.a, to 1 << 16.
        assertEquals(1 << 16, (int) properties.get("attr1.a"));
    }

    @Test
    public void theBatteryReceiverIsRegisteredOnceAndRemovedWithTheLastEngineOfEachService() {
        Engine first = attach(service, 480, 800), second = attach(service, 480, 800);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        first.onVisibilityChanged(true);
        second.onVisibilityChanged(true);
        // Two shown engines of one service register a single battery receiver.
        assertEquals(1, application.getReceiversForIntent(battery).size());
        first.onVisibilityChanged(false);
        // The receiver stays while any engine of the service is still shown.
        assertEquals(1, application.getReceiversForIntent(battery).size());
        second.onVisibilityChanged(false);
        assertEquals(0, application.getReceiversForIntent(battery).size());

        // A second Dandelion keeps its own receiver, so showing an engine of each registers two.
        Engine other = attach(Robolectric.buildService(Dandelion.class).create().get(), 480, 800);
        first.onVisibilityChanged(true);
        other.onVisibilityChanged(true);
        assertEquals(2, application.getReceiversForIntent(battery).size());
        first.onVisibilityChanged(false);
        other.onVisibilityChanged(false);
        assertEquals(0, application.getReceiversForIntent(battery).size());
    }
}
