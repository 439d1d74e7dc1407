package com.pelverix.util;

/**
 * The name many screens use for {@link LandOpener}.
 */
public class LandRouter extends LandOpener {
}
