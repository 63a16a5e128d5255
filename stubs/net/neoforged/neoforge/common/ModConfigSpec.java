// Stand-in for NeoForge's ModConfigSpec: the values of a mod's config file, with their sections,
// comments and ranges, read from TOML through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModConfigSpec {

    private final List<IntValue> values;
    private final Map<List<String>, String> levelComments;

    private ModConfigSpec(List<IntValue> values, Map<List<String>, String> levelComments) {
        this.values = List.copyOf(values);
        this.levelComments = Map.copyOf(levelComments);
    }

    /** Every value, in definition order. */
    public List<IntValue> getValues() {
        return values;
    }

    /** The comment of a section (path of section names), or null. */
    public String getLevelComment(List<String> path) {
        return levelComments.get(path);
    }

    /**
     * Reads the file into the values. A missing file or key, a non-number or a number outside
     * the value's range gives the default.
     */
    public void load(Path file) {
        CommentedConfig config = new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING);
        for (IntValue value : values) {
            Object raw = config.get(value.path);
            value.value = raw instanceof Number n && n.longValue() >= value.min && n.longValue() <= value.max
                    ? n.intValue() : value.defaultValue;
        }
    }

    public static final class Builder {

        private final List<IntValue> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        /** The comment of the next section or value; lines joined with newlines. */
        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            if (comment != null) {
                levelComments.put(List.copyOf(section), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            section.removeLast();
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            IntValue value = new IntValue(List.copyOf(path), comment, defaultValue, min, max);
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, levelComments);
        }
    }

    /** An int in a range; holds its default until a file is loaded. */
    public static final class IntValue {

        private final List<String> path;
        private final String comment;
        private final int defaultValue;
        private final int min;
        private final int max;
        private volatile int value;

        private IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        public Integer get() {
            return value;
        }

        /** Section names then the key, e.g. {@code [world_loading, pregeneration_radius]}. */
        public List<String> getPath() {
            return path;
        }

        /** The comment lines joined with newlines, or null. */
        public String getComment() {
            return comment;
        }

        public int getDefault() {
            return defaultValue;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
