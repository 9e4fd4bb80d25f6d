/*
 * Downloads a file over HTTP with resume, and computes an MD5 hex string of a file. downloadFile
 * makes up to six attempts. Each attempt reads the current file length, requests the remainder
 * with a Range header, and appends what arrives. Progress goes to the main thread as
 * ProgressUpdate posts through mainHandler. The static downloadedBytes counter is reset at the
 * start of each attempt and grows with every chunk written.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Скачиватель обновления. Умеет продолжать прерванную загрузку через
 * HTTP Range. Считает MD5 скачанного. Прогресс отдаёт на главный поток.
 */
public abstract class UpdateDownloader {

    /**
     * Bound to the main Looper, so progress posts run on the UI thread whatever thread is
     * downloading.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ChannelRegistrar updateChannel;

    /**
     * Bytes of the current file present so far, including bytes kept from earlier attempts.
     */
    public static long downloadedBytes;

    /**
     * Скачивает url в file, продолжая с уже скачанного. Блокирующий —
     * звать из фонового потока. Сам переподключается: до 6 попыток
     * с растущей паузой, каждый раз продолжая с того же байта. Кидает
     * IOException, только когда сдался совсем.
     */
    public static void downloadFile(File file, String url) {
        try {
            // Stays -1 until a response reveals the total size; only a positive value lets the
            // check below stop early.
            long expected = -1L;
            int attempt = 0;
            while (attempt < 6) {
                attempt++;
                long have = file.exists() ? file.length() : 0;
                // Can only fire from the second attempt on, once an earlier response has set
                // expected.
                if (expected > 0 && have >= expected) {
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "VEKTOR/1.0 Android");
                    if (have > 0) {
                        conn.setRequestProperty("Range", "bytes=" + have + "-");
                    }
                    try {
                        int code = conn.getResponseCode();
                        // A non-2xx response throws into the catch below, so it counts as a failed
                        // attempt and is followed by a back-off sleep.
                        if (code < 200 || code >= 300) {
                            throw new IOException("сервер вернул " + code);
                        }
                        boolean partial = code == HttpURLConnection.HTTP_PARTIAL;
                        long remaining = conn.getContentLengthLong();
                        // On 206 the Content-Length covers only the rest: with 1,000,000 bytes on
                        // disk and a Content-Length of 4,000,000, expected becomes 5,000,000. On
                        // 200 it is the whole body, or -1 when no length is sent.
                        expected = partial ? (remaining > 0 ? remaining + have : expected)
                                : remaining;
                        long written = partial ? have : 0;
                        // A 200 after a Range request means the server sent the whole file, so the
                        // partial file is dropped and writing restarts at 0; the stream below also
                        // opens in overwrite mode in that case.
                        if (!partial && have > 0) {
                            file.delete();
                        }
                        downloadedBytes = written;
                        mainHandler.post(new ProgressUpdate(written, expected));
                        long fullLength = expected;
                        try (InputStream stream = conn.getInputStream()) {
                            try (FileOutputStream output = new FileOutputStream(file, partial)) {
                                byte[] buffer = new byte[64 * 1024];
                                long lastReport = written;
                                while (true) {
                                    int read;
                                    try {
                                        read = stream.read(buffer);
                                    } catch (IOException breakage) {
                                        // обрыв: записанное остаётся в файле, следующая
                                        // попытка продолжит с него
                                        Log.w("VektorUpdate", "обрыв на "
                                                + file.length() + " байт: "
                                                + breakage.getMessage());
                                        break;
                                    }
                                    if (read <= 0) break;
                                    output.write(buffer, 0, read);
                                    written = downloadedBytes + read;
                                    downloadedBytes = written;
                                    // Progress is posted once at least 256 KiB (262,144 bytes)
                                    // more has been written since the last post, which keeps the
                                    // main queue small.
                                    if (written - lastReport >= 256 * 1024) {
                                        lastReport = written;
                                        mainHandler.post(new ProgressUpdate(written, fullLength));
                                    }
                                }
                                output.flush();
                            }
                        }
                        mainHandler.post(new ProgressUpdate(file.length(), fullLength));
                        // Completion is judged against a positive known length, using the size on
                        // disk rather than the bytes counted in this attempt.
                        boolean done = fullLength > 0 && file.length() >= fullLength;
                        if (done) {
                            return;
                        }
                        // A transfer that stopped short without throwing goes straight to the next
                        // attempt, without the sleep used after exceptions.
                        Log.w("VektorUpdate", "попытка " + attempt + ": "
                                + file.length() + " из " + fullLength + " байт");
                    } finally {
                        conn.disconnect();
                    }
                } catch (Throwable flaw) {
                    Log.w("VektorUpdate", "попытка " + attempt
                            + " не удалась: " + flaw.getMessage());
                    // The sixth failure ends the loop with an IOException that keeps the original
                    // throwable as its cause.
                    if (attempt >= 6) {
                        String message = flaw.getMessage();
                        if (message == null) {
                            message = "сеть недоступна";
                        }
                        throw new IOException("не удалось скачать обновление после 6 попыток: "
                                + message, flaw);
                    }
                    try {
                        // Linear back-off: 1 s after the first failure, rising to 5 s after the
                        // fifth.
                        Thread.sleep(1000L * attempt);
                    } catch (InterruptedException stop) {
                        throw new IOException("скачивание прервано", flaw);
                    }
                }
            }
            // Reached when all six attempts ended without an exception but also without reaching a
            // known full size.
            throw new IOException("не удалось скачать обновление после 6 попыток: файл скачан не полностью");
        } catch (Throwable thrown) {
            // Every throwable from the body, including the IOExceptions built above, leaves here
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * MD5 файла. Можно звать на любом потоке. Если прочитать не вышло,
     * возвращает "?".
     */
    public static String computeMd5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (FileInputStream stream = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    int read = stream.read(buffer);
                    if (read <= 0) break;
                    digest.update(buffer, 0, read);
                }
            }
            // The digest bytes are joined with an empty separator, and each byte is rendered by
            // DigestByteFormatter.
            return ByteArrayJoiner.joinToString(digest.digest(), "", new DigestByteFormatter(), 30);
        } catch (Throwable flaw) {
            return "?";
        }
    }

    // Пробрасывает проверяемое исключение без объявления throws.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged while
        // callers see only RuntimeException and need no throws clause.
        throw (T) thrown;
    }
}
