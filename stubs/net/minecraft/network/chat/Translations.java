// Stand-in for Minecraft's Language: the en_us lang files (assets/<namespace>/lang/en_us.json) found
// on the classpath, read once, over the few entries of the game's own lang file that the mod's screens
// name; and the %s / %1$s / %% argument format of translated text.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Translations {
    /** The game's own entries used here; the game's lang file itself is not on the classpath. */
    private static final Map<String, String> GAME = Map.of(
            "gui.done", "Done",
            "gui.cancel", "Cancel",
            "selectWorld.create", "Create New World");
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static volatile Map<String, String> table;

    private Translations() {
    }

    static String format(String key, Object[] args) {
        String pattern = table().getOrDefault(key, key);
        Matcher matcher = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                // An argument index past the end gives empty text here, while the game rejects the
                // pattern and shows it unformatted.
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component part ? part.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(out).toString();
    }

    private static Map<String, String> table() {
        if (table == null) {
            synchronized (Translations.class) {
                // The table is built once from en_us and never reloaded, while the game reads the
                // selected language from its resource packs and reloads it with them.
                if (table == null) table = load();
            }
        }
        return table;
    }

    // Every assets/*/lang/en_us.json in the classpath's folders and jars.
    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>(GAME);
        try {
            for (URL root : Collections.list(Translations.class.getClassLoader().getResources("assets"))) {
                if (root.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var entry : Collections.list(jar.entries())) {
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            read(jar.getInputStream(entry), entries);
                        }
                    }
                } else {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            read(Files.newInputStream(file), entries);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return entries;
    }

    private static void read(java.io.InputStream in, Map<String, String> entries) throws IOException {
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject()
                    .entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
