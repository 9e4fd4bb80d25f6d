/*
 * Fetches an update APK from a primary URL and an optional fallback, trying them in order and
 * stopping at the first that succeeds. Mode 0 checks the install permission, downloads, opens a
 * PackageInstaller session, and reports to a Reply by posting callbacks to UpdateDownloader's main
 * handler. Mode 1 works for UpdateService: it downloads into a part file named after the version,
 * renames it once large enough, and replaces the service's notification with an install prompt or
 * an error notice. Both modes build the same read-only source list, dropping the fallback when it
 * is blank or equal to the primary URL.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.allenia.vektorvpn.MainActivity;
import com.allenia.vektorvpn.UpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ListIterator;

// Режим 0 — скачивание и установка через PackageInstaller,
// режим 1 — фоновая загрузка из UpdateService.
public final class UpdateTask implements Runnable {
    /**
     * Set to 0 or 1 by the constructor; run treats any value other than 0 as the service mode.
     */
    public final int mode;
    public final Context context;
    // Reply в режиме 0, строка версии в режиме 1
    public final Object payload;
    public final String url;
    /**
     * May be null; run ignores it when it is blank or the same as url.
     */
    public final String fallbackUrl;

    public UpdateTask(Context context, Reply callback, String url, String fallbackUrl) {
        this.mode = 0;
        this.context = context;
        this.payload = callback;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * The context must be the UpdateService itself, because the service branch of run casts it
     * back.
     */
    public UpdateTask(UpdateService service, String url, String fallbackUrl, String version) {
        this.mode = 1;
        this.context = service;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.payload = version;
    }

    @Override
    public final void run() {
        // The outer catch rethrows every throwable unchanged through sneakyThrow, so checked
        // exceptions leave run without being wrapped.
        try {
            switch (mode) {
                case 0: {
                    Reply callback = (Reply) payload;
                    String fallbackUrl = this.fallbackUrl;
                    Handler handler = UpdateDownloader.mainHandler;
                    try {
                        // From API 26 installing needs the per-app unknown-sources grant. Without
                        // it, run opens that settings screen in a new task, since the context need
                        // not be an activity, and posts code 2 to the callback instead of
                        // downloading.
                        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
                            context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            handler.post(new CallbackRunnable(callback, 2));
                            return;
                        }

                        File updatesDir = new File(context.getCacheDir(), "updates");
                        updatesDir.mkdirs();
                        // A leftover APK from an earlier run is removed before any source is
                        // tried.
                        File apk = new File(updatesDir, "vektor-update.apk");
                        if (apk.exists()) {
                            apk.delete();
                        }

                        // Primary first, then fallback: url a with fallback a gives only [a],
                        // while fallback b gives [a, b].
                        GrowableList sources = new GrowableList(10);
                        sources.add(url);
                        if (fallbackUrl != null) {
                            if (TextChecks.isBlank(fallbackUrl) || fallbackUrl.equals(url)) {
                                fallbackUrl = null;
                            }
                            if (fallbackUrl != null) {
                                sources.add(fallbackUrl);
                            }
                        }

                        // The list is frozen before iteration, and the shared EMPTY list stands in
                        // when its length is 0.
                        sources.checkMutable();
                        sources.readOnly = true;
                        ListIterator iterator = (sources.length <= 0 ? GrowableList.EMPTY : sources).listIterator(0);

                        Throwable lastError = null;
                        // Each failing source is logged and kept as lastError, and the loop ends
                        // at the first success. If every source fails, the partial APK is deleted
                        // and the last error is thrown, or a new IOException when nothing was
                        // tried.
                        while (true) {
                            if (!iterator.hasNext()) {
                                apk.delete();
                                throw lastError == null ? new IOException("не удалось скачать обновление") : lastError;
                            }
                            String source = (String) iterator.next();
                            try {
                                UpdateDownloader.downloadFile(apk, source);
                            } catch (Throwable e) {
                                lastError = e;
                                Log.w("AppUpdate", "источник " + source + " не сработал: " + e.getMessage());
                                continue;
                            }
                            break;
                        }

                        // The callback gets the APK as soon as the session is committed; the
                        // install outcome arrives later as a separate broadcast.
                        installApk(context, apk);
                        handler.post(new CallbackFileRunnable(0, callback, apk));
                        return;
                    } catch (Throwable e) {
                        // Any failure in this mode, whether permission, download or install, is
                        // logged and posted to the callback with the error instead of leaving run.
                        Log.e("AppUpdate", "ошибка установки", e);
                        handler.post(new CallbackErrorRunnable(callback, e, 1));
                    }
                    return;
                }
                default: {
                    // Фоновая загрузка обновления: сначала основной адрес, при ошибке — запасной.
                    // По готовности уведомление переключается на призыв к установке; ошибка
                    // фиксируется в журнале и уведомлении, без падения сервиса.
                    UpdateService service = (UpdateService) context;
                    String source = this.url;
                    String fallbackUrl = this.fallbackUrl;
                    String version = (String) payload;
                    int state = UpdateService.DEFAULT_STATE;
                    File cacheDir = new File(service.getCacheDir(), "updates");
                    cacheDir.mkdirs();

                    // в имени файла оставляем только безопасные символы версии
                    StringBuilder safeVersion = new StringBuilder();
                    int length = version.length();
                    for (int i = 0; i < length; i++) {
                        char element = version.charAt(i);
                        // For version "1.2 beta/3" this keeps "1.2beta3"; a version made only of
                        // other symbols gives an empty string, which becomes unknown below.
                        if (Character.isLetterOrDigit(element) || ".-_".indexOf(element, 0) >= 0) {
                            safeVersion.append(element);
                        }
                    }

                    String versionPart = safeVersion.toString();
                    String suffix = versionPart.length() == 0 ? "unknown" : versionPart;
                    File partFile = new File(cacheDir, "vektor-update-" + suffix + ".apk.part");
                    File apk = new File(cacheDir, "vektor-update.apk");
                    // Deletes everything in the folder except this version's part file, including
                    // an older finished APK, so a part file for the same version survives between
                    // runs; if listFiles returns null, nothing is deleted.
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        for (File it : files) {
                            if (!StringChecks.sameText(it, partFile)) {
                                it.delete();
                            }
                        }
                    }

                    GrowableList sources = new GrowableList(10);
                    sources.add(source);
                    if (fallbackUrl != null) {
                        if (TextChecks.isBlank(fallbackUrl) || fallbackUrl.equals(source)) {
                            fallbackUrl = null;
                        }
                        if (fallbackUrl != null) {
                            sources.add(fallbackUrl);
                        }
                    }

                    sources.checkMutable();
                    sources.readOnly = true;
                    ListIterator iterator = (sources.length <= 0 ? GrowableList.EMPTY : sources).listIterator(0);

                    Throwable lastError = null;
                    while (iterator.hasNext()) {
                        String it = (String) iterator.next();
                        // The flag is checked before each source; once it is false the loop stops
                        // and the failure notice below is skipped.
                        if (!service.downloading) {
                            break;
                        }

                        try {
                            service.downloadFile(partFile, it);
                            // A part file of at most 1 MiB (1048576 bytes) does not count as
                            // success: the loop moves to the next source without recording an
                            // error, so lastError can stay null and the fixed fallback message is
                            // used.
                            if (partFile.length() <= 1048576L) {
                                continue;
                            }

                            // Only a file renamed to the final name is announced as ready; a
                            // failed rename is handled like a failed download.
                            if (!partFile.renameTo(apk)) {
                                throw new IOException("не удалось сохранить скачанный файл");
                            }

                            Log.i("AppUpdate", "фоновая загрузка завершена: " + apk.length() + " байт");
                            service.mainHandler.post(new ModeRunnable(1));
                            Intent openApp = (new Intent(service, MainActivity.class)).setAction("com.allenia.vektorvpn.INSTALL_READY").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The same number, 22096, is this PendingIntent's request code and the
                            // id passed to notify here and on the failure path, so a later notice
                            // replaces an earlier one.
                            PendingIntent activity = PendingIntent.getActivity(service, 22096, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            NotificationManager manager = service.getSystemService(NotificationManager.class);
                            Notification notification = service.buildNotification("Обновление скачано · нажмите, чтобы установить", null, activity);
                            // From API 24 the foreground notification is detached rather than
                            // removed, so the notice posted next stays visible after the service
                            // stops.
                            if (Build.VERSION.SDK_INT >= 24) {
                                service.stopForeground(Service.STOP_FOREGROUND_DETACH);
                            }
                            manager.notify(22096, notification);
                            service.stopSelf();
                            return;
                        } catch (Throwable e) {
                            lastError = e;
                            Log.w("AppUpdate", "источник " + it + " не сработал: " + e.getMessage());
                        }
                    }

                    // Failure is reported only while downloading is still true; a cancelled
                    // download just stops the service. When there is no error, or it has no
                    // message, a fixed text is used instead.
                    if (service.downloading) {
                        String message;
                        if (lastError == null || (message = lastError.getMessage()) == null) {
                            message = "сеть недоступна";
                        }

                        service.mainHandler.post(new MessageRunnable(4, message));
                        Notification notification = service.buildNotification("Не удалось скачать обновление: ".concat(message), null, null);
                        NotificationManager manager = service.getSystemService(NotificationManager.class);
                        if (Build.VERSION.SDK_INT >= 24) {
                            service.stopForeground(Service.STOP_FOREGROUND_DETACH);
                        }
                        manager.notify(22096, notification);
                    }

                    service.stopSelf();
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Ставит скачанный APK через сессию PackageInstaller; итог приходит в InstallResultReceiver.
    public static void installApk(Context context, File apk) throws IOException {
        // Files under 1 MiB are rejected before any session is created; the same size is given as
        // the length of the session write.
        long size = apk.length();
        if (size < 1048576L) {
            throw new IOException("файл обновления слишком мал: " + size + " байт");
        }
        // The MD5 is only written to the log and is not checked against anything.
        Log.i("AppUpdate", "скачано " + size + " байт, md5=" + UpdateDownloader.computeMd5(apk));
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A full-install session tied to this app's own package name.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int sessionId = installer.createSession(params);

        // Try-with-resources closes the input, the output and the session even if copying fails;
        // fsync forces the written bytes to storage before commit.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (OutputStream output = session.openWrite("vektor.apk", 0L, size)) {
                try (FileInputStream input = new FileInputStream(apk)) {
                    StreamUtils.copy(input, output);
                }
                session.fsync(output);
            }
            // The result broadcast is limited to this package. The session id doubles as the
            // request code, so each session gets its own PendingIntent, and FLAG_MUTABLE lets the
            // installer add status extras.
            Intent intent = (new Intent("com.allenia.vektorvpn.INSTALL_RESULT")).setPackage(context.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        }
        Log.i("AppUpdate", "сессия установки создана, sessionId=" + sessionId);
    }

    // пробрасывает проверяемое исключение без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable leaves unchanged; the RuntimeException
        // return type is never produced and only lets callers write throw.
        throw (T) thrown;
    }
}
