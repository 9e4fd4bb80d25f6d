/*
 * isBlank is true when every character is whitespace, including for empty text; null text throws.
 */
package unnamed;

public final class TextChecks {
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
