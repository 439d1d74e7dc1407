package com.pelverix.core;

import com.pelverix.base.SupperApplication;

/**
 * Sizes of the ad slots inside reader pages. Pictures keep a 16:9 shape; a multi-image ad shows
 * three pictures side by side.
 */
public class AdvSpace {

    private static int advWidth;

    public static void setAdvWidth(int width) {
        advWidth = width;
    }

    /** Height of the chapter-end slot for the width last set. */
    public static int getAdvHeight() {
        return advWidth * 9 / 16;
    }

    public static int getSingleImageHeight() {
        return SupperApplication.getScreenWidth() * 9 / 16;
    }

    public static int getMultiImageHeight() {
        return SupperApplication.getScreenWidth() / 3 * 9 / 16;
    }

    /** Width of a slot centred on the page: the screen width less a sixth on each side. */
    public static int getMiddleWidth() {
        return SupperApplication.getScreenWidth() * 2 / 3;
    }
}
