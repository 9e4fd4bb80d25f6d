/*
 * Tests the update channel's download, background download, cancel and install calls, plus
 * install-result handling, against an HttpServer on a free port of 127.0.0.1. respond records each
 * request's path and Range header and serves the bytes in served. It honours a Range start unless
 * rangesHonoured is false, and midway can hold or break a download after 64 KiB. Tests seed or
 * inspect the updates folder in the cache directory and toggle the install permission on the
 * package manager. They read results from the Answer, the messages sent to Dart, started
 * activities, broadcasts and notifications.
 */
package com.allenia.vektorvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import unnamed.CallData;

/** The update channel against an HTTP server on 127.0.0.1 that serves /vektor.apk only, and the install result. */
public class UpdateChannelTest extends AppTest {
    /**
     * 1,572,864 bytes, filled from a Random seeded with 7, so every run serves the same content.
     */
    static final byte[] APK = new byte[1_572_864];
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Replaced in some tests, e.g. by a 4096-byte prefix; volatile since the server thread reads
     * it.
     */
    volatile byte[] served = APK;
    /**
     * When false, any Range is ignored and the whole file is sent with status 200.
     */
    volatile boolean rangesHonoured = true;
    /** Runs after the first 64 KiB of the answer to a request without Range. */
    volatile Runnable midway;
    HttpServer server;
    String apkUrl;

    static {
        new Random(7).nextBytes(APK);
    }

