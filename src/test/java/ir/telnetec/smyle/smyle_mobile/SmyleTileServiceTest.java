/*
 * Tests the quick-settings tile against the real VPN flow. Each test grants consent, creates the
 * tile service and starts it listening, then checks that the tile follows connect and disconnect
 * and what a tap does.
 */
package ir.telnetec.smyle.smyle_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.VpnStatus;
import example.Host;

public class SmyleTileServiceTest extends AppHarness {
    private SmyleTileService tile;

    @Before
    public void listen() {
        ShadowVpnService.setPrepareResult(null);
        tile = Robolectric.buildService(SmyleTileService.class).create().get();
        // The tile follows the state only while listening; after onStopListening,
        // VpnStatus.listeners must be empty.
        tile.onStartListening();
    }

    private void connect() throws Exception {
        call(VPN, "connect", "configJson", TunnelJobsTest.CONFIG);
        assertTrue(Host.waitFor(AppHarness::connectedAndVerified, 8000));
    }

    @Test
    public void tileFollowsTheVpnState() throws Exception {
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        connect();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        call(VPN, "disconnect");
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();
        assertTrue(VpnStatus.listeners.isEmpty());
    }

    @Test
    public void tapDisconnectsWhenConnectedAndOtherwiseOpensTheApp() throws Exception {
        // When not connected, a tap starts MainActivity. When connected, a tap disconnects, and
        // after settling the state is disconnected and Host.vpn is null.
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        connect();
        tile.onClick();
        Host.settle();
        assertEquals("disconnected", VpnStatus.state.value);
        assertNull(Host.vpn);
    }
}
