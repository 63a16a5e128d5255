// Stand-in for Minecraft's AbstractSliderButton: a value 0..1 set from where a click or drag lands
// along the widget; a changed value is applied, and the message refreshed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** The handle is this wide; its centre runs from x + 4 to x + width - 4. */
    private static final int HANDLE = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.clamp((mouseX - (getX() + HANDLE / 2.0)) / (width - HANDLE), 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics) {
        int handle = getX() + (int) (value * (width - HANDLE));
        graphics.fill(handle, getY(), handle + HANDLE, getY() + height, 0xFFA0A0A0);
    }
}
