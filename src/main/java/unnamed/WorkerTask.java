/*
 * Background Runnable whose payload and callback are read according to mode. In mode 0, payload is
 * the APK File and callback a Reply; the outcome is posted to UpdateDownloader.mainHandler so the
 * Reply is answered on that handler's thread. Any other mode takes a config String and a
 * Function2, which is invoked directly on the worker thread.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;

import kotlin.jvm.functions.Function2;

// Mode 0 installs an already downloaded APK, mode 1 brings the WireGuard tunnel up.
public final class WorkerTask implements Runnable {
    public final Object payload;
    public final Context context;
    public final Object callback;
    public final int mode;

    public WorkerTask(Object payload, Context context, Object callback, int mode) {
        this.payload = payload;
        this.context = context;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Reply reply = (Reply) callback;
                File apk = (File) payload;
                try {
                    UpdateTask.installApk(context, apk);
                    UpdateDownloader.mainHandler.post(new CallbackFileRunnable(0, reply, apk));
                } catch (Throwable e) {
                    Log.e("AppUpdate", "ошибка установки", e);
                    UpdateDownloader.mainHandler.post(new CallbackErrorRunnable(reply, e, 1));
                }
                return;
            }
            default: {
                Function2 onResult = (Function2) callback;
                try {
                    WireGuardEngine.up((String) payload);
                    // active is set only after up returns; if up throws, active keeps its value
                    // and the message goes to fallbackError and the callback instead.
                    WgState.active = true;
                    onResult.invoke(Boolean.TRUE, null);
                } catch (Throwable e) {
                    WgState.fallbackError = e.getMessage();
                    onResult.invoke(Boolean.FALSE, e.getMessage());
                }
            }
        }
    }
}
