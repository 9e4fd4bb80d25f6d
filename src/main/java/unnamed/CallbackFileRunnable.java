package unnamed;

import java.io.File;

// answers with the path of the APK handed to the installer
public final class CallbackFileRunnable implements Runnable {
    public final int kind;
    public final Reply reply;
    public final File apk;

    public CallbackFileRunnable(int kind, Reply reply, File apk) {
        this.kind = kind;
        this.reply = reply;
        this.apk = apk;
    }

    @Override
    public final void run() {
        reply.success(apk.getAbsolutePath());
    }
}
