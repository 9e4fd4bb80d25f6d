/*
 * Checks the quick-settings tile against the VPN state. Its shown state follows whichever tunnel
 * is up, and a click stops any running tunnels. With nothing running, a click reconnects the last
 * saved config. Without consent, a click instead opens MainActivity, unless the device is locked.
 * Tunnels are started and stopped through the channel helpers from AppTest, while the tile itself
 * is driven by direct calls.
 */
package com.allenia.vektorvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.service.quicksettings.Tile;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.ShadowVpnBuilder;
import unnamed.WgState;

/** The tile as the system binds it: it listens while shown and is clicked. */
public class VpnTileServiceTest extends AppTest {
    VpnTileService tile;

    @Before
    public void bindTile() {
        // create() runs onCreate, so each test starts with a fresh, created tile.
        tile = Robolectric.buildService(VpnTileService.class).create().get();
    }

    int shownState() {
        // Called before each read so that the state reflects the tunnels at that moment.
        tile.onStartListening();
        return tile.getQsTile().getState();
    }

    @Test
    public void stateFollowsTheTunnels() throws Exception {
        assertEquals(Tile.STATE_INACTIVE, shownState());
        connect(vless());
        assertEquals(Tile.STATE_ACTIVE, shownState());
        disconnect();
        assertEquals(Tile.STATE_INACTIVE, shownState());
        reply(VPN, "connectWireGuard", INI);
        assertEquals(Tile.STATE_ACTIVE, shownState());
    }

    @Test
    public void clickStopsTheRunningTunnels() throws Exception {
        reply(VPN, "connectWireGuard", INI);
        connect(vless());
        tile.onClick();
        runStartedServices();
        until(() -> !WgState.active);
        assertFalse(XrayVpnService.isRunning);
        assertEquals(Tile.STATE_INACTIVE, shownState());
    }

    @Test
    public void clickWithoutConsentOpensTheAppUnlessLocked() {
        withholdConsent();
        // While the device is locked, a click must open nothing.
        shadowOf(tile).setLocked(true);
        tile.onClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(tile).setLocked(false);
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clickReconnectsTheLastUsedConfig() throws Exception {
        reply(VPN, "connectWireGuard", INI);
        disconnect();
        until(() -> !WgState.active);
        tile.onClick();
        // The reconnect finishes later, so the tile state is polled rather than refreshed once.
        until(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE);
        disconnect();
        until(() -> !WgState.active);
        connect(vless("blockIpv6", true, "allowedApps", List.of("org.example.mail")));
        disconnect();
        // Cleared so that the checks below see only the builder from the tile's reconnect.
        ShadowVpnBuilder.last = null;
        tile.onClick();
        runStartedServices();
        assertEquals(Tile.STATE_ACTIVE, shownState());
        assertEquals("vpn.example.org:8443", XrayVpnService.activeServer);
        // blockIpv6 and allowedApps came back from the saved config: only the IPv4 address, and
        // only the mail app.
        assertEquals(List.of("198.18.0.1/32"), ShadowVpnBuilder.last.addresses);
        assertEquals(List.of("org.example.mail"), ShadowVpnBuilder.last.allowedApps);
    }
}
