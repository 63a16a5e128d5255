// Stand-in for Mojang's codec library (JsonOps): the plain JSON ops, carrying no extra context.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }
}
