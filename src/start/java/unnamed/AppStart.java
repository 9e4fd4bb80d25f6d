/*
 * Drives the app's launcher activity from a text file of commands, one per line, and prints what
 * comes back to standard output. That covers calls the app sends to Dart, channel replies, started
 * activities, notifications, the established tunnel, the tile state and log entries. run reads the
 * file named by the calls system property and acts on each line by its first word. It then lets
 * 150 ms pass, and pass advances real time and the main looper in 50 ms steps, calling
 * startServices and then report after each step. report keeps what it last printed in fields, so
 * it prints only what changed since the previous step.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.allenia.vektorvpn.MainActivity;
import com.allenia.vektorvpn.VpnTileService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: loads the app in its host (Robolectric stands for Android, this class for the Dart
 * UI, the launcher, the quick-settings panel and the system) and drives it from a calls file, one
 * line at a time, printing what comes back. Run it with `mvn -q test -Pstart -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Log tags whose entries report prints; entries under any other tag are skipped but still
     * counted in shownLogs.
     */
    private static final List<String> APP_TAGS = Arrays.asList("VektorVpn", "VektorUpdate", "AppUpdate");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class: startServices creates one controller per class on its first start
     * and drops it once the service has stopped itself.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Last printed text per notification id, so a notification is printed only when its text first
     * appears or changes.
     */
    private final Map<Integer, String> shownNotifications = new HashMap<>();
    private ActivityController<MainActivity> launcher;
    /**
     * Built on the first "tile" line and kept, so every later tap reaches the same service
     * instance.
     */
    private ServiceController<VpnTileService> tile;
    /**
     * Starts at 0, so a tile whose first reported state is 0 prints nothing.
     */
    private int shownTileState;
    /**
     * Compared by reference with ShadowVpnBuilder.last; null until a tunnel has been established.
     */
    private ShadowVpnBuilder shownTun;
    /**
     * How many ShadowLog entries have already been examined, so each entry is looked at once.
     */
    private int shownLogs;

    @Test
    public void run() throws Exception {
        // Set before the activity is built, so native library lookups resolve under the stubs
        // folder of the working directory.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // Launched with a MAIN/LAUNCHER intent; setup takes the activity through create, start and
        // resume.
        launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Replacing dartSide on the engine's messenger routes every message the app sends toward
        // Dart into the printout.
        ChannelMessenger messenger = launcher.get().engine.executor.messenger;
        // Only the part of the channel name after the first slash is printed, e.g. "pkg/update"
        // prints as "update".
        messenger.dartSide = (channel, call) -> System.out.println(
                "-> dart " + channel.substring(channel.indexOf('/') + 1) + " " + call.method + " " + describe(call.arguments));
        // The whole file is read up front; without -Dcalls the property is null and Paths.get
        // throws before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank and # lines are neither echoed nor followed by the 150 ms pause.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // At most three words, so the third keeps its spaces: "installed org.a Some App" gives
            // the label "Some App", and a JSON argument stays whole.
            String[] words = line.split(" ", 3);
            switch (words[0]) {
                case "installed":
                    // With no label given, the package name is used as the label too.
                    install(words[1], words.length > 2 ? words[2] : words[1]);
                    break;
                case "vpn-allowed":
                    // A null prepare result means consent is already granted, so connecting shows
                    // no consent screen.
                    ShadowVpnService.setPrepareResult(null);
                    break;
                case "installs-allowed":
                    // Makes the package manager report that this app may request package installs.
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    break;
                case "apps":
                case "vpn":
                case "update": {
                    // The optional third word is parsed as JSON and turned by fromJson into maps,
                    // lists and ints; without it the call carries null arguments.
                    Object arguments = words.length > 2 ? fromJson(new JSONTokener(words[2]).nextValue()) : null;
                    // The word itself names the channel under the app's package prefix. The reply
                    // is printed whenever the app answers, labelled with this line's first two
                    // words.
                    messenger.send("com.allenia.vektorvpn/" + words[0], new CallData(words[1], arguments),
                            new PrintedReply(words[0] + " " + words[1]));
                    break;
                }
                case "consent": {
                    ShadowActivity activity = shadowOf(launcher.get());
                    // The consent screen is the next activity the launcher started for a result;
                    // peeking leaves it in the queue.
                    ShadowActivity.IntentForResult screen = activity.peekNextStartedActivityForResult();
                    if (screen == null) {
                        System.out.println("no consent screen is open");
                    } else {
                        // once the user has agreed, Android asks no more
                        if (words[1].equals("yes")) {
                            ShadowVpnService.setPrepareResult(null);
                        }
                        // Returns the screen's result to the activity with no data: "yes" gives
                        // RESULT_OK, any other word RESULT_CANCELED.
                        activity.receiveResult(screen.intent,
                                words[1].equals("yes") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    }
                    break;
                }
                case "tile":
                    // Only created here; each tap first calls onStartListening, as when the panel
                    // opens, and then onClick.
                    if (tile == null) {
                        tile = Robolectric.buildService(VpnTileService.class).create();
                    }
                    tile.get().onStartListening();
                    tile.get().onClick();
                    break;
                case "intent":
                    // Delivers a new intent with the given action to the already running activity.
                    launcher.newIntent(new Intent(words[1]));
                    break;
                case "install-result": {
                    // Taken as a PackageInstaller status number; a word that is not a number makes
                    // parseInt throw and ends the run.
                    int status = Integer.parseInt(words[1]);
                    // Builds the result broadcast a committed installer session sends, limited to
                    // the app's own package, with the rest of the line as its message.
                    Intent result = new Intent("com.allenia.vektorvpn.INSTALL_RESULT").setPackage(app.getPackageName())
                            .putExtra(PackageInstaller.EXTRA_STATUS, status)
                            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, words.length > 2 ? words[2] : null);
                    // Only pending user action carries an intent to start, here one with the
                    // confirm-install action.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                    }
                    app.sendBroadcast(result);
                    break;
                }
                case "kill-xray":
                    // Forcibly ends every descendant process of this JVM whose command line
                    // contains the library name in the filter, so the app sees that process die.
                    ProcessHandle.current().descendants()
                            .filter(p -> p.info().commandLine().orElse("").contains("libxray.so"))
                            .forEach(ProcessHandle::destroyForcibly);
                    break;
                case "wait":
                    // Extra time in milliseconds, passed before the usual 150 ms pause.
                    pass(Long.parseLong(words[1]));
                    break;
                default:
                    System.out.println("unknown line");
            }
            // Every non-blank line, recognised or not, is followed by 150 ms, so replies that
            // worker threads post are printed before the next line runs.
            pass(150);
        }
    }

    /**
     * Registers an app the launcher can show: package info carrying the label, an icon, and one
     * launcher activity named after the package plus ".Main".
     */
    private void install(String packageName, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        // A plain colour drawable gives the app an icon it can render into image bytes.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(0xff3366cc));
        ResolveInfo launcherEntry = new ResolveInfo();
        launcherEntry.activityInfo = new ActivityInfo();
        launcherEntry.activityInfo.packageName = packageName;
        launcherEntry.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcherEntry);
    }

    // Lets time pass in steps of 50 ms: worker threads run, the main looper's clock advances, and
    // after each step what the app did is handed on and printed.
    private void pass(long millis) throws Exception {
        // 50 ms steps with a shorter last one: pass(120) steps 50, 50 and 20; pass(0) runs no step
        // and reports nothing.
        for (long done = 0; done < millis; done += 50L) {
            long step = Math.min(50L, millis - done);
            // The real sleep gives worker threads wall-clock time; the looper's clock is separate
            // and is moved by idleFor.
            Thread.sleep(step);
            // Runs the main-looper tasks that fall due within this step, delayed ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // Services started by those tasks run before the second idle, so work they post is
            // handled in the same step.
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Reported after idle, so messages the services posted have already been handled.
            report();
        }
    }

    // Android starts each service the app asked for: one instance per class, until it stops itself.
    private void startServices() {
        Intent intent;
        // Takes every service start the app has requested since the last step, in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The class is found by the name in the intent's component; a name not on the
                // classpath is printed and skipped.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                ServiceController<?> controller = services.get(type);
                // The first start of a class creates the service; later starts reuse the same
                // instance and only run onStartCommand again.
                if (controller == null) {
                    controller = Robolectric.buildService((Class) type, intent).create();
                    services.put(type, controller);
                }
                // Every start uses flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("no such service: " + intent.getComponent());
            }
        }
        // A service that stopped itself is destroyed and removed, so its next start creates a
        // fresh instance.
        services.values().removeIf(controller -> {
            if (!shadowOf((android.app.Service) controller.get()).isStoppedBySelf()) {
                return false;
            }
            controller.destroy();
            return true;
        });
    }

    private void report() {
        Intent started;
        // Prints and consumes each activity the app has started since the last report.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity " + started);
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // Progress is added only when a maximum above 0 is set, e.g. progress 30 with max 100
            // appends " (30/100)".
            int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (max > 0 ? " (" + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")" : "");
            // put returns the previous text for this id, which is null the first time, so a first
            // or changed text is printed. Entries stay after a notification goes away, so one
            // reposted with identical text is not printed again.
            if (!shown.equals(shownNotifications.put(posted.getId(), shown))) {
                System.out.println("notification " + posted.getId() + ": " + shown);
            }
        }
        // Compared by reference: a new builder object is printed even if it describes the same
        // tunnel.
        if (ShadowVpnBuilder.last != shownTun) {
            shownTun = ShadowVpnBuilder.last;
            System.out.println("tun established: " + shownTun);
        }
        // The state is printed as active only when it equals 2; any other value prints as
        // inactive.
        if (tile != null && tile.get().getQsTile().getState() != shownTileState) {
            shownTileState = tile.get().getQsTile().getState();
            System.out.println("tile " + (shownTileState == 2 ? "active" : "inactive"));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Resumes where the previous report stopped, so each entry is checked once whatever its
        // tag.
        for (; shownLogs < logs.size(); shownLogs++) {
            ShadowLog.LogItem item = logs.get(shownLogs);
            if (APP_TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg
                        + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
    }

    /**
     * Recursively turns org.json values into the shapes the app receives from Dart. Objects become
     * maps in the order keys() yields them, arrays become lists, and numbers become ints.
     * JSONObject.NULL becomes null, and strings and booleans pass through unchanged.
     */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        if (value instanceof Number) {
            // Every number becomes an int and loses any fraction, e.g. 8443.5 turns into 8443.
            return ((Number) value).intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Renders a reply or argument on one line. Byte arrays become their size, prefixed by PNG when
     * bytes 1 to 3 spell it. Maps become {key=value, ...} and lists [...], each value rendered the
     * same way; anything else goes through String.valueOf, so null prints as "null".
     */
    private static String describe(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // Needs at least five bytes and checks only bytes 1 to 3: a 4-byte PNG signature alone
            // prints as "4 bytes".
            boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            return (png ? "PNG " : "") + bytes.length + " bytes";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Object entry : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                // The separator is added once the builder holds more than the opening brace, that
                // is from the second entry on.
                out.append(out.length() > 1 ? ", " : "").append(pair.getKey()).append('=').append(describe(pair.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    // The Dart side's end of one call: prints the answer when it comes.
    private static final class PrintedReply implements Reply {
        private final String call;

        PrintedReply(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            System.out.println("<- " + call + ": success " + describe(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            // Details are appended in brackets only when they are not null.
            System.out.println("<- " + call + ": error " + code + " " + message + (details != null ? " (" + details + ")" : ""));
        }

        @Override
        public void notImplemented() {
            System.out.println("<- " + call + ": not implemented");
        }
    }
}
