// Stand-in for Minecraft's GuiGraphicsExtractor: instead of collecting draw calls for the GPU it paints
// fills, outlines and texture blits straight into an ARGB canvas (alpha blended, clipped to the
// scissor) and keeps the text lines drawn, so a frame can be saved as PNG and its text read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final int[] canvas;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> lines = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        this.canvas = new int[width * height];
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int[] clip = clip(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        for (int y = clip[1]; y < clip[3]; y++) {
            for (int x = clip[0]; x < clip[2]; x++) blend(x, y, color);
        }
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Scissors nest: each one is cut to the one before it. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(clip(x0, y0, x1, y1));
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Keeps the visible characters and marks them with a line under the text in its colour. */
    public void text(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        int[] clip = clip(x, y, x + font.width(string), y + font.lineHeight);
        if (clip[0] >= clip[2] || clip[1] >= clip[3]) return;
        int first = (clip[0] - x) / Font.CHAR_WIDTH;
        int last = (clip[2] - x + Font.CHAR_WIDTH - 1) / Font.CHAR_WIDTH;
        int[] points = string.codePoints().toArray();
        lines.add(new String(points, first, last - first));
        fill(x, y + font.lineHeight - 1, x + font.width(string), y + font.lineHeight, color);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }

    /** Draws the texture region u0..u1, v0..v1 (0 to 1) stretched over x0..x1, y0..y1, nearest texel. */
    public void blit(GpuTextureView view, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {
        int[] clip = clip(x0, y0, x1, y1);
        for (int y = clip[1]; y < clip[3]; y++) {
            float v = v0 + (y - y0 + 0.5f) / (y1 - y0) * (v1 - v0);
            int ty = Math.clamp((int) Math.floor(v * view.height()), 0, view.height() - 1);
            for (int x = clip[0]; x < clip[2]; x++) {
                float u = u0 + (x - x0 + 0.5f) / (x1 - x0) * (u1 - u0);
                int tx = Math.clamp((int) Math.floor(u * view.width()), 0, view.width() - 1);
                blend(x, y, view.pixel(tx, ty));
            }
        }
    }

    public int pixel(int x, int y) {
        return canvas[y * width + x];
    }

    /** The text of every line drawn (its characters inside the scissor), in drawing order. */
    public List<String> lines() {
        return List.copyOf(lines);
    }

    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, canvas, 0, width);
        return image;
    }

    public void writePng(Path file) {
        try {
            ImageIO.write(toImage(), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The rectangle cut to the canvas and the current scissor, as {x0, y0, x1, y1}.
    private int[] clip(int x0, int y0, int x1, int y1) {
        int[] outer = scissors.isEmpty() ? new int[] {0, 0, width, height} : scissors.peek();
        return new int[] {Math.max(x0, outer[0]), Math.max(y0, outer[1]),
                Math.max(Math.min(x1, outer[2]), outer[0]), Math.max(Math.min(y1, outer[3]), outer[1])};
    }

    private void blend(int x, int y, int color) {
        int alpha = color >>> 24;
        if (alpha == 0) return;
        int index = y * width + x;
        if (alpha == 255) {
            canvas[index] = color;
            return;
        }
        int under = canvas[index];
        int outAlpha = alpha + (under >>> 24) * (255 - alpha) / 255;
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int mixed = (((color >> shift) & 255) * alpha + ((under >> shift) & 255) * (255 - alpha)) / 255;
            rgb |= mixed << shift;
        }
        canvas[index] = outAlpha << 24 | rgb;
    }
}
