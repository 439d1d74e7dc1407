package com.pelverix.util;

/**
 * The name many screens use for {@link DroidUtil}.
 */
public class ActivityHelper extends DroidUtil {
}
