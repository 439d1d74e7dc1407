package com.pelverix.util;

import android.graphics.Path;

/**
 * The wavy underline of the share pictures.
 */
public class LinePathUtil {

    /**
     * Adds a wave from (x1, y1) to (x2, y2) to the path: half waves of wavelength / 2, rising and
     * falling by amplitude around the line, the first one up when startDown is 0.
     */
    public static void addLinePath(Path path, float x1, float y1, float x2, float y2, float amplitude, float wavelength, int startDown) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        if (length <= 0 || wavelength <= 0) {
            return;
        }
        float ux = (x2 - x1) / length;
        float uy = (y2 - y1) / length;
        float half = wavelength / 2;
        float side = startDown == 0 ? -1 : 1;
        path.moveTo(x1, y1);
        for (float d = 0; d < length; d += half) {
            float end = Math.min(d + half, length);
            float mid = (d + end) / 2;
            float off = side * amplitude * 2 * (end - d) / half;
            path.quadTo(x1 + ux * mid - uy * off, y1 + uy * mid + ux * off, x1 + ux * end, y1 + uy * end);
            side = -side;
        }
    }
}
