package com.pelverix.core;

/**
 * The name the reader screens use for {@link ThemeManager}.
 */
public class SkinManager extends ThemeManager {
}
