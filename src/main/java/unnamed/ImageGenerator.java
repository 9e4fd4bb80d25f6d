package unnamed;

public class ImageGenerator {
    // the native image generator's address in the engine
    public long address;
}
