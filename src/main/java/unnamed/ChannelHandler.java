/*
 * Routes each method call to one of three MainActivity handlers, chosen by kind: 0 goes to
 * handleUpdateCall, 1 to handleVpnCall, and any other value to handleAppsCall. The activity, call
 * and pending reply are passed through unchanged.
 */
package unnamed;

import com.allenia.vektorvpn.MainActivity;

public final class ChannelHandler implements CallHandler {
    public final MainActivity activity;
    public final int kind;

    public ChannelHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(CallData call, PendingReply reply) {
        switch (kind) {
            case 0:
                MainActivity.handleUpdateCall(activity, call, reply);
                return;
            case 1:
                MainActivity.handleVpnCall(activity, call, reply);
                return;
            default:
                MainActivity.handleAppsCall(activity, call, reply);
        }
    }
}
