/*
 * Drives the VPN method channel the way a caller on the other side would, then checks each reply,
 * the files left in the cache directory, the saved preferences and the status map. AppTest helpers
 * send calls, move the test clock with elapse and run started services. The tests depend on that
 * order: a connect reply is expected only once 1500 ms have elapsed, and consent is answered
 * through the activity's most recent started-for-result intent. Which tunnel is up is read from
 * the static flags WgState.active, XrayVpnService.isRunning and TProxyService.TProxyIsRunning().
 */
package com.allenia.vektorvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import hev.htproxy.TProxyService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import unnamed.WgState;

public class VpnChannelTest extends AppTest {
    /**
     * Mode 0 is the private mode. The tests expect the last config, the last protocol and the last
     * WireGuard ini to be kept in this file.
     */
    SharedPreferences saved() {
        return app.getSharedPreferences("vektor_vpn", 0);
    }

    /**
     * Reads a file that a connect wrote into the app's cache directory. If the file is absent,
     * Files.readString throws, which fails the test.
     */
    String cached(String name) throws Exception {
        return Files.readString(new File(app.getCacheDir(), name).toPath());
    }

    /** The user answers the consent screen that the app opened last. */
    void answerConsent(int result) {
        // The next started-for-result intent is taken off the shadow's queue, so each call answers
        // exactly one consent request, in the order the requests were opened.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
    }

    @Test
    public void statusWithNothingConnected() {
        // With no tunnel up, the status still names vless as the protocol and an empty server. The
        // key order of the map's toString is part of the check.
        assertEquals("{connected=false, server=, error=null, protocol=vless}", status().toString());
    }

    @Test
    public void connectRunsXrayAndRepliesAfterOneAndAHalfSeconds() throws Exception {
        // The pairs given to vless are config keys added to or changed in the default config. Here
        // allowedApps must survive into the saved JSON.
        Answer answer = connect(vless("allowedApps", List.of("org.example.mail")));
        // Both config files must already be in the cache before the clock moves at all.
        assertTrue(cached("xray.json").contains("\"vnext\":[{\"address\":\"vpn.example.org\",\"port\":8443,\"users\":[{\"id\":\"7f1c-uuid\""));
        // These are the socks5 address and port lines that the TProxyService stub parses as
        // socks5.address and socks5.port.
        assertTrue(cached("tun2socks.yml").contains("socks5:\n  address: 127.0.0.1\n  port: 1089\n"));
        // 1499 ms is one short of the delay, so there is no reply yet. The last millisecond brings
        // exactly one reply, true.
        elapse(1499);
        assertEquals(0, answer.count);
        elapse(1);
        assertEquals(Boolean.TRUE, answer.value);
        assertEquals("{connected=true, server=vpn.example.org:8443, error=null, protocol=vless}", status().toString());
        // The whole config, allowedApps included, is saved as last_vpn_config. The tile test
        // reconnects from it.
        assertTrue(saved().getString("last_vpn_config", "").contains("\"allowedApps\":[\"org.example.mail\"]"));
        assertEquals("vless", saved().getString("last_proto", null));
    }

    @Test
    public void connectWireGuardTakesTheIniAsTextOrInAMap() {
        // The same INI is sent once as a plain string and once under the "ini" key of a map, and
        // both forms must connect.
        for (Object arguments : List.of(INI, Map.of("ini", INI))) {
            // The flag is cleared so the second round does not begin with the first round's tunnel
            // still marked up.
            WgState.active = false;
            assertEquals(Boolean.TRUE, reply(VPN, "connectWireGuard", arguments).value);
            assertEquals("{connected=true, server=, error=null, protocol=wireguard}", status().toString());
        }
        assertEquals(INI, saved().getString("last_wg_ini", null));
        assertEquals("wireguard", saved().getString("last_proto", null));
    }

