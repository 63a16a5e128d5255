// Stand-in for Minecraft's MutableComponent: a Component that more parts can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Carries no style, unlike Minecraft's MutableComponent, which keeps one for colour and
 * formatting.
 */
public final class MutableComponent implements Component {
    private final String text;
    private final Object @Nullable [] args; // null for a literal
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, Object @Nullable [] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(args == null ? text : Translations.format(text, args));
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }
}
