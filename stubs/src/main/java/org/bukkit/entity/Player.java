// Stand-in for the Bukkit API (a Minecraft server): an online player. Messages are printed with
// the player's name before them, colour codes left out.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private Location location;

    public Player(String name, Location location) {
        this.name = name;
        // The UUID an offline-mode server derives from the name; online-mode servers use the
        // account's own.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** A fresh copy each call: changing it moves nobody until teleport. */
    public Location getLocation() {
        return location.copy();
    }

    /** Only sets the location; no event is fired. */
    public boolean teleport(Location location) {
        this.location = location.copy();
        return true;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(name + ": " + message);
    }
}
