/*
 * Returns the platform's named sRGB ColorSpace through ColorSpace.get.
 */
package unnamed;

import android.graphics.ColorSpace;

public final class ColorSpaceCompat {
    public static ColorSpace srgb() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
}
