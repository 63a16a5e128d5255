// Stand-in for NeoForge's ServerStoppedEvent: posted on NeoForge.EVENT_BUS once the server has
// stopped.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {

    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
