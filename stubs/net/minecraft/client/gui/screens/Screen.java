// Stand-in for Minecraft's Screen: a titled page of widgets. Widgets are added in init (run on open
// and on every resize), get the mouse events first and are drawn by extractRenderState.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class Screen {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private @Nullable AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Lays the screen out for a size: the widgets are dropped and init adds them again. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        dragging = false;
        init();
    }

    public void resize(int width, int height) {
        init(width, height);
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The first widget that takes the click gets the focus, and the drag while the button is held. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                focused = widget;
                dragging = event.button() == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            return focused != null && focused.mouseReleased(event);
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : widgets) {
            if (widget.isMouseOver(mouseX, mouseY)) return widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return false;
    }
}
