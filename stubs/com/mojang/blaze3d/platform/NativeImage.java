// Stand-in for Blaze3D's NativeImage: an image in memory, ARGB pixels in a plain int array.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    /** Any use after closing fails, as the freed memory would. */
    @Override
    public void close() {
        pixels = null;
    }
}
