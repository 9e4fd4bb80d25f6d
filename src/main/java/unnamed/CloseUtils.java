package unnamed;

import java.io.Closeable;

public final class CloseUtils {
    // closes after a failure; a failure while closing is kept with the first one
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
