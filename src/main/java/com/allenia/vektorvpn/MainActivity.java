/*
 * Connects three Flutter method channels to native Android work: starting and stopping a VPN
 * (VLESS through XrayVpnService, or WireGuard), listing launchable apps with icons, and
 * downloading and installing app updates. Calls arrive at the static handle*Call dispatchers,
 * which check arguments and answer with success, error or notImplemented. Before a VPN connects,
 * the activity asks for system VPN consent through VpnService.prepare. The config and reply then
 * wait in pending fields until onActivityResult or a 60-second timeout consumes them. Slow work
 * such as enumerating apps, downloading or installing an APK, and starting WireGuard runs on
 * separate threads.
 */
package com.allenia.vektorvpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppComparator;
import unnamed.ChannelActivity;
import unnamed.ChannelHandler;
import unnamed.ChannelRegistrar;
import unnamed.CallData;
import unnamed.DartRunner;
import unnamed.DelayedReply;
import unnamed.EngineHandle;
import unnamed.KeyValue;
import unnamed.ListAppsTask;
import unnamed.MainCompanion;
import unnamed.MapSizing;
import unnamed.NoopReply;
import unnamed.PendingReply;
import unnamed.PermissionTimeout;
import unnamed.Reply;
import unnamed.ServiceStarter;
import unnamed.StopWorker;
import unnamed.StringChecks;
import unnamed.TextChecks;
import unnamed.UpdateDownloader;
import unnamed.UpdateTask;
import unnamed.WgState;
import unnamed.WorkerTask;
import unnamed.XrayVpnCompanion;

public final class MainActivity extends ChannelActivity {
    public static final String ACTION_INSTALL_READY = "com.allenia.vektorvpn.INSTALL_READY";
    private static final String CHANNEL = "com.allenia.vektorvpn/apps";
    /**
     * Limit on how long the consent dialog may stay unanswered before the posted timeout runnable
     * fails the pending reply.
     */
    private static final long PERMISSION_TIMEOUT_MS = 60000L;
    /**
     * The two request codes let onActivityResult tell a WireGuard consent result from a VLESS one,
     * since both open the same VpnService.prepare dialog.
     */
    private static final int REQ_VPN_PERMISSION = 22087;
    private static final int REQ_WG_PERMISSION = 22343;
    private static final String UPDATE_CHANNEL = "com.allenia.vektorvpn/update";
    private static final String VPN_CHANNEL = "com.allenia.vektorvpn/vpn";
    public static final MainCompanion Companion = new MainCompanion();
    /**
     * Bound to the main looper, so the permission timeouts run on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Pending request state, held only while the consent dialog is open. Every consumer reads
     * these fields and then sets them to null, so any later path finds null and sends no second
     * reply.
     */
    private Map<String, ? extends Object> pendingVpnConfig;
    private Reply pendingVpnResult;
    private String pendingWgConfig;
    private Reply pendingWgResult;
    /**
     * Posted with PERMISSION_TIMEOUT_MS when a dialog opens, and removed when the consent result
     * arrives or the tunnel is launched.
     */
    private final Runnable vpnPermissionTimeout;
    private final Runnable wgPermissionTimeout;