    @Test
    public void disconnectTakesBothTunnelsDown() throws Exception {
        // Both tunnels are up before the disconnect: vless through connect and WireGuard through
        // reply.
        connect(vless());
        reply(VPN, "connectWireGuard", INI);
        assertEquals(Boolean.TRUE, call(VPN, "disconnect", null).value);
        // The disconnect is expected to take effect through started services, which run only when
        // the test runs them. WgState.active may clear later, so the test polls with until.
        runStartedServices();
        until(() -> !WgState.active);
        assertFalse(XrayVpnService.isRunning);
        assertFalse(TProxyService.TProxyIsRunning());
        assertEquals(Boolean.FALSE, status().get("connected"));
        // Any kill-switch thread is let finish first, so the checks below see what it did. A
        // deliberate disconnect must log no KILL-SWITCH line and must post no connection-lost
        // notification.
        awaitThreads("kill-switch");
        assertTrue(ShadowLog.getLogsForTag("VektorVpn").stream().noneMatch(log -> log.msg.startsWith("KILL-SWITCH")));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .noneMatch(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Соединение потеряно")));
    }

    @Test
    public void unknownMethodsAndMissingArguments() {
        // Each of the three channels answers an unknown method with notImplemented.
        for (String channel : List.of(APPS, VPN, UPDATE)) {
            assertEquals("notImplemented", call(channel, "reboot", null).code);
        }
        // Rejected cases: null, a blank string, a number, a map whose ini is not text, and a map
        // without an ini key.
        for (Object ini : Arrays.asList(null, " \n", 7, Map.of("ini", 7), Map.of("config", INI))) {
            assertEquals("bad_args", call(VPN, "connectWireGuard", ini).code);
        }
        // Neither null nor a bare vless link string is accepted as a connect config.
        for (Object config : Arrays.asList(null, "vless://7f1c-uuid@vpn.example.org")) {
            assertEquals("bad_args", call(VPN, "connect", config).code);
        }
        // Both update methods reject null, a blank url, and a map that has only fallbackUrl.
        for (Object source : Arrays.asList(null, Map.of("url", " "), Map.of("fallbackUrl", "http://127.0.0.1/a.apk"))) {
            assertEquals("bad_args", call(UPDATE, "downloadAndInstall", source).code);
            assertEquals("bad_args", call(UPDATE, "startBackgroundDownload", source).code);
        }
        assertEquals("bad_args", call(UPDATE, "downloadAndInstall", "\t").code);
        // No rejected call may start a service or record a protocol.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(saved().getString("last_proto", null));
    }

    /** Without consent each connect asks for it; the result it gets back decides. */
    @Test
    public void consentResultDecides() throws Exception {
        withholdConsent();
        // The first round refuses and the second grants. Each answerConsent follows the call that
        // opened its request, so the two requests are never confused.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            Answer vless = call(VPN, "connect", vless());
            answerConsent(result);
            Answer wireGuard = call(VPN, "connectWireGuard", INI);
            answerConsent(result);
            runStartedServices();
            awaitThreads("wg-start");
            elapse(1500);
            boolean granted = result == Activity.RESULT_OK;
            assertEquals(granted ? null : "vpn_denied", vless.code);
            assertEquals(granted ? null : "vpn_denied", wireGuard.code);
            // Each call gets exactly one reply, whether consent is granted or refused.
            assertEquals(2, vless.count + wireGuard.count);
            assertEquals(granted, XrayVpnService.isRunning && WgState.active);
        }
    }

    @Test
    public void consentTimesOutAfterAMinuteAndALateResultIsIgnored() throws Exception {
        withholdConsent();
        // Both connect kinds are tried in turn. Each stays silent through 59 s and times out at
        // the 60th second.
        for (Object[] connection : new Object[][] {{"connect", vless()}, {"connectWireGuard", INI}}) {
            Answer answer = call(VPN, (String) connection[0], connection[1]);
            elapse(59_000);
            assertEquals(0, answer.count);
            elapse(1_000);
            assertEquals("vpn_timeout", answer.code);
            // This consent arrives after the timeout and must start nothing: no service is queued
            // and WireGuard stays down.
            answerConsent(Activity.RESULT_OK);
        }
        awaitThreads("wg-start");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(WgState.active);
    }

    @Test
    public void wireGuardIniMissingAKeyFailsWithItsName() {
        // Commenting out the Endpoint line leaves the Peer section without that key, and the error
        // must name it as "Peer Endpoint".
        Answer answer = reply(VPN, "connectWireGuard", INI.replace("Endpoint", "#Endpoint"));
        assertEquals("wg_failed", answer.code);
        assertTrue(answer.message.endsWith("Peer Endpoint"));
        // The failure is stored as the status error, and the protocol is still the default, vless.
        assertEquals("{connected=false, server=, error=" + answer.message + ", protocol=vless}", status().toString());
        // A good connect clears the stored error.
        reply(VPN, "connectWireGuard", INI);
        assertNull(status().get("error"));
    }
}
