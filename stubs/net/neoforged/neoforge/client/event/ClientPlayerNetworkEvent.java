// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client player's connection events; only
// logging out is posted here.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted on the game bus when the player leaves the world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
