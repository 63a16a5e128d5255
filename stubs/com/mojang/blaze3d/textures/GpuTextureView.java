// Stand-in for Blaze3D's GpuTextureView: the texture as the GPU holds it, that is the pixels of the
// last upload (later edits of the image stay unseen until the next upload).
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.platform.NativeImage;

public final class GpuTextureView {
    private final String label;
    private final int width;
    private final int height;
    private final int[] pixels;
    private boolean closed;

    public GpuTextureView(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void upload(NativeImage image) {
        if (closed) throw new IllegalStateException("Texture " + label + " is closed");
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels[y * width + x] = image.getPixel(x, y);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int pixel(int x, int y) {
        if (closed) throw new IllegalStateException("Texture " + label + " is closed");
        return pixels[y * width + x];
    }

    public void close() {
        closed = true;
    }
}
