// Stand-in for Minecraft's DynamicTexture: an image in memory plus its GPU copy, refreshed by upload.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private final GpuTextureView view;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        pixels = new NativeImage(width, height, useCalloc);
        view = new GpuTextureView(label.get(), width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        view.upload(pixels);
    }

    public GpuTextureView getTextureView() {
        return view;
    }

    public GpuSampler getSampler() {
        return GpuSampler.NEAREST;
    }

    @Override
    public void close() {
        pixels.close();
        view.close();
    }
}
