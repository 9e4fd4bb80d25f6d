package unnamed;

public class ImageDecodeRequest {
    // the ImageGenerator to tell of the image size, or null
    public Object generator;
}
