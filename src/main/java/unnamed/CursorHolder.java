/*
 * Plain mutable holder for a Cursor and two flags, with no behaviour of its own.
 */
package unnamed;

import android.database.Cursor;

public class CursorHolder {
    public boolean dataValid;
    public boolean autoRequery;
    public Cursor cursor;
}
