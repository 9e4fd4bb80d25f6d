package io.flutter.embedding.engine;

// Stand-in for Flutter's FlutterJNI: the engine's image-header callback keeps what it was given.
public final class FlutterJNI {
    public static long address;
    public static int width;
    public static int height;

    public static void nativeImageHeaderCallback(long imageAddress, int imageWidth, int imageHeight) {
        address = imageAddress;
        width = imageWidth;
        height = imageHeight;
    }
}
