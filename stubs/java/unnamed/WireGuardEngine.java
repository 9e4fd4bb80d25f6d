package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the native WireGuard userspace tunnel: parses the INI config, refuses one that
// lacks a required key, and stays up until taken down.
public final class WireGuardEngine {
    private static final String[] REQUIRED = {
            "Interface.PrivateKey", "Interface.Address", "Peer.PublicKey", "Peer.Endpoint"};
    private static volatile Map<String, String> config;

    public static void up(String ini) throws IOException {
        Map<String, String> parsed = new HashMap<>();
        String section = "";
        for (String raw : ini.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                parsed.put(section + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        for (String key : REQUIRED) {
            String value = parsed.get(key);
            if (value == null || value.isEmpty()) {
                throw new IOException("в WG-конфиге нет " + key.replace('.', ' '));
            }
        }
        config = parsed;
    }

    public static void down() {
        config = null;
    }
}
