/*
 * Runs a foreground service that downloads an update file over HTTP on a background thread,
 * resuming partial files and retrying, while showing a progress notification and posting progress
 * maps to the main thread. onStartCommand creates the notification channel, enters the foreground
 * and starts an UpdateTask thread with the URL, fallback URL and version. The volatile downloading
 * flag is shared by the start logic, onDestroy and the read loop in downloadFile; clearing it
 * through the cancel action or destruction ends the loop. buildNotification produces both the
 * ongoing progress notification and the finished one, and the progress updates in downloadFile
 * post under id 22096.
 */
package com.allenia.vektorvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.BuilderApi29;
import unnamed.BuilderApi36;
import unnamed.CloseUtils;
import unnamed.CompactSet;
import unnamed.DispatchRunnable;
import unnamed.ErrorHelper;
import unnamed.ForegroundCompat;
import unnamed.KeyValue;
import unnamed.MapSizing;
import unnamed.NotificationApi26;
import unnamed.NotificationHelper;
import unnamed.TextChecks;
import unnamed.UpdateTask;

public final class UpdateService extends Service {
    public static final int DEFAULT_STATE = 0;
    /**
     * Main-thread handler through which publishProgress delivers progress from the download
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread by onStartCommand, onDestroy and the cancel action, and read by
     * the download loop, so it is volatile. While true it also keeps onStartCommand from starting
     * a second download thread.
     */
    public volatile boolean downloading;

