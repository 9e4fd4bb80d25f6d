/*
 * Always throws UnsupportedOperationException with a fixed message.
 */
package unnamed;

public final class ErrorHelper {
    public static void fail() {
        throw new UnsupportedOperationException("уведомление этого вида не поддерживается");
    }
}
