// Stand-in for NeoForge's ServerStartingEvent: posted on NeoForge.EVENT_BUS while the server starts,
// after its levels exist.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {

    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
