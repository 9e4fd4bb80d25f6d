package unnamed;

import android.content.Context;

import java.io.File;

public final class StringChecks {
    public static boolean sameText(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // the APK that UpdateTask saves, if a download has finished
    public static File findDownloadedFile(Context context) {
        File apk = new File(new File(context.getCacheDir(), "updates"), "vektor-update.apk");
        return apk.exists() ? apk : null;
    }
}
