/*
 * When run, passes its Reply to MainActivity.reportVpnStatus so that method answers it.
 */
package unnamed;

import com.allenia.vektorvpn.MainActivity;

public final class DelayedReply implements Runnable {
    public final Reply reply;
    public final int kind;

    public DelayedReply(Reply reply, int kind) {
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity.reportVpnStatus(reply);
    }
}
