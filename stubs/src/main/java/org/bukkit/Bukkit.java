// Stand-in for the Bukkit API (a Minecraft server): static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    static void setServer(Server running) {
        // Each new Server replaces the last here; Bukkit's setServer throws once a server is
        // already set.
        server = running;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }

    /** The online player with this name, without regard to case, or null. */
    public static Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }
}
