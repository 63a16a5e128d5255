// Stand-in for Minecraft's Component: a piece of text, literal or a translation key with
// arguments, resolved from the en_us lang files on the classpath (the key itself when missing).
package net.minecraft.network.chat;

public interface Component {

    /** The text as shown, translations resolved and appended parts included. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
