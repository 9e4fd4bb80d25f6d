package unnamed;

import android.database.Cursor;

public class CursorHolder {
    // data valid
    public boolean dataValid;
    // requery on change
    public boolean autoRequery;
    public Cursor cursor;
}
