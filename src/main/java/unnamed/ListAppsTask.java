/*
 * Runnable with three modes, chosen by kind: 0 collects installed apps for the MainActivity
 * payload, 1 reports the payload Exception as an error, and any other value replies with the
 * payload ArrayList. The two-argument constructor builds mode 0. If payload's type does not match
 * kind, run throws ClassCastException.
 */
package unnamed;

import com.allenia.vektorvpn.MainActivity;

import java.util.ArrayList;

public final class ListAppsTask implements Runnable {
    public final int kind;
    public final Reply reply;
    public final Object payload;

    public ListAppsTask(MainActivity activity, Reply reply) {
        this(0, reply, activity);
    }

    public ListAppsTask(int kind, Reply reply, Object payload) {
        this.kind = kind;
        this.reply = reply;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.collectInstalledApps((MainActivity) payload, reply);
                return;
            case 1:
                MainActivity.reportAppListError(reply, (Exception) payload);
                return;
            default:
                MainActivity.replyAppList(reply, (ArrayList) payload);
        }
    }
}
