// Stand-in for Minecraft's Identifier: a namespaced id "namespace:path".
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class Identifier {

    private static final String DEFAULT_NAMESPACE = "minecraft";

    /** A JSON string "ns:path" (the namespace defaults to minecraft). */
    public static final Codec<Identifier> CODEC = new Codec<>() {
        @Override
        public DataResult<Identifier> parse(DynamicOps<JsonElement> ops, JsonElement input) {
            return input.isJsonPrimitive() && input.getAsJsonPrimitive().isString() ? read(input.getAsString())
                    : DataResult.error(() -> "Not a string: " + input);
        }

        @Override
        public DataResult<JsonElement> encodeStart(DynamicOps<JsonElement> ops, Identifier value) {
            return DataResult.success(new JsonPrimitive(value.toString()));
        }
    };

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Unlike the game's factories, which throw on characters an id may not hold, neither factory
     * here checks them.
     */
    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** Parses "ns:path" or "path"; fails on characters an id may not hold. */
    private static DataResult<Identifier> read(String text) {
        int colon = text.indexOf(':');
        // A leading colon leaves an empty namespace and fails here, while the game reads ":path"
        // as minecraft:path.
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+")
                ? DataResult.success(new Identifier(namespace, path))
                : DataResult.error(() -> "Not a valid id: " + text);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
