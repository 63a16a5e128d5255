// Stand-in for Minecraft's client (the Minecraft class): the one client instance with its level,
// its current screen, its font and a queue of tasks for the client thread, run by the host.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public volatile @Nullable ClientLevel level;
    public @Nullable Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int guiWidth = 480;
    private int guiHeight = 270;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queues the task for the client thread, whichever thread calls. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client thread's turn: runs every queued task, returns how many. */
    public int runQueuedTasks() {
        int ran = 0;
        for (Runnable task; (task = tasks.poll()) != null; ran++) task.run();
        return ran;
    }

    /** The old screen is told it was removed; the new one is laid out for the window. */
    public void setScreen(@Nullable Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(guiWidth, guiHeight);
    }

    /** A new window size, in GUI pixels; the open screen is laid out again. */
    public void resizeDisplay(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) screen.resize(width, height);
    }

    /** One frame of the open screen, drawn into a fresh canvas of the window's size. */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 0f);
        return graphics;
    }
}
