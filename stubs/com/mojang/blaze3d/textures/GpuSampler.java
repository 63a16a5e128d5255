// Stand-in for Blaze3D's GpuSampler: how a texture is sampled; here always nearest texel.
package com.mojang.blaze3d.textures;

public final class GpuSampler {
    public static final GpuSampler NEAREST = new GpuSampler();

    private GpuSampler() {
    }
}
