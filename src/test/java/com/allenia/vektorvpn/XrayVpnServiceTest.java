/*
 * Inspects what a vless connect produces: the xray.json in the cache directory, parsed with
 * org.json, and the last VPN builder recorded by ShadowVpnBuilder, whose addresses, routes, DNS
 * servers and app lists are compared. Several tests connect more than once in a row, so each check
 * reads the newest file and builder. The last two tests kill the xray child process, or replace it
 * with a slow shell script. They check that the kill-switch stops tun2socks, and that an old xray
 * exiting late does not take down a newer tunnel.
 */
package com.allenia.vektorvpn;

import static org.junit.Assert.*;

import hev.htproxy.TProxyService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.ShadowVpnBuilder;

/** The tunnel XrayVpnService builds from the config that "connect" hands it. */
public class XrayVpnServiceTest extends AppTest {
    JSONObject xrayConfig() throws Exception {
        // The file is re-read on each call, so after a second connect it shows the newest config.
        return new JSONObject(Files.readString(new File(app.getCacheDir(), "xray.json").toPath()));
    }

    @Test
    public void proxyChainReachesTheVlessServerThroughHttpOrSocks5() throws Exception {
        // With no proxyType the proxy outbound is http. proxyHost and proxyPort put a proxy-out
        // outbound ahead of vless.
        connect(vless("proxyHost", "127.0.0.1", "proxyPort", 3128));
        JSONObject config = xrayConfig();
        assertEquals("{\"tag\":\"proxy-out\",\"protocol\":\"http\",\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":3128}]}}",
                config.getJSONArray("outbounds").get(0).toString());
        JSONObject vless = config.getJSONArray("outbounds").getJSONObject(1);
        assertEquals("vless", vless.get("protocol"));
        // The vless outbound dials through proxy-out via the dialerProxy sockopt.
        assertEquals("{\"dialerProxy\":\"proxy-out\"}", vless.getJSONObject("streamSettings").get("sockopt").toString());
        // A single routing rule sends all tcp and udp traffic to the vless outbound, matched by
        // its tag.
        assertEquals("{\"rules\":[{\"type\":\"field\",\"outboundTag\":\"" + vless.get("tag") + "\",\"network\":\"tcp,udp\"}]}", config.get("routing").toString());
        // socks5 becomes xray's "socks" protocol. With no proxyPort given the port is 8080, and
        // the username and password become one users entry.
        connect(vless("proxyType", "socks5", "proxyHost", "127.0.0.1", "proxyUsername", "ann", "proxyPassword", "pw"));
        assertEquals("{\"tag\":\"proxy-out\",\"protocol\":\"socks\",\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":8080,"
                + "\"users\":[{\"user\":\"ann\",\"pass\":\"pw\"}]}]}}", xrayConfig().getJSONArray("outbounds").get(0).toString());
        // With no proxy, only the vless outbound remains and no routing block is written.
        connect(vless());
        assertEquals(1, xrayConfig().getJSONArray("outbounds").length());
        assertFalse(xrayConfig().has("routing"));
    }

    @Test
    public void ipv6AndLanSettingsShapeTheTunnel() throws Exception {
        connect(vless());
        ShadowVpnBuilder tunnel = ShadowVpnBuilder.last;
        assertEquals(List.of("198.18.0.1/32", "fc00::1/128"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tunnel.routes);
        assertEquals(List.of("192.168.0.0/16", "10.0.0.0/8", "172.16.0.0/12"), tunnel.excludedRoutes);
        assertEquals(List.of("1.1.1.1", "8.8.8.8"), tunnel.dnsServers);
        assertFalse(xrayConfig().getJSONObject("dns").has("queryStrategy"));
        connect(vless("blockIpv6", true, "allowLan", false, "dnsServer", "10.7.0.53"));
        tunnel = ShadowVpnBuilder.last;
        assertEquals(List.of("198.18.0.1/32"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/0", "192.168.0.0/16", "10.0.0.0/8", "172.16.0.0/12"), tunnel.routes);
        assertEquals(List.of(), tunnel.excludedRoutes);
        assertEquals(List.of("10.7.0.53", "8.8.8.8"), tunnel.dnsServers);
        assertEquals("{\"servers\":[\"10.7.0.53\",\"8.8.8.8\"],\"queryStrategy\":\"UseIPv4\"}", xrayConfig().get("dns").toString());
    }

    @Test
    public void perAppListsAllowedWinsAndTheAppItselfStaysOut() throws Exception {
        // When both lists are set, the allowed list is used and the disallowed list is dropped.
        connect(vless("allowedApps", List.of("org.example.mail", "org.example.maps"), "disallowedApps", List.of("org.example.bank")));
        assertEquals(List.of("org.example.mail", "org.example.maps"), ShadowVpnBuilder.last.allowedApps);
        assertEquals(List.of(), ShadowVpnBuilder.last.disallowedApps);
        // With only a disallowed list, the app's own package is placed first in it, keeping its
        // own traffic outside the tunnel.
        connect(vless("disallowedApps", List.of("org.example.bank")));
        assertEquals(List.of("com.allenia.vektorvpn", "org.example.bank"), ShadowVpnBuilder.last.disallowedApps);
        assertEquals(List.of(), ShadowVpnBuilder.last.allowedApps);
    }

    @Test
    public void missingUuidOrAddressFailsTheConnect() throws Exception {
        // Setting a key to null removes it. The failure reply and the status error then both read
        // "нет " plus that key.
        for (String key : List.of("uuid", "address")) {
            Answer answer = connect(vless(key, null));
            elapse(1500);
            assertEquals("vpn_failed", answer.code);
            assertEquals("нет " + key, answer.message);
            assertEquals("нет " + key, status().get("error"));
        }
        // Neither failed attempt reached the VPN builder.
        assertNull(ShadowVpnBuilder.last);
        // Sent with call, and with no service run afterwards, this connect finds no tunnel after
        // 1500 ms. lastError is cleared first so that the earlier "нет address" does not appear,
        // which leaves the generic message.
        XrayVpnService.lastError = null;
        Answer unstarted = call(VPN, "connect", vless());
        elapse(1500);
        assertEquals("не удалось подключиться", unstarted.message);
    }

    @Test
    public void killSwitchStopsTun2socksWhenXrayDies() throws Exception {
        connect(vless());
        assertTrue(XrayVpnService.isRunning && TProxyService.TProxyIsRunning());
        // Every child process whose command line mentions libxray is destroyed, as if xray had
        // died. The kill-switch must then stop tun2socks and report the tunnel as not connected.
        ProcessHandle.current().children().filter(process -> process.info().commandLine().orElse("").contains("libxray"))
                .forEach(ProcessHandle::destroy);
        until(() -> !TProxyService.TProxyIsRunning());
        assertFalse(XrayVpnService.isRunning);
        assertEquals(Boolean.FALSE, status().get("connected"));
    }

    @Test
    public void reconnectKeepsTheNewTunnelWhenTheOldXrayExitsLate() throws Exception {
        File xray = new File(app.getCacheDir(), "lib/libxray.so");
        xray.getParentFile().mkdirs();
        // an xray that takes a second to shut down once ended
        Files.writeString(xray.toPath(), "#!/bin/sh\ntrap '' TERM\ncat >/dev/null\nsleep 1\n");
        xray.setExecutable(true);
        // Pointing nativeLibraryDir at this folder is what makes connect run the script as xray.
        app.getApplicationInfo().nativeLibraryDir = xray.getParent();
        connect(vless());
        // The second connect replaces the first while the old script is still exiting.
        connect(vless("port", 443));
        // The test waits until exactly one kill-switch thread is alive. Both tunnels must then
        // still be up, so the old xray's late exit has not stopped the new tunnel.
        until(() -> Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("kill-switch")).count() == 1);
        assertTrue(XrayVpnService.isRunning && TProxyService.TProxyIsRunning());
    }
}
