/*
 * Runs a VPN by chaining three parts: an xray child process launched with a generated JSON config
 * that listens as SOCKS5 on loopback, a TUN interface built with VpnService.Builder, and the hev
 * tun2socks engine (TProxyService), which reads the TUN descriptor and forwards packets to that
 * SOCKS port. onStartCommand handles ACTION_START and ACTION_STOP: start goes foreground and then
 * runs startTunnel, and a failed start falls back to stopEverything and stopSelf. Status is shared
 * through the static volatile fields isRunning, activeServer and lastError, which background
 * threads also write. An optional watcher thread waits for xray to exit, then stops tun2socks
 * while the TUN stays open, so traffic is dropped.
 */
package com.allenia.vektorvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import hev.htproxy.TProxyService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayVpnService extends VpnService {

    public static final  String ACTION_START = "com.allenia.vektorvpn.START";
    public static final  String ACTION_STOP  = "com.allenia.vektorvpn.STOP";
    private static final String TAG          = "VektorVpn";
    private static final String CHANNEL_ID   = "vektor_vpn";
    private static final int    NOTIF_ID     = 1001;
    /**
     * Used both in the xray inbound built by buildXrayConfig and in the tun2socks YAML, so the two
     * always agree on the port.
     */
    private static final int    SOCKS_PORT   = 1089;

    /**
     * Intent extra keys read by startTunnel, where each one's default is applied when it is
     * absent.
     */
    public static final String EXTRA_UUID         = "uuid";
    public static final String EXTRA_ADDRESS      = "address";
    public static final String EXTRA_PORT         = "port";
    public static final String EXTRA_SNI          = "sni";
    public static final String EXTRA_PUBLIC_KEY   = "publicKey";
    public static final String EXTRA_SHORT_ID     = "shortId";
    public static final String EXTRA_FLOW         = "flow";
    public static final String EXTRA_NETWORK      = "network";
    public static final String EXTRA_DNS          = "dnsServer";
    public static final String EXTRA_BLOCK_IPV6   = "blockIpv6";
    public static final String EXTRA_ALLOW_LAN    = "allowLan";
    public static final String EXTRA_KILL_SWITCH  = "killSwitch";
    public static final String EXTRA_PROXY_TYPE   = "proxyType";
    public static final String EXTRA_PROXY_HOST   = "proxyHost";
    public static final String EXTRA_PROXY_PORT   = "proxyPort";
    public static final String EXTRA_PROXY_USER   = "proxyUsername";
    public static final String EXTRA_PROXY_PASS   = "proxyPassword";
    public static final String EXTRA_ALLOWED_APPS    = "allowedApps";
    public static final String EXTRA_DISALLOWED_APPS = "disallowedApps";

    /* статус. volatile: пишем из фоновых потоков */
    static volatile boolean isRunning    = false;
    /**
     * Set to "address:port" before the tunnel is built, so it keeps that value even when the start
     * then fails.
     */
    static volatile String  activeServer = "";
    /**
     * Cleared at the start of each startTunnel; holds a short message when a start returns false,
     * taken from the exception if one was thrown.
     */
    static volatile String  lastError    = null;

    /**
     * Owned by this service and closed only in stopEverything, after tun2socks is stopped.
     */
    private ParcelFileDescriptor tun;
    /**
     * Volatile because the log pump and the kill-switch watcher read it from their own threads,
     * and a restart replaces it.
     */
    private volatile Process xrayProcess;
    private Thread logThread;

    @Override public void onDestroy() { stopEverything(); super.onDestroy(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system sends when restarting a sticky service, has no action and
        // so falls through to stopSelf instead of rebuilding the tunnel.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopEverything();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            // The service becomes foreground before the tunnel work starts, so the notification
            // exists even if startTunnel fails.
            goForeground();
            boolean ok = startTunnel(intent);
            if (!ok) { stopEverything(); stopSelf(); }
            return START_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    // ─── foreground-уведомление ─────────────────────────────────────────
    private void goForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "VEKTOR VPN", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification brings MainActivity to the front.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("VEKTOR VPN")
                .setContentText("Устанавливаю соединение…")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        startForeground(NOTIF_ID, n);
    }

    /**
     * Posting under NOTIF_ID replaces the foreground notification in place; this builder sets no
     * content intent.
     */
    private void updateNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("VEKTOR VPN")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build();
        nm.notify(NOTIF_ID, n);
    }

    // ─── поднятие туннеля ───────────────────────────────────────────────
    private boolean startTunnel(Intent i) {
        lastError = null;
        // Tears down any previous xray, TUN and tun2socks and clears isRunning, so a second START
        // never leaves two instances running.
        stopEverything();

        String uuid    = i.getStringExtra(EXTRA_UUID);
        String address = i.getStringExtra(EXTRA_ADDRESS);
        // uuid and address are the only required extras; returning false makes onStartCommand stop
        // the service.
        if (uuid == null) { lastError = "нет uuid"; return false; }
        if (address == null) { lastError = "нет address"; return false; }
        int    port       = i.getIntExtra(EXTRA_PORT, 443);
        // sni falls back to the server address; the other missing extras get fixed defaults, for
        // example port 443, network "tcp" and proxy type "HTTP".
        String sni        = i.getStringExtra(EXTRA_SNI);          if (sni == null) sni = address;
        String pbk        = i.getStringExtra(EXTRA_PUBLIC_KEY);   if (pbk == null) pbk = "";
        String sid        = i.getStringExtra(EXTRA_SHORT_ID);     if (sid == null) sid = "";
        String flow       = i.getStringExtra(EXTRA_FLOW);         if (flow == null) flow = "xtls-rprx-vision";
        String net        = i.getStringExtra(EXTRA_NETWORK);      if (net == null) net = "tcp";
        String dns        = i.getStringExtra(EXTRA_DNS);          if (dns == null) dns = "1.1.1.1";
        boolean blockIpv6 = i.getBooleanExtra(EXTRA_BLOCK_IPV6, false);
        boolean allowLan  = i.getBooleanExtra(EXTRA_ALLOW_LAN, true);
        String pType      = i.getStringExtra(EXTRA_PROXY_TYPE); if (pType == null) pType = "HTTP";
        String pHost      = i.getStringExtra(EXTRA_PROXY_HOST); if (pHost == null) pHost = "";
        int    pPort      = i.getIntExtra(EXTRA_PROXY_PORT, 8080);
        String pUser      = i.getStringExtra(EXTRA_PROXY_USER); if (pUser == null) pUser = "";
        String pPass      = i.getStringExtra(EXTRA_PROXY_PASS); if (pPass == null) pPass = "";

        ArrayList<String> allowedApps     = i.getStringArrayListExtra(EXTRA_ALLOWED_APPS);
        if (allowedApps == null) allowedApps = new ArrayList<String>();
        ArrayList<String> disallowedApps  = i.getStringArrayListExtra(EXTRA_DISALLOWED_APPS);
        if (disallowedApps == null) disallowedApps = new ArrayList<String>();

        // Kill-switch по умолчанию — true: обрыв блокирует трафик
        boolean killSwitch = i.getBooleanExtra(EXTRA_KILL_SWITCH, true);

        activeServer = address + ":" + port;

        try {
            // 1) xray (локальный SOCKS → VLESS)
            String cfg = buildXrayConfig(uuid, address, port, sni, pbk, sid, flow, net,
                    dns, blockIpv6, pType, pHost, pPort, pUser, pPass);
            // buildXrayConfig returns null only when building the JSON throws.
            if (cfg == null) { lastError = "не удалось собрать конфиг"; return false; }
            // The config is rewritten in the cache directory on every start, replacing the
            // previous one.
            File xrayCfg = new File(getCacheDir(), "xray.json");
            try (FileWriter fw = new FileWriter(xrayCfg)) { fw.write(cfg); }

            File xrayBin = new File(getApplicationInfo().nativeLibraryDir, "libxray.so");
            if (!xrayBin.exists()) { lastError = "libxray.so не найдена"; return false; }
            // redirectErrorStream merges stderr into stdout, so pumpXrayLog reads one stream for
            // all xray output.
            xrayProcess = new ProcessBuilder(xrayBin.getAbsolutePath(), "run", "-c",
                    xrayCfg.getAbsolutePath()).redirectErrorStream(true).start();
            Log.i(TAG, "xray запущен");
            // A daemon thread so it never keeps the process alive; it ends when xray's output
            // stream closes.
            logThread = new Thread(XrayVpnService.this::pumpXrayLog);
            logThread.setDaemon(true);
            logThread.start();

            // 2) TUN + DNS + IPv6 + split + per-app
            Builder b = new Builder()
                    .setMtu(8500)
                    .addAddress("198.18.0.1", 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer(dns)
                    .addDnsServer("8.8.8.8");

            // The builder above takes the default IPv4 route with a /32 TUN address and MTU 8500,
            // and both values are repeated in the tun2socks YAML. Unless IPv6 is blocked, it also
            // claims fc00::1/128 and the default IPv6 route; if the device rejects that, the
            // exception is swallowed and the tunnel stays IPv4-only.
            if (!blockIpv6) {
                try {
                    b.addAddress("fc00::1", 128);
                    b.addRoute("::", 0);
                } catch (Exception ignored) { // ipv6 недоступен на устройстве
                }
            } else {
                Log.i(TAG, "IPv6 заблокирован настройкой");
            }

            // safe-guard: не пускаем в туннель сам VPN — иначе петля.
            // Builder не допускает смешивания allowed и disallowed, поэтому только без явного списка
            if (allowedApps.isEmpty()) b.addDisallowedApplication(getPackageName());

            // per-app: явный список имеет приоритет над исключением
            if (!allowedApps.isEmpty()) {
                // With an explicit list, only these packages use the tunnel, and the app itself is
                // left out. A package the builder rejects, for example one that is not installed,
                // is logged and skipped, so the start does not fail.
                for (String pkg : allowedApps) {
                    try { b.addAllowedApplication(pkg); } catch (Throwable t) {
                        Log.w(TAG, "allowed app " + pkg + ": " + t.getMessage());
                    }
                }
                Log.i(TAG, "per-app: " + allowedApps.size() + " allowed");
            } else if (!disallowedApps.isEmpty()) {
                // The exclusion list is used only when no allowed list is given; it applies on top
                // of the app's own package, which is already excluded.
                for (String pkg : disallowedApps) {
                    try { b.addDisallowedApplication(pkg); } catch (Throwable t) {
                        Log.w(TAG, "disallowed app " + pkg + ": " + t.getMessage());
                    }
                }
                Log.i(TAG, "per-app: " + disallowedApps.size() + " disallowed");
            }

            // With LAN disallowed, the three private ranges are added as explicit tunnel routes.
            // With LAN allowed they are excluded only on API 33 and newer; on older versions
            // nothing is excluded, and the default route still covers them.
            if (!allowLan) {
                b.addRoute("192.168.0.0", 16);
                b.addRoute("10.0.0.0", 8);
                b.addRoute("172.16.0.0", 12);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // локальная сеть мимо туннеля
                b.excludeRoute(new IpPrefix(InetAddress.getByName("192.168.0.0"), 16));
                b.excludeRoute(new IpPrefix(InetAddress.getByName("10.0.0.0"), 8));
                b.excludeRoute(new IpPrefix(InetAddress.getByName("172.16.0.0"), 12));
            }
            // establish returns null when the VPN permission has not been granted; the caller then
            // tears down the xray process that has already started.
            tun = b.establish();
            if (tun == null) {
                lastError = "не удалось создать TUN (нет разрешения?)";
                return false;
            }

            // 3) tun2socks (hev)
            File t2s = new File(getCacheDir(), "tun2socks.yml");
            // The tunnel mtu and ipv4 mirror the Builder settings, and socks5 points at xray's
            // loopback inbound on SOCKS_PORT with UDP relayed.
            try (FileWriter fw = new FileWriter(t2s)) {
                fw.write("tunnel:\n"
                       + "  name: tun0\n"
                       + "  mtu: 8500\n"
                       + "  ipv4: 198.18.0.1\n"
                       + "  ipv6: 'fc00::1'\n"
                       + "  icmp: 'off'\n"
                       + "socks5:\n"
                       + "  address: 127.0.0.1\n"
                       + "  port: " + SOCKS_PORT + "\n"
                       + "  udp: 'udp'\n"
                       + "misc:\n"
                       + "  log-file: null\n"
                       + "  log-level: warn\n");
            }
            // передаём tun fd как есть, без дупликации
            boolean started = TProxyService.TProxyStartService(t2s.getAbsolutePath(), tun.getFd());
            // The start counts as successful if either call reports success, so a false return
            // while the engine already reports running is accepted.
            boolean running = TProxyService.TProxyIsRunning();
            Log.i(TAG, "tun2socks start=" + started + " running=" + running);
            if (!started && !running) { lastError = "tun2socks не запустился"; return false; }

            // isRunning becomes true only once every stage is up; the watcher uses it to tell a
            // crash apart from a deliberate stop.
            isRunning = true;
            updateNotification("Подключено · " + activeServer);

            // The watcher is started only after isRunning is set, so an xray exit seen by the
            // watcher counts as a crash.
            if (killSwitch) startKillSwitchWatch();
            return true;
        } catch (Throwable t) {
            // Any exception in the steps above ends up here; the message, or the exception's class
            // name when it has none, becomes lastError.
            lastError = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            Log.e(TAG, "ошибка запуска", t);
            return false;
        }
    }

    /** Кормим лог xray в logcat, чтобы ошибки xray были видны в `adb logcat`. */
    private void pumpXrayLog() {
        // The volatile field is read once, because stopEverything may null it while this thread
        // runs; the loop ends when the destroyed or exited process closes its output.
        Process p = xrayProcess;
        if (p == null) return;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) Log.i(TAG, line);
        } catch (Throwable ignored) {}
    }

    /** Kill-switch-watch: отлавливаем падение xray и гасим tun2socks → трафика нет. */
    private void startKillSwitchWatch() {
        Thread w = new Thread(() -> {
            try {
                // The process is read once before waitFor, then compared with the field again
                // after it returns; a mismatch means a restart replaced it, so no kill-switch
                // action is taken.
                Process p = xrayProcess;
                if (p != null) {
                    p.waitFor();
                    // stopEverything сбрасывает isRunning до остановки xray, а новый запуск
                    // заменяет xrayProcess: это не падение
                    if (!isRunning || p != xrayProcess) return;
                    Log.w(TAG, "KILL-SWITCH: xray умер, блокирую трафик");
                    // isRunning is cleared before tun2socks is stopped, so status readers see the
                    // drop at once; the TUN is not closed, so its routes still capture traffic.
                    isRunning = false;
                    updateNotification("Соединение потеряно · защита активна");
                    // гасим tun2socks; fd остаётся открытым, поэтому весь основной трафик чёрная дыра
                    TProxyService.TProxyStopService();
                }
            } catch (Throwable ignored) {}
        });
        // A daemon thread, so a watcher blocked in waitFor never keeps the process alive.
        w.setDaemon(true);
        w.setName("kill-switch");
        w.start();
    }

    private void stopEverything() {
        // isRunning is cleared first so a watcher woken by the xray destroy below returns
        // silently. tun2socks is stopped before the TUN is closed because it was given the raw
        // descriptor.
        isRunning = false;
        try { TProxyService.TProxyStopService(); } catch (Throwable ignored) {}
        try { if (tun != null) tun.close(); } catch (Throwable ignored) {}
        tun = null;
        try { if (xrayProcess != null) xrayProcess.destroy(); } catch (Throwable ignored) {}
        xrayProcess = null;
        // The interrupt does not unblock the pump's readLine; that thread ends when the destroyed
        // process closes its stream.
        if (logThread != null) logThread.interrupt();
        logThread = null;
    }

    /**
     * Генерируем JSON конфиг xray.
     */
    private String buildXrayConfig(String uuid, String address, int port, String sni,
                                   String publicKey, String shortId,
                                   String flow, String network,
                                   String dnsServer, boolean blockIpv6,
                                   String proxyType, String proxyHost, int proxyPort,
                                   String proxyUser, String proxyPass) {
        // Any exception while building the JSON is logged and turned into a null result, which
        // startTunnel reports as a config failure.
        try {
            // inbound SOCKS5 для tun2socks
            JSONObject inSniffing = new JSONObject()
                    .put("enabled", true).put("destOverride",
                            new JSONArray().put("http").put("tls"));
            // The inbound listens only on loopback with no auth and UDP enabled, and sniffing
            // reads the destination from HTTP and TLS traffic.
            JSONObject inbound = new JSONObject()
                    .put("listen", "127.0.0.1")
                    .put("port", SOCKS_PORT)
                    .put("protocol", "socks")
                    .put("settings", new JSONObject()
                            .put("auth", "noauth").put("udp", true))
                    .put("sniffing", inSniffing);

            // handshake VLESS-REALITY
            JSONObject stream = new JSONObject().put("network", network);
            // Only the "ws" network gets extra transport settings, a path of "/"; any other value
            // is passed through as the network name.
            if ("ws".equals(network)) {
                stream.put("wsSettings", new JSONObject().put("path", "/"));
            }
            JSONObject realitySettings = new JSONObject()
                    .put("serverName", sni)
                    .put("fingerprint", "chrome")
                    .put("publicKey", publicKey);
            // shortId is written only when it is not empty, so an absent extra leaves the key out
            // of the config.
            if (shortId.length() > 0)
                realitySettings.put("shortId", shortId);
            stream.put("security", "reality").put("realitySettings", realitySettings);

            // A single VLESS user with encryption "none" and the flow passed in, which defaults to
            // xtls-rprx-vision when the extra is missing.
            JSONObject vnextUser = new JSONObject()
                    .put("id", uuid).put("encryption", "none").put("flow", flow);
            JSONObject vnextEntry = new JSONObject()
                    .put("address", address).put("port", port)
                    .put("users", new JSONArray().put(vnextUser));
            JSONObject outbound = new JSONObject()
                    .put("protocol", "vless")
                    .put("settings", new JSONObject().put("vnext",
                            new JSONArray().put(vnextEntry)))
                    .put("streamSettings", stream);

            // xray resolves through the chosen server plus a fixed second one; with IPv6 blocked,
            // queryStrategy UseIPv4 limits lookups to IPv4 answers.
            JSONObject dns = new JSONObject()
                    .put("servers", new JSONArray().put(dnsServer).put("8.8.8.8"));
            if (blockIpv6)
                dns.put("queryStrategy", "UseIPv4");

            JSONArray outbounds = new JSONArray().put(outbound);

            /* --- Proxy-цепочка ---
             * Если задан proxyHost — весь трафик идёт в VLESS, а тот
             * подключается к серверу через outbound proxy-out (HTTP/SOCKS5). */
            if (proxyHost.length() > 0) {
                JSONObject proxyServer = new JSONObject()
                        .put("address", proxyHost).put("port", proxyPort);
                // Credentials are added only when a username is given; an empty password is still
                // sent with it.
                if (proxyUser.length() > 0) {
                    proxyServer.put("users", new JSONArray().put(
                            new JSONObject().put("user", proxyUser).put("pass", proxyPass)));
                }
                String outProt = proxyType.equalsIgnoreCase("SOCKS5") ? "socks" : "http";
                JSONObject proxyOut = new JSONObject()
                        .put("tag", "proxy-out")
                        .put("protocol", outProt)
                        .put("settings", new JSONObject().put("servers",
                                new JSONArray().put(proxyServer)));

                // The dialerProxy socket option sends vless-out's own connection to the server
                // through proxy-out, chaining the two outbounds.
                outbound.put("tag", "vless-out");
                stream.put("sockopt", new JSONObject().put("dialerProxy", "proxy-out"));
                // proxy-out comes first, and xray uses the first outbound by default, so the
                // routing rule below sends all TCP and UDP to vless-out explicitly.
                outbounds = new JSONArray().put(proxyOut).put(outbound);

                JSONObject routing = new JSONObject()
                        .put("rules", new JSONArray().put(
                                new JSONObject()
                                        .put("type", "field").put("outboundTag", "vless-out")
                                        .put("network", "tcp,udp")));
                return new JSONObject()
                        .put("log", new JSONObject().put("loglevel", "info"))
                        .put("dns", dns)
                        .put("inbounds", new JSONArray().put(inbound))
                        .put("outbounds", outbounds)
                        .put("routing", routing)
                        .toString();
            }

            // Without a proxy there is one outbound, which is the default, so no routing section
            // is needed.
            return new JSONObject()
                    .put("log", new JSONObject().put("loglevel", "info"))
                    .put("dns", dns)
                    .put("inbounds", new JSONArray().put(inbound))
                    .put("outbounds", outbounds)
                    .toString();
        } catch (Throwable t) {
            // The stack trace goes to logcat; the caller sees only null.
            Log.e(TAG, "buildXrayConfig", t);
            return null;
        }
    }
}
