package unnamed;

import android.database.Cursor;

public class CursorHolder {
    // data valid
    public boolean a;
    // requery on change
    public boolean b;
    public Cursor c;
}
