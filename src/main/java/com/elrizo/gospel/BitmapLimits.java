/*
 * Keeps, in two shared static fields, the drawable bitmap width and height, both 0 until recorded.
 */
package com.elrizo.gospel;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits {
    static int maxWidth;
    static int maxHeight;
}