    public MainActivity() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.wgPermissionTimeout = new PermissionTimeout(this, 0);
        this.vpnPermissionTimeout = new PermissionTimeout(this, 1);
    }

    /**
     * Answers true when XrayVpnService reports that it is running. Otherwise it answers vpn_failed
     * with the service's last error, or a generic message if none is recorded.
     */
    public static void reportVpnStatus(Reply result) {
        if (XrayVpnService.isRunning) {
            result.success(Boolean.TRUE);
            return;
        }
        String lastError = XrayVpnService.lastError;
        if (lastError == null) {
            lastError = "не удалось подключиться";
        }
        result.error("vpn_failed", lastError, null);
    }

    public static void reportAppListError(Reply result, Exception e) {
        result.error("list_apps_failed", e.getMessage(), null);
    }

    public static void replyAppList(Reply result, ArrayList arrayList) {
        result.success(arrayList);
    }

    /**
     * Scales the drawable to fill a size×size ARGB bitmap by setting its bounds, then returns PNG
     * bytes. The quality of 100 has no effect on lossless PNG. The bitmap is recycled once its
     * bytes are in the stream. For example, size 96 yields a 96×96 image.
     */
    private final byte[] drawableToPng(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Queries every MAIN/LAUNCHER activity. It skips this app's own package and any package
     * already seen, so an app with several launcher activities appears once. It then builds a map
     * with packageName, name and a 96-pixel PNG icon for each app whose label is not blank. If one
     * app fails, only that app is skipped. If the whole query fails, the exception is posted
     * instead of the list.
     */
    public static void collectInstalledApps(MainActivity activity, Reply result) {
        try {
            PackageManager pm = activity.getPackageManager();
            Intent mainIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
            List<ResolveInfo> launchers = pm.queryIntentActivities(mainIntent, 0);
            // seen.add returns false for a duplicate, so one call both tests and records the
            // package.
            HashSet seen = new HashSet();
            ArrayList list = new ArrayList();
            for (ResolveInfo ri : launchers) {
                String packageName = ri.activityInfo.packageName;
                if (!StringChecks.sameText(packageName, activity.getPackageName()) && seen.add(packageName)) {
                    try {
                        ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
                        String label = pm.getApplicationLabel(app).toString();
                        if (!TextChecks.isBlank(label)) {
                            KeyValue[] pairs = new KeyValue[3];
                            Drawable drawableIcon = pm.getApplicationIcon(app);
                            byte[] iconBytes = activity.drawableToPng(drawableIcon, 96);
                            pairs[0] = new KeyValue("packageName", packageName);
                            pairs[1] = new KeyValue("name", label);
                            pairs[2] = new KeyValue("icon", iconBytes);
                            // LinkedHashMap keeps the keys in insertion order: packageName, name,
                            // icon.
                            Map map = new LinkedHashMap(MapSizing.capacity(3));
                            for (int i = 0; i < 3; i++) {
                                KeyValue pair = pairs[i];
                                map.put(pair.key, pair.value);
                            }
                            list.add(map);
                        }
                    } catch (Exception exception) {
                    }
                }
            }
            AppComparator comparator = new AppComparator();
            // Sorting is skipped for zero or one entry. Otherwise AppComparator defines the order.
            if (list.size() > 1) {
                Collections.sort(list, comparator);
            }
            // The reply is handed to the UI thread instead of being sent from this worker thread.
            activity.runOnUiThread(new ListAppsTask(3, result, list));
        } catch (Exception e) {
            activity.runOnUiThread(new ListAppsTask(1, result, e));
        }
    }

    /**
     * Only listApps is recognised. Any other method name answers notImplemented.
     */
    public static void handleAppsCall(MainActivity activity, CallData call, PendingReply result) {
        if (call.method.equals("listApps")) {
            activity.listApps(result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Every recognised case returns after replying or after storing the reply for later, so only
     * unknown method names reach notImplemented at the end.
     */
    public static void handleVpnCall(MainActivity activity, CallData call, PendingReply result) {
        String method = call.method;
        switch (method) {
            case "connectWireGuard": {
                // The WireGuard config may arrive as a bare string or as a map with an "ini"
                // string. Anything else leaves ini null and is rejected as bad_args, and so is a
                // blank string.
                Object args = call.arguments;
                String ini = null;
                if (args instanceof String) {
                    ini = (String) args;
                } else if (args instanceof Map) {
                    Object iniValue = ((Map) args).get("ini");
                    if (iniValue instanceof String) {
                        ini = (String) iniValue;
                    }
                }
                if (ini == null || TextChecks.isBlank(ini)) {
                    result.error("bad_args", "нет WG-конфига", null);
                } else {
                    // The config and reply go into pending fields before consent is requested,
                    // because requestWgAndConnect takes no arguments and launchWg reads both from
                    // those fields.
                    activity.saveLastWgIni(ini);
                    activity.pendingWgConfig = ini;
                    activity.pendingWgResult = result;
                    activity.requestWgAndConnect();
                }
                return;
            }
            case "status": {
                // Connected means either tunnel is up. The error prefers Xray's last error and
                // falls back to WgState.fallbackError. The protocol reads wireguard whenever
                // WgState.active is set, and vless otherwise, even when nothing is connected.
                boolean connected = XrayVpnService.isRunning || WgState.active;
                KeyValue[] keyValueArr = new KeyValue[4];
                keyValueArr[0] = new KeyValue("connected", connected);
                keyValueArr[1] = new KeyValue("server", XrayVpnService.activeServer);
                String lastError = XrayVpnService.lastError;
                if (lastError == null) {
                    lastError = WgState.fallbackError;
                }
                keyValueArr[2] = new KeyValue("error", lastError);
                keyValueArr[3] = new KeyValue("protocol", WgState.active ? "wireguard" : "vless");
                Map map = new LinkedHashMap(MapSizing.capacity(4));
                for (int i = 0; i < 4; i++) {
                    KeyValue pair = keyValueArr[i];
                    map.put(pair.key, pair.value);
                }
                result.success(map);
                return;
            }
            case "connect": {
                Object args = call.arguments;
                // Only a map is accepted. It is saved to preferences before consent, so the
                // attempt is recorded even if the user refuses.
                Map cfg = args instanceof Map ? (Map) args : null;
                if (cfg == null) {
                    result.error("bad_args", "нет конфигурации", null);
                } else {
                    activity.saveLastVpnConfig(cfg);
                    activity.requestVpnAndConnect(cfg, result);
                }
                return;
            }
            case "disconnect": {
                // Sends the STOP action to XrayVpnService and starts StopWorker on its own thread,
                // then answers true at once without waiting for either.
                Intent intent = new Intent(activity, XrayVpnService.class);
                intent.setAction("com.allenia.vektorvpn.STOP");
                activity.startService(intent);
                new Thread(new StopWorker(2)).start();
                result.success(Boolean.TRUE);
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Every recognised case returns after replying, so only unknown method names reach
     * notImplemented.
     */
    public static void handleUpdateCall(MainActivity activity, CallData call, PendingReply result) {
        Object args = call.arguments;
        String method = call.method;
        switch (method) {
            case "downloadAndInstall": {
                // Accepts a map with url and an optional fallbackUrl, or a bare URL string. Values
                // that are not strings are ignored, and a missing or blank url is rejected as
                // bad_args.
                String url = null;
                String argFallback = null;
                if (args instanceof Map) {
                    Object it = ((Map) args).get("url");
                    if (it instanceof String) {
                        url = (String) it;
                    }
                    Object fallback = ((Map) args).get("fallbackUrl");
                    if (fallback instanceof String) {
                        argFallback = (String) fallback;
                    }
                } else if (args instanceof String) {
                    url = (String) args;
                    argFallback = null;
                }
                if (url == null || TextChecks.isBlank(url)) {
                    result.error("bad_args", "нет URL", null);
                } else {
                    Thread thread = new Thread(new UpdateTask(activity.getApplicationContext(), result, url, argFallback));
                    thread.setName("apk-download");
                    thread.start();
                }
                return;
            }
            case "cancelDownload": {
                Context context = activity.getApplicationContext();
                context.startService(new Intent(context, UpdateService.class).setAction("com.allenia.vektorvpn.UPDATE_CANCEL"));
                result.success(Boolean.TRUE);
                return;
            }
            case "installDownloaded": {
                Context context = activity.getApplicationContext();
                // Fails with no_file when nothing has been downloaded. From API 26 the per-app
                // install-unknown-apps permission is required. Without it, the method opens that
                // settings screen for this package and answers permission_required immediately
                // instead of waiting for the user.
                File existing = StringChecks.findDownloadedFile(context);
                if (existing == null) {
                    result.error("no_file", "обновление не скачано", null);
                    return;
                }
                if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) {
                    Thread thread = new Thread(new WorkerTask(existing, activity.getApplicationContext(), result, 0));
                    thread.setName("apk-install-existing");
                    thread.start();
                } else {
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + activity.getPackageName())));
                    result.error("permission_required", "Разрешите установку из этого источника", null);
                }
                return;
            }
            case "clearDownloaded": {
                Context context = activity.getApplicationContext();
                // listFiles returns null when the directory does not exist, and that case counts
                // as nothing to clear. Only the directory's direct entries are deleted, each
                // delete result is ignored, and the reply is always true.
                File dir = new File(context.getCacheDir(), "updates");
                File[] fileArrListFiles = dir.listFiles();
                if (fileArrListFiles != null) {
                    for (File file : fileArrListFiles) {
                        file.delete();
                    }
                }
                result.success(Boolean.TRUE);
                return;
            }
            case "openInstallSettings": {
                // The settings screen exists only from API 26. Older versions simply answer true.
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent intentData = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intentData);
                }
                result.success(Boolean.TRUE);
                return;
            }
            case "isDownloaded": {
                Context context = activity.getApplicationContext();
                result.success(Boolean.valueOf(StringChecks.findDownloadedFile(context) != null));
                return;
            }
            case "startBackgroundDownload": {
                Map map = args instanceof Map ? (Map) args : null;
                Object value;
                // Each of url, fallbackUrl and version is taken only when the arguments are a map
                // and the value is a String; otherwise it is null. A missing version is sent as
                // "unknown".
                String url = (map == null || (value = map.get("url")) == null) ? null : !(value instanceof String) ? null : (String) value;
                String fallbackUrl = (map == null || (value = map.get("fallbackUrl")) == null) ? null : !(value instanceof String) ? null : (String) value;
                String version = (map == null || (value = map.get("version")) == null) ? null : !(value instanceof String) ? null : (String) value;
                if (url == null || TextChecks.isBlank(url)) {
                    result.error("bad_args", "нет URL", null);
                } else {
                    Context context = activity.getApplicationContext();
                    Intent intent = new Intent(context, UpdateService.class).setAction("com.allenia.vektorvpn.UPDATE_START")
                            .putExtra("url", url)
                            .putExtra("fallbackUrl", fallbackUrl)
                            .putExtra("version", version == null ? "unknown" : version);
                    // From API 26 the intent is started through ServiceStarter.startForeground.
                    // Older versions use plain startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceStarter.startForeground(context, intent);
                    } else {
                        context.startService(intent);
                    }
                    result.success(Boolean.TRUE);
                }
                return;
            }
            case "canInstall": {
                // Before API 26 there is no per-app install permission, so the answer is always
                // true.
                result.success(Boolean.valueOf(Build.VERSION.SDK_INT >= 26 ? activity.getPackageManager().canRequestPackageInstalls() : true));
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Reached both directly, when consent already exists, and from onActivityResult. In both cases
     * it first cancels the VLESS timeout. A synchronous failure to start the service answers
     * vpn_failed with the exception message, or a generic message when there is none.
     */
    private final void launchVpn(Map<String, ? extends Object> cfg, Reply result) {
        this.mainHandler.removeCallbacks(this.vpnPermissionTimeout);
        try {
            Context applicationContext = getApplicationContext();
            XrayVpnCompanion.start(applicationContext, cfg);
            // Report the outcome once the service has had time to start.
            getWindow().getDecorView().postDelayed(new DelayedReply(result, 3), 1500L);
        } catch (Throwable th) {
            String message = th.getMessage();
            if (message == null) {
                message = "ошибка запуска";
            }
            result.error("vpn_failed", message, null);
        }
    }

    /**
     * Reads the pending config and reply and clears both before the null check. A second call, for
     * example after a timeout already answered, therefore does nothing.
     */
    private final void launchWg() {
        this.mainHandler.removeCallbacks(this.wgPermissionTimeout);
        String ini = this.pendingWgConfig;
        final Reply result = this.pendingWgResult;
        this.pendingWgConfig = null;
        this.pendingWgResult = null;
        if (ini == null || result == null) {
            return;
        }
        // The worker thread invokes this callback with a Boolean and an error string. The reply is
        // switched to the UI thread before it is sent, and Unit is returned as Function2 requires.
        Function2 onResult = (okValue, errorValue) -> {
            final boolean ok = (Boolean) okValue;
            final String error = (String) errorValue;
            this.runOnUiThread(() -> {
                if (ok) {
                    result.success(Boolean.TRUE);
                } else {
                    result.error(
                        "wg_failed",
                        error != null ? error : "WG не подключился",
                        null
                    );
                }
            });
            return Unit.INSTANCE;
        };
        // Cleared before the start so that the status call does not report a WireGuard error left
        // from an earlier attempt.
        WgState.fallbackError = null;
        Thread thread = new Thread(new WorkerTask(ini, this, onResult, 1));
        thread.setName("wg-start");
        thread.start();
    }

    /**
     * Runs the listing on a new thread, so package queries and icon rendering stay off the calling
     * thread.
     */
    private final void listApps(Reply result) {
        new Thread(new ListAppsTask(this, result)).start();
    }

    /**
     * VpnService.prepare returns null when consent was already granted, and then the tunnel
     * launches at once. Otherwise the pending fields are set before startActivityForResult so that
     * onActivityResult can find them. If the dialog cannot start, the fields are cleared and
     * vpn_unsupported is answered, with the exception message as details.
     */
    private final void requestVpnAndConnect(Map<String, ? extends Object> cfg, Reply result) {
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            this.pendingVpnConfig = cfg;
            this.pendingVpnResult = result;
            try {
                this.startActivityForResult(prepare, REQ_VPN_PERMISSION);
                this.mainHandler.postDelayed(this.vpnPermissionTimeout, PERMISSION_TIMEOUT_MS);
                return;
            } catch (Throwable th) {
                Reply reply = this.pendingVpnResult;
                this.pendingVpnConfig = null;
                this.pendingVpnResult = null;
                if (reply != null) {
                    reply.error("vpn_unsupported", "Устройство не поддерживает VPN", th.getMessage());
                    return;
                }
                return;
            }
        }
        this.launchVpn(cfg, result);
    }

    /**
     * Works like requestVpnAndConnect, but relies on the pending WireGuard fields its caller
     * already set, and sends no details with vpn_unsupported.
     */
    private final void requestWgAndConnect() {
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            try {
                this.startActivityForResult(prepare, REQ_WG_PERMISSION);
                this.mainHandler.postDelayed(this.wgPermissionTimeout, PERMISSION_TIMEOUT_MS);
                return;
            } catch (Throwable th) {
                Reply reply = this.pendingWgResult;
                this.pendingWgConfig = null;
                this.pendingWgResult = null;
                if (reply != null) {
                    reply.error("vpn_unsupported", "VPN не поддерживается", null);
                    return;
                }
                return;
            }
        }
        this.launchWg();
    }

    /**
     * Serialises the config to JSON. A list value becomes an array of its elements' toString
     * values with null elements dropped, so a list [x, null, 5] stores ["x","5"]. A null value
     * becomes JSONObject.NULL, so its key is kept. Any failure, such as a non-String key or a
     * value JSONObject rejects, is swallowed so the connect continues unaffected.
     */
    private final void saveLastVpnConfig(Map<String, ? extends Object> cfg) {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry entry : cfg.entrySet()) {
                String key = (String) entry.getKey();
                Object val = entry.getValue();
                if (val instanceof List) {
                    Iterable values = (Iterable) val;
                    Collection strings = new ArrayList();
                    for (Object item : values) {
                        String text = item != null ? item.toString() : null;
                        if (text != null) {
                            strings.add(text);
                        }
                    }
                    o.put(key, new JSONArray(strings));
                } else {
                    o.put(key, val != null ? val : JSONObject.NULL);
                }
            }
            // last_proto is set to vless here and to wireguard in saveLastWgIni, in the same
            // preferences file, so it records whichever connect was requested last.
            this.getSharedPreferences("vektor_vpn", MODE_PRIVATE).edit().putString("last_vpn_config", o.toString()).putString("last_proto", "vless").apply();
        } catch (Throwable th) {
        }
    }

    /**
     * Stores the raw ini text. A failed write is ignored so the connect is not blocked.
     */
    private final void saveLastWgIni(String ini) {
        try {
            this.getSharedPreferences("vektor_vpn", MODE_PRIVATE).edit().putString("last_wg_ini", ini).putString("last_proto", "wireguard").apply();
        } catch (Throwable th) {
        }
    }

    /**
     * Runs when the VLESS consent wait expires. If the consent result already consumed the pending
     * state, the reply is null and nothing is sent.
     */
    public static void onVpnPermissionTimeout(MainActivity activity) {
        Reply reply = activity.pendingVpnResult;
        activity.pendingVpnConfig = null;
        activity.pendingVpnResult = null;
        if (reply != null) {
            reply.error("vpn_timeout", "Разрешение на VPN не получено", null);
        }
    }

    /**
     * WireGuard counterpart of onVpnPermissionTimeout, with the same rule: no reply when the state
     * is already consumed.
     */
    public static void onWgPermissionTimeout(MainActivity activity) {
        Reply reply = activity.pendingWgResult;
        activity.pendingWgConfig = null;
        activity.pendingWgResult = null;
        if (reply != null) {
            reply.error("vpn_timeout", "Разрешение на VPN не получено", null);
        }
    }

    /**
     * Registers the update, VPN and apps channels on the engine's messenger, with handler tags 0,
     * 1 and 2 in that order. The update channel is also stored in UpdateDownloader.updateChannel,
     * which makes it reachable outside this activity.
     */
    @Override
    public void configureFlutterEngine(EngineHandle flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        DartRunner executor = flutterEngine.executor;
        UpdateDownloader.updateChannel = new ChannelRegistrar(executor.messenger, UPDATE_CHANNEL);
        UpdateDownloader.updateChannel.setHandler(new ChannelHandler(this, 0));
        new ChannelRegistrar(executor.messenger, VPN_CHANNEL).setHandler(new ChannelHandler(this, 1));
        new ChannelRegistrar(executor.messenger, CHANNEL).setHandler(new ChannelHandler(this, 2));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK counts as refusal.
        if (requestCode == REQ_WG_PERMISSION) {
            this.mainHandler.removeCallbacks(this.wgPermissionTimeout);
            if (resultCode == RESULT_OK) {
                this.launchWg();
                return;
            }
            Reply reply = this.pendingWgResult;
            this.pendingWgConfig = null;
            this.pendingWgResult = null;
            if (reply != null) {
                reply.error("vpn_denied", "Пользователь отклонил VPN", null);
                return;
            }
            return;
        }
        if (requestCode != REQ_VPN_PERMISSION) {
            return;
        }
        this.mainHandler.removeCallbacks(this.vpnPermissionTimeout);
        // The pending state is read and cleared before the result code is checked. If a timeout
        // already answered, both are null and a late grant is ignored.
        Map cfg = this.pendingVpnConfig;
        Reply result = this.pendingVpnResult;
        this.pendingVpnConfig = null;
        this.pendingVpnResult = null;
        if (cfg == null || result == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            this.launchVpn(cfg, result);
        } else {
            result.error("vpn_denied", "Пользователь отклонил запрос на VPN", null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (StringChecks.sameText(intent.getAction(), ACTION_INSTALL_READY)) {
            setIntent(intent);
            try {
                Context context = getApplicationContext();
                File existing = StringChecks.findDownloadedFile(context);
                if (existing != null) {
                    Thread thread = new Thread(new WorkerTask(existing, getApplicationContext(), new NoopReply(), 0));
                    thread.setName("apk-install-existing");
                    thread.start();
                }
            } catch (Throwable th) {
            }
        }
    }
}
