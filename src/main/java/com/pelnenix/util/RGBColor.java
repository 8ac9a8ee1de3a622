package com.pelnenix.util;

public final class RGBColor {

    private RGBColor() {
    }

    /** Perceived luminance below one half. */
    public static boolean isDark(int color) {
        // Reads the colour as 0xAARRGGBB and ignores alpha. Pure white gives luminance 1.0 and
        // pure red gives 0.299, so red counts as dark.
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        double luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255.0;
        return luminance < 0.5;
    }
}
