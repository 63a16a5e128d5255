// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, each kind read through its codec
// from <data folder>/<namespace>/<path>.json on first use and written back there when dirty.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DimensionDataStorage {

    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> loaded = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(Identifier id) {
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /** The loaded data of this kind; else the saved one; else a fresh one. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) loaded.computeIfAbsent(type, this::read);
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.exists(file)) {
            return type.constructor().get();
        }
        try {
            return type.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(file))).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every dirty piece of data and marks it clean. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void saveAndJoin() {
        loaded.forEach((type, data) -> {
            if (data.isDirty()) {
                try {
                    Path file = file(type.id());
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, new GsonBuilder().setPrettyPrinting().create()
                            .toJson(((SavedDataType) type).codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow()));
                    data.setDirty(false);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }
}
