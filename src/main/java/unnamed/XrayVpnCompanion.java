/*
 * Builds a start intent for XrayVpnService from a config map and launches it. Each entry becomes
 * an extra under its key: numbers are narrowed to int (3.7 becomes 3), booleans stay boolean,
 * lists become string array lists, other values become their toString, and null values are
 * skipped. A key that is not a String makes the cast throw.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.allenia.vektorvpn.XrayVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XrayVpnCompanion {
    // starts XrayVpnService with one extra per config entry, typed by its value
    public static void start(Context context, Map cfg) {
        Intent intent = new Intent(context, XrayVpnService.class).setAction(XrayVpnService.ACTION_START);
        for (Object item : cfg.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Number) {
                intent.putExtra(key, ((Number) value).intValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof List) {
                ArrayList<String> strings = new ArrayList<>();
                for (Object element : (List) value) {
                    // String.valueOf turns a null list element into the text null rather than
                    // failing.
                    strings.add(String.valueOf(element));
                }
                intent.putStringArrayListExtra(key, strings);
            } else if (value != null) {
                intent.putExtra(key, value.toString());
            }
        }
        // startForegroundService exists only from API 26, so earlier versions fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceStarter.startForeground(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
