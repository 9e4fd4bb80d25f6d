package unnamed;

import android.graphics.ImageDecoder;

public final class ImageDecoderCompat {
    // decodes into a software bitmap that the engine can read
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
