package unnamed;

public final class ByteArrayJoiner {
    // joins the formatted bytes with the separator; the last argument is unused
    public static String joinToString(byte[] bytes, String separator, DigestByteFormatter formatter, int flags) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(formatter.format(bytes[i]));
        }
        return out.toString();
    }
}
