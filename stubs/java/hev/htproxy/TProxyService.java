/*
 * Only checks that the fd is open under /proc/self/fd and that the YAML names tunnel.mtu,
 * socks5.address and socks5.port, then sets a flag and prints a line; unlike the native tun2socks,
 * it forwards no traffic.
 */
package hev.htproxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

// Stand-in for hev-socks5-tunnel's native TProxyService (tun2socks): reads the YAML config it is
// given, needs an open TUN file descriptor and the SOCKS5 server to forward to, and then runs
// until stopped.
public final class TProxyService {
    private static volatile boolean running;

    public static boolean TProxyStartService(String configPath, int fd) {
        if (fd < 0 || !new File("/proc/self/fd/" + fd).exists()) {
            return false;
        }
        Map<String, String> config = new HashMap<>();
        try {
            String section = "";
            for (String line : Files.readAllLines(new File(configPath).toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (!line.startsWith(" ")) {
                    section = key;
                } else {
                    config.put(section + "." + key, value);
                }
            }
        } catch (Exception e) {
            return false;
        }
        if (config.get("tunnel.mtu") == null || config.get("socks5.address") == null
                || config.get("socks5.port") == null) {
            return false;
        }
        running = true;
        System.out.println("tun2socks: fd " + fd + " -> socks5 " + config.get("socks5.address") + ":"
                + config.get("socks5.port"));
        return true;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    public static void TProxyStopService() {
        running = false;
    }
}