    /**
     * Builds the update notification. A non-null progress gives an ongoing, low-priority progress
     * bar with no tap action. A null progress gives the finished, auto-cancelling notification
     * whose tap runs openIntent.
     */
    public final Notification buildNotification(String text, Integer progress, PendingIntent openIntent) {
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList people = new ArrayList<>();
        CharSequence text2;
        // Content text is cut to its first 5120 characters, so a 6000-character message keeps
        // 5120.
        if (text.length() > 5120) {
            text2 = text.subSequence(0, 5120);
        } else {
            text2 = text;
        }
        notification.icon = android.R.drawable.stat_sys_download;
        if (progress != null) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        boolean indeterminate;
        int max;
        int value;
        PendingIntent contentIntent;
        // Progress is clamped into 0..100 for the bar, and a negative value also makes the bar
        // indeterminate. For example, -5 gives value 0 and indeterminate, while 150 gives value
        // 100 and determinate.
        if (progress != null) {
            value = progress;
            if (value < 0) {
                value = 0;
            } else if (value > 100) {
                value = 100;
            }
            indeterminate = progress.intValue() < 0;
            max = 100;
            contentIntent = null;
        } else {
            // Finished: no longer ongoing, dismissed on tap
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.icon = android.R.drawable.stat_sys_download_done;
            contentIntent = openIntent;
            // With max 0 and a determinate bar, the finished notification shows no progress bar.
            value = 0;
            max = 0;
            indeterminate = false;
        }
        Bundle extras = new Bundle();
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdk >= 26) {
            builder = NotificationApi26.newBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle("VEKTOR VPN").setContentText(text2).setContentInfo(null).setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0).setProgress(max, value, indeterminate);
        builder.setLargeIcon((Icon) null);
        // Low priority keeps updates quiet on versions without channels, and the
        // FLAG_ONLY_ALERT_ONCE bit passed to setOnlyAlertOnce stops each percentage update from
        // alerting again.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            ErrorHelper.fail();
            return null;
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        // Private visibility hides the content on a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (sdk < 28) {
            ArrayList personNames = new ArrayList<>(persons.size());
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                ErrorHelper.fail();
                return null;
            }
            CompactSet merged = new CompactSet(personNames.size() + people.size());
            merged.addAll(personNames);
            merged.addAll(people);
            people = new ArrayList<>(merged);
        }
        if (!people.isEmpty()) {
            int size = people.size();
            for (int i = 0; i < size; i++) {
                builder.addPerson((String) people.get(i));
            }
        }
        Bundle builderExtras;
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                ErrorHelper.fail();
                return null;
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        if (sdk >= 26) {
            NotificationApi26.applyBadgeIconType(builder);
            NotificationApi26.applySettingsText(builder);
            NotificationApi26.applyShortcutId(builder);
            NotificationApi26.applyTimeout(builder);
            NotificationApi26.applyGroupAlertBehavior(builder);
            // The channel id literal is never empty, so on API 26 and above sound, defaults,
            // lights and vibration are always cleared.
            if (!TextUtils.isEmpty("vektor_update")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdk >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                ErrorHelper.fail();
                return null;
            }
        }
        if (sdk >= 29) {
            BuilderApi29.applyContextualActions(builder, true);
            BuilderApi29.applyBubbleMetadata(builder);
        }
        if (sdk >= 36) {
            BuilderApi36.apply(builder);
        }
        return builder.build();
    }

    /**
     * Downloads directUrl into file and returns only once the file length reaches a positive total
     * size. It makes at most six attempts, each resuming from the bytes already on disk, and
     * leaves the loop early when downloading turns false; in that case the final IOException
     * reports an incomplete file.
     */
    public final void downloadFile(File file, String directUrl) throws IOException {
        long total = -1L;
        int attempt = 0;
        while (attempt < 6 && this.downloading) {
            attempt++;
            long done;
            if (file.exists()) {
                done = file.length();
            } else {
                done = 0L;
            }
            // total carries over from an earlier attempt, so a file already completed on a
            // previous pass returns without another request. On the first attempt total is -1 and
            // this check never fires.
            if (total > 0L && done >= total) {
                return;
            }
            Throwable cause;
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(directUrl).openConnection();
                http.setConnectTimeout(20000);
                http.setReadTimeout(30000);
                http.setInstanceFollowRedirects(true);
                http.setRequestProperty("User-Agent", "VEKTOR/1.0 Android");
                // Resume from the bytes already on disk
                if (done > 0L) {
                    // For example, 1048576 bytes on disk sends Range: bytes=1048576-.
                    http.setRequestProperty("Range", "bytes=" + done + "-");
                }
                boolean complete;
                try {
                    int code = http.getResponseCode();
                    // Any non-2xx response is thrown and counts as a failed attempt.
                    if (200 > code || code >= 300) {
                        throw new IOException("сервер вернул " + code);
                    }
                    // Only 206 Partial Content means the Range was honoured, so the content length
                    // is the remainder and total = remainder + done: 3,000,000 left with 1,000,000
                    // on disk gives 4,000,000. Any other 2xx response is the whole file, and its
                    // length becomes total, which is -1 when unknown.
                    boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
                    long byteCount = http.getContentLengthLong();
                    if (resumed) {
                        if (byteCount > 0L) {
                            total = byteCount + done;
                        }
                    } else {
                        total = byteCount;
                    }
                    // A full response while bytes are on disk means the server ignored the Range,
                    // so the old file is deleted and written from zero. The output stream appends
                    // only when resumed.
                    if (!resumed && done > 0L) {
                        file.delete();
                    }
                    InputStream input = http.getInputStream();
                    try {
                        FileOutputStream out = new FileOutputStream(file, resumed);
                        try {
                            byte[] buf = new byte[65536];
                            if (!resumed) {
                                done = 0L;
                            }
                            int lastPct = -1;
                            // Reads until end of stream, a read error or cancellation. A read
                            // error only ends this attempt's loop, so the partial file stays on
                            // disk for the next attempt to resume.
                            while (this.downloading) {
                                int read;
                                try {
                                    read = input.read(buf);
                                } catch (IOException readError) {
                                    Log.w("VektorUpdate", "обрыв на " + file.length() + ": " + readError.getMessage());
                                    break;
                                }
                                if (read <= 0) {
                                    break;
                                }
                                out.write(buf, 0, read);
                                done += read;
                                // Without a known positive total, no progress is reported.
                                if (total <= 0L) {
                                    continue;
                                }
                                // The notification and progress map are refreshed only when the
                                // whole percentage changes. For example, 2,000,000 of 4,000,000
                                // bytes gives 50, and later reads stay silent until the value
                                // reaches 51.
                                int pct = (int) (100L * done / total);
                                if (pct == lastPct) {
                                    continue;
                                }
                                // Sizes are shown in mebibytes to one decimal, so 2,097,152 of
                                // 4,194,304 bytes reads 2.0 / 4.0.
                                String mb = String.format("%.1f / %.1f МБ", done / 1048576.0, total / 1048576.0);
                                getSystemService(NotificationManager.class)
                                        .notify(22096, buildNotification(mb, Integer.valueOf(pct), null));
                                publishProgress(done, total);
                                lastPct = pct;
                            }
                            out.flush();
                        } catch (Throwable th) {
                            CloseUtils.closeFinally(out, th);
                            throw th;
                        }
                        out.close();
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(input, th);
                        throw th;
                    }
                    input.close();
                    // An attempt counts as complete only with a positive known total and a file at
                    // least that long.
                    complete = total > 0L && file.length() >= total;
                } catch (Throwable th) {
                    http.disconnect();
                    throw th;
                }
                http.disconnect();
                if (complete) {
                    return;
                }
                // An attempt that ended without an error but short of the total retries at once,
                // without the backoff sleep.
                continue;
            } catch (Throwable th) {
                cause = th;
            }
            // After the sixth failed attempt, the last cause is rethrown wrapped in an
            // IOException.
            if (attempt >= 6) {
                throw new IOException(cause.getMessage(), cause);
            }
            try {
                // The backoff is linear: 1 s after the first failure, 2 s after the second, up to
                // 5 s. An interrupt during the wait is reported as a cancellation.
                Thread.sleep(attempt * 1000L);
            } catch (InterruptedException interruptedException) {
                throw new IOException("отменено", cause);
            }
        }
        // Reached when the sixth attempt ended short of the total without throwing, or when
        // downloading was cleared.
        throw new IOException("файл скачан не полностью");
    }

    /**
     * Packs received, total and a fraction into an insertion-ordered map and posts it to the main
     * thread in a DispatchRunnable built with 5. The fraction is 0.0 when total is not positive;
     * 1,000,000 of 4,000,000 gives 0.25.
     */
    public final void publishProgress(long received, long total) {
        KeyValue[] pairs = new KeyValue[2];
        pairs[0] = new KeyValue("received", Long.valueOf(received));
        pairs[1] = new KeyValue("total", Long.valueOf(total));
        Map data = new LinkedHashMap<>(MapSizing.capacity(2));
        for (int i = 0; i < 2; i++) {
            KeyValue pair = pairs[i];
            data.put(pair.key, pair.value);
        }
        data.put("fraction", total > 0L ? (double) received / total : 0.0);
        this.mainHandler.post(new DispatchRunnable(5, data));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    @Override
    public final void onDestroy() {
        // Clearing the flag lets the download loop stop at its next check once the service is
        // destroyed.
        this.downloading = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        // Cancel stops the download loop through the flag and stops the service, and it needs no
        // URL.
        if (action != null && action.equals("com.allenia.vektorvpn.UPDATE_CANCEL")) {
            this.downloading = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        String url;
        if (intent != null) {
            url = intent.getStringExtra("url");
        } else {
            url = null;
        }
        String fallbackUrl = intent != null ? intent.getStringExtra("fallbackUrl") : null;
        // A missing version extra becomes "unknown", while the fallback URL may stay null.
        String version;
        if (intent == null || (version = intent.getStringExtra("version")) == null) {
            version = "unknown";
        }
        // A missing or blank URL stops the service without posting any notification.
        if (url != null && !TextChecks.isBlank(url)) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 26) {
                NotificationHelper.prepare();
                // The channel is created before the first notification is posted, with low
                // importance and no badge.
                NotificationChannel channel = new NotificationChannel("vektor_update", "Обновления", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            // The first notification has progress 0, so it is ongoing with an empty determinate
            // bar.
            Notification notification = buildNotification("Скачивание обновления…", 0, null);
            if (sdk >= 29) {
                ForegroundCompat.startForeground(this, notification);
            } else {
                // Below API 29 the foreground notification uses id 22096, the same id the download
                // loop notifies with, so progress updates replace it.
                startForeground(22096, notification);
            }
            // A repeated start while a download runs only refreshes the foreground notification
            // and starts no second thread.
            if (!this.downloading) {
                this.downloading = true;
                new Thread(new UpdateTask(this, url, fallbackUrl, version), "apk-background").start();
            }
            // START_NOT_STICKY means the service is not restarted automatically if its process is
            // killed.
            return START_NOT_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }
}
