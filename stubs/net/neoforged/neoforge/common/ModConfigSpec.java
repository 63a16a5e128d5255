// Stand-in for NeoForge's ModConfigSpec: the values of a mod's config file, keyed by their sections and
// kept in their ranges, read from TOML through night-config. Comments are accepted and not kept: nothing
// here writes the file or shows them.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ModConfigSpec {

    private final List<IntValue> values;

    private ModConfigSpec(List<IntValue> values) {
        this.values = List.copyOf(values);
    }

    /** Every value, in definition order. */
    public List<IntValue> getValues() {
        return values;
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
        private final List<String> section = new ArrayList<>();

        /** The comment of the next section or value. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.removeLast();
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            IntValue value = new IntValue(List.copyOf(path), defaultValue, min, max);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    /** An int in a range; holds its default until a file is loaded. */
    public static final class IntValue {

        private final List<String> path;
        private final int defaultValue;
        private final int min;
        private final int max;
        private volatile int value;

        private IntValue(List<String> path, int defaultValue, int min, int max) {
            this.path = path;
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

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
