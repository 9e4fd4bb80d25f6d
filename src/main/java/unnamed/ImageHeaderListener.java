/*
 * Runs when ImageDecoder has read an image header. It asks for sRGB output, applies the shared
 * decoder settings, and, only while the request still holds a generator, passes the image's width
 * and height to the native side along with that generator's address.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
	public final ImageDecodeRequest request;

	public ImageHeaderListener(ImageDecodeRequest request) {
		this.request = request;
	}

	@Override
	public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
		decoder.setTargetColorSpace(ColorSpaceCompat.srgb());
		ImageDecoderCompat.configure(decoder);
		ImageGenerator generator = (ImageGenerator) request.generator;
		if (generator != null) {
			Size size = info.getSize();
			FlutterJNI.nativeImageHeaderCallback(
					generator.address,
					size.getWidth(),
					size.getHeight()
			);
		}

	}
}
