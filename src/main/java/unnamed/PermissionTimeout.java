/*
 * When run, calls one of two MainActivity handlers with the stored activity: kind 0 calls
 * onWgPermissionTimeout, and any other value calls onVpnPermissionTimeout.
 */
package unnamed;

import com.allenia.vektorvpn.MainActivity;

public final class PermissionTimeout implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public PermissionTimeout(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onWgPermissionTimeout(activity);
                return;
            default:
                MainActivity.onVpnPermissionTimeout(activity);
        }
    }
}
