/*
 * A ContentObserver whose behaviour is fixed by the constructor used. Kind 0 wraps a CursorHolder
 * and requeries its cursor on change, while kind 1 wraps a Bindable and forwards the change to it.
 * onChange casts target according to kind, so kind and target type must always match.
 */
package unnamed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public final class DelegatingObserver extends ContentObserver {
    public final int kind;
    public final Object target;

    public DelegatingObserver(Bindable bindable, Handler handler) {
        super(handler);
        this.kind = 1;
        this.target = bindable;
    }

    /**
     * The Handler is created on the constructing thread, so change callbacks run on that thread's
     * Looper, and that thread must have one.
     */
    public DelegatingObserver(CursorHolder cursorHolder) {
        super(new Handler());
        this.kind = 0;
        this.target = cursorHolder;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        // Both kinds return true, so changes this observer triggers itself are still delivered to
        // onChange.
        switch (this.kind) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    @Override
    public final void onChange(boolean selfChange) {
        Cursor cursor;
        switch (kind) {
            case 0:
                CursorHolder cursorSource = (CursorHolder) target;
                if (cursorSource.autoRequery && (cursor = cursorSource.cursor) != null && !cursor.isClosed()) {
                    // The requery() result becomes dataValid, so a failed requery marks the
                    // holder's data as invalid.
                    cursorSource.dataValid = cursorSource.cursor.requery();
                }
                return;
            default:
                super.onChange(selfChange);
                Bindable bindable = (Bindable) target;
                if (bindable.callback != null) {
                    bindable.notifyContentChanged();
                    return;
                }
                return;
        }
    }
}
