package com.dornemex.util.ofd;

public class SvgUtil {
    /**
     * Millimetres to pixels at 96 dpi, the pixel size that Batik uses.
     */
    public static float getPxByMM(float mm) {
        return mm * 96f / 25.4f;
    }
}
