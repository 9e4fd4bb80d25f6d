/*
 * Provides a Quick Settings tile that shows whether either VPN path is up and toggles it. The tile
 * state comes from the static XrayVpnService.isRunning and WgState.active flags. A tap while
 * connected sends a stop request. A tap while disconnected reconnects with the last saved
 * WireGuard or JSON configuration, and it opens MainActivity when VPN consent is missing or no
 * usable config exists.
 */
package com.allenia.vektorvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StopWorker;
import unnamed.StringChecks;
import unnamed.TextChecks;
import unnamed.TileCallback;
import unnamed.WgState;
import unnamed.WorkerTask;
import unnamed.XrayVpnCompanion;

public final class VpnTileService extends TileService {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The tile shows active when either the Xray flag or the WireGuard flag is set. Nothing
     * happens while no tile is bound.
     */
    public final void refreshTileState() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        tile.setState(!XrayVpnService.isRunning && !WgState.active ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        tile.updateTile();
    }

    /**
     * Converts a flat JSON object into an insertion-ordered map for XrayVpnCompanion. Arrays
     * become lists of strings and Boolean and Integer values are kept. Anything else, such as a
     * Long, a Double or a nested object, is stored as its string form from optString.
     */
    public static LinkedHashMap jsonToMap(JSONObject o) throws JSONException {
        LinkedHashMap out = new LinkedHashMap();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object value = o.get(k);
            if (value instanceof JSONArray) {
                ArrayList arr = new ArrayList();
                JSONArray array = (JSONArray) value;
                int n = array.length();
                for (int i = 0; i < n; i++) {
                    String string = array.optString(i);
                    arr.add(string);
                }
                out.put(k, arr);
            } else if (value instanceof Boolean) {
                out.put(k, value);
            } else if (value instanceof Integer) {
                out.put(k, value);
            } else {
                out.put(k, o.optString(k));
            }
        }
        return out;
    }

    @Override
    public final void onStartListening() {
        // The tile is refreshed each time it becomes visible, because the VPN may have changed
        // state while it was hidden.
        refreshTileState();
    }

    @Override
    public final void onClick() {
        // On the stop path, the stop action goes to XrayVpnService and a StopWorker built with 2
        // runs on its own thread. The tile is refreshed at once, so it shows the flags as they
        // stand at that moment.
        if (XrayVpnService.isRunning || WgState.active) {
            Context appContext = getApplicationContext();
            Intent stopIntent = new Intent(appContext, XrayVpnService.class);
            stopIntent.setAction("com.allenia.vektorvpn.STOP");
            appContext.startService(stopIntent);
            new Thread(new StopWorker(2)).start();
            refreshTileState();
        } else if (VpnService.prepare(this) != null) {
            if (!isLocked()) {
                Intent activityIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(activityIntent);
            }
        } else {
            SharedPreferences sp = getSharedPreferences("vektor_vpn", MODE_PRIVATE);
            // Reconnect with the last used config; on failure fall back to opening the app
            connect: {
                // last_proto defaults to "vless", so only a saved value matching "wireguard" takes
                // the WireGuard path.
                if (StringChecks.sameText(sp.getString("last_proto", "vless"), "wireguard")) {
                    String wgIni = sp.getString("last_wg_ini", null);
                    if (wgIni != null && !TextChecks.isBlank(wgIni)) {
                        try {
                            Context appContext = getApplicationContext();
                            TileCallback listener = new TileCallback(this);
                            // The previous fallback error is cleared before a new WireGuard start.
                            // That start runs on a thread named wg-start, with a TileCallback tied
                            // to this tile.
                            WgState.fallbackError = null;
                            Thread thread = new Thread(new WorkerTask(wgIni, appContext, listener, 1));
                            thread.setName("wg-start");
                            thread.start();
                        } catch (Throwable th) {
                            break connect;
                        }
                        refreshTileState();
                        return;
                    }
                } else {
                    String vless = sp.getString("last_vpn_config", null);
                    if (vless != null && !TextChecks.isBlank(vless)) {
                        try {
                            // A malformed saved JSON config throws here and falls through to
                            // opening the app.
                            LinkedHashMap cfg = jsonToMap(new JSONObject(vless));
                            Context appContext = getApplicationContext();
                            XrayVpnCompanion.start(appContext, cfg);
                        } catch (Throwable th) {
                            break connect;
                        }
                        refreshTileState();
                        return;
                    }
                }
            }
            // Reached when the saved config is missing or blank, or when starting it threw.
            if (!isLocked()) {
                Intent activityIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(activityIntent);
            }
        }
    }
}