    @Before
    public void serve() throws IOException {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Port 0 lets the system choose a free port, which is read back into apkUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context catches every path; respond answers 404 to anything but /vektor.apk.
        server.createContext("/", this::respond);
        server.start();
        apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/vektor.apk";
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    void respond(HttpExchange exchange) throws IOException {
        // null when the header is absent, recorded as "null" in requests.
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestURI().getPath() + " " + range);
        if (!exchange.getRequestURI().getPath().equals("/vektor.apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Strips every non-digit from the header, e.g. "bytes=65536-" gives 65536.
        int from = range != null && rangesHonoured ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        // 206 with the remaining length for a resume; 200 with the full length otherwise.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, served.length - from);
        try (OutputStream body = exchange.getResponseBody()) {
            // Applies only to requests without Range, so a resumed request is served straight
            // through. If midway throws, try-with-resources closes the body after 64 KiB of the
            // declared length.
            if (range == null && midway != null) {
                body.write(served, 0, 65536);
                body.flush();
                midway.run();
                // Continues after the part already written, so when midway returns normally the
                // whole file still arrives.
                from = 65536;
            }
            body.write(served, from, served.length - from);
        }
    }

    File downloaded() {
        // Where the app keeps a finished download; tests seed and read this file directly.
        return new File(app.getCacheDir(), "updates/vektor-update.apk");
    }

    void saveDownloaded() throws IOException {
        // The updates folder may not exist yet, so it is created first.
        downloaded().getParentFile().mkdirs();
        Files.write(downloaded().toPath(), APK);
    }

    void allowInstalls() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** A committed PackageInstaller session sends its result to the app. */
    boolean installCommitted() {
        // Matches any broadcast with the install-result action, including the ones deliver sends.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "com.allenia.vektorvpn.INSTALL_RESULT".equals(intent.getAction()));
    }

    void runBackgroundDownload(String version) throws Exception {
        // The call answers true at once. The download runs in the service started next, and
        // awaitThreads waits until its apk-background thread has ended.
        assertEquals(Boolean.TRUE, call(UPDATE, "startBackgroundDownload", Map.of("url", apkUrl, "version", version)).value);
        runStartedServices();
        awaitThreads("apk-background");
    }

    /** The update notification left when the service that stopped itself is destroyed. */
    Notification leftAfterServiceStops() {
        // Destroying the stopped service shows which notification stays posted afterwards.
        services.remove(UpdateService.class.getName()).destroy();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(22096);
    }

    String lastToDart() {
        return toDart.get(toDart.size() - 1).method;
    }

    void assertInstallSettingsOpened() {
        // Consumes the next started activity and checks it is the unknown-sources settings screen
        // for this app's package.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.allenia.vektorvpn", settings.getDataString());
    }

    @Test
    public void downloadAndInstallHandsTheApkToThePackageInstaller() throws Exception {
        allowInstalls();
        // reply waits because the answer comes from a worker thread; the value is the saved file's
        // path.
        assertEquals(downloaded().getAbsolutePath(), reply(UPDATE, "downloadAndInstall", Map.of("url", apkUrl)).value);
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
        assertTrue(installCommitted());
        assertEquals("com.allenia.vektorvpn", app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        // The last message to Dart is the final progress event, with received and total as longs
        // and fraction 1.0.
        CallData progress = toDart.get(toDart.size() - 1);
        assertEquals("progress", progress.method);
        assertEquals(Map.of("received", (long) APK.length, "total", (long) APK.length, "fraction", 1.0), progress.arguments);
    }

    @Test
    public void startBackgroundDownloadSavesTheApkAndOffersToInstallIt() throws Exception {
        runBackgroundDownload("2.1");
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
        assertEquals("downloadComplete", lastToDart());
        Notification done = leftAfterServiceStops();
        assertEquals(MainActivity.ACTION_INSTALL_READY, shadowOf(done.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void cancelDownloadStopsTheBackgroundDownload() throws Exception {
        CompletableFuture<Void> cancelled = new CompletableFuture<>();
        // Holds the server thread after the first 64 KiB until the test completes the future, for
        // 10 seconds at most, so the cancel arrives mid-download.
        midway = () -> cancelled.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
        call(UPDATE, "startBackgroundDownload", Map.of("url", apkUrl));
        runStartedServices();
        // A first message to Dart shows that the download is under way.
        until(() -> !toDart.isEmpty());
        assertEquals(Boolean.TRUE, call(UPDATE, "cancelDownload", null).value);
        runStartedServices();
        // Releases the server thread so the download can end after the cancel.
        cancelled.complete(null);
        awaitThreads("apk-background");
        assertFalse(downloaded().exists());
        // Exactly one request was made, with no resume after the cancel.
        assertEquals(List.of("/vektor.apk null"), requests);
        // A cancelled download sends neither downloadComplete nor downloadFailed after its
        // progress.
        assertEquals("progress", lastToDart());
    }

    @Test
    public void installDownloadedInstallsTheSavedApk() throws Exception {
        saveDownloaded();
        allowInstalls();
        assertEquals(downloaded().getAbsolutePath(), reply(UPDATE, "installDownloaded", null).value);
        assertTrue(installCommitted());
    }

    @Test
    public void isDownloadedLooksForTheSavedApk() throws Exception {
        assertEquals(Boolean.FALSE, call(UPDATE, "isDownloaded", null).value);
        saveDownloaded();
        assertEquals(Boolean.TRUE, call(UPDATE, "isDownloaded", null).value);
    }

    @Test
    public void clearDownloadedEmptiesTheUpdatesFolder() throws Exception {
        assertEquals(Boolean.TRUE, call(UPDATE, "clearDownloaded", null).value);
        saveDownloaded();
        Files.write(new File(downloaded().getParent(), "vektor-update-2.1.apk.part").toPath(), APK);
        assertEquals(Boolean.TRUE, call(UPDATE, "clearDownloaded", null).value);
        // Both the finished file and the leftover .part file are removed.
        assertEquals(0, downloaded().getParentFile().list().length);
    }

    @Test
    public void canInstallAsksThePackageManager() {
        assertEquals(Boolean.FALSE, call(UPDATE, "canInstall", null).value);
        allowInstalls();
        assertEquals(Boolean.TRUE, call(UPDATE, "canInstall", null).value);
    }

    @Test
    public void openInstallSettingsShowsThisAppsInstallPermission() {
        assertEquals(Boolean.TRUE, call(UPDATE, "openInstallSettings", null).value);
        assertInstallSettingsOpened();
    }

    @Test
    public void installReadyIntentInstallsTheDownloadedApk() throws Exception {
        saveDownloaded();
        // Reaches the running activity as onNewIntent; until waits for the commit made on a worker
        // thread.
        controller.newIntent(new Intent(MainActivity.ACTION_INSTALL_READY));
        until(this::installCommitted);
        assertEquals(MainActivity.ACTION_INSTALL_READY, activity.getIntent().getAction());
    }

    @Test
    public void installsNeedAFileAndThePermission() throws Exception {
        // First checked with no saved file, then with the file but without install permission.
        assertEquals("no_file", call(UPDATE, "installDownloaded", null).code);
        saveDownloaded();
        assertEquals("permission_required", call(UPDATE, "installDownloaded", null).code);
        assertInstallSettingsOpened();
        // A plain URL string as arguments instead of a map; the empty request list below shows the
        // server was never contacted.
        assertEquals("permission_required", reply(UPDATE, "downloadAndInstall", apkUrl).code);
        assertInstallSettingsOpened();
        assertTrue(requests.isEmpty());
        assertFalse(installCommitted());
    }

    @Test
    public void downloadResumesWithRangeAfterTheConnectionBreaks() throws Exception {
        midway = () -> {
            throw new IllegalStateException("connection lost");
        };
        allowInstalls();
        assertEquals(downloaded().getAbsolutePath(), reply(UPDATE, "downloadAndInstall", apkUrl).value);
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
        // The first request breaks after 65536 bytes, so the retry asks from byte 65536 onward.
        assertEquals(List.of("/vektor.apk null", "/vektor.apk bytes=65536-"), requests);
    }

    @Test
    public void backgroundDownloadResumesItsPartOrStartsOverWhenRangeIsIgnored() throws Exception {
        // The partial file that a background download for version 2.1 resumes from.
        File part = new File(app.getCacheDir(), "updates/vektor-update-2.1.apk.part");
        part.getParentFile().mkdirs();
        for (boolean honoured : new boolean[] {true, false}) {
            rangesHonoured = honoured;
            // With ranges honoured the part holds the real first 500,000 bytes; with them ignored
            // it holds zeros, so only a full restart gives the right file.
            Files.write(part.toPath(), honoured ? Arrays.copyOf(APK, 500_000) : new byte[500_000]);
            runBackgroundDownload("2.1");
            assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
        }
        // Both rounds ask from byte 500000; only the server's answer differs.
        assertEquals(Collections.nCopies(2, "/vektor.apk bytes=500000-"), requests);
    }

    @Test
    public void failingFirstUrlFallsBackToTheSecond() {
        allowInstalls();
        // Replacing "vektor" points the first URL at /gone.apk, which gets 404.
        Answer answer = reply(UPDATE, "downloadAndInstall", Map.of("url", apkUrl.replace("vektor", "gone"), "fallbackUrl", apkUrl));
        assertEquals(downloaded().getAbsolutePath(), answer.value);
        // Six attempts at the failing URL come before one request to the fallback.
        List<String> expected = new ArrayList<>(Collections.nCopies(6, "/gone.apk null"));
        expected.add("/vektor.apk null");
        assertEquals(expected, requests);
    }

    @Test
    public void tooSmallFileIsRefused() throws Exception {
        // Only the first 4096 bytes are served; the refusal message must name that size.
        served = Arrays.copyOf(APK, 4096);
        allowInstalls();
        Answer answer = reply(UPDATE, "downloadAndInstall", apkUrl);
        assertEquals("update_failed", answer.code);
        assertTrue(answer.message.contains("4096"));
        assertFalse(installCommitted());
        runBackgroundDownload("2.2");
        assertEquals("downloadFailed", lastToDart());
        // The text the notification shows once the background download has failed.
        assertEquals("Не удалось скачать обновление: сеть недоступна", leftAfterServiceStops().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(downloaded().exists());
    }

    @Test
    public void downloadCutShortOnEveryAttemptFails() throws Exception {
        // More specific than "/", so HttpServer hands /cut.apk here: each attempt declares the
        // full length but stops after 1,100,000 bytes.
        server.createContext("/cut.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK, 0, 1_100_000);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        apkUrl = apkUrl.replace("vektor", "cut");
        allowInstalls();
        assertEquals("update_failed", reply(UPDATE, "downloadAndInstall", apkUrl).code);
        assertFalse(installCommitted() || downloaded().exists());
        runBackgroundDownload("2.1");
        assertEquals("downloadFailed", lastToDart());
        assertFalse(downloaded().exists());
    }

    /** The installer's result, broadcast to InstallResultReceiver as the committed session asked. */
    void deliver(int status, Intent confirm) {
        // Shaped like the installer session's result, with a fixed status message; elapse(0) runs
        // the receiver on the main looper.
        app.sendBroadcast(new Intent("com.allenia.vektorvpn.INSTALL_RESULT").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ")
                .putExtra(Intent.EXTRA_INTENT, confirm));
        elapse(0);
    }

    @Test
    public void installResultPendingUserActionStartsTheConfirmScreenOfAnotherApp() {
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("android.content.pm.action.CONFIRM_INSTALL").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        // The started intent carries FLAG_ACTIVITY_NEW_TASK alone; the read-grant flag it came
        // with is not kept.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.getFlags());
        // An intent aimed at this app's own activity is not started.
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(app, MainActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installResultSuccessAndFailureAreLogged() {
        deliver(PackageInstaller.STATUS_SUCCESS, null);
        deliver(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        List<String> logged = ShadowLog.getLogsForTag("VektorUpdate").stream()
                .filter(log -> !log.msg.startsWith("результат")).map(log -> log.type + " " + log.msg).collect(Collectors.toList());
        assertEquals(List.of(Log.INFO + " APK успешно установлен", Log.ERROR + " установка не удалась: signatures differ"), logged);
    }
}
