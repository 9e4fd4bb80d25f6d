package unnamed;

public final class DigestByteFormatter {
    // one byte as two lowercase hex digits
    public final String format(byte value) {
        return String.format("%02x", value & 0xff);
    }
}
