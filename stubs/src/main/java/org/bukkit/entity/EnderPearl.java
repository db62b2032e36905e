// Stand-in for the Bukkit API (a Minecraft server): a thrown pearl that flies straight on each
// tick until it is removed (it never lands).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class EnderPearl {
    private final Player shooter;
    private final Location location;
    private final Vector velocity;
    private boolean removed;

    public EnderPearl(Player shooter, Location location, Vector velocity) {
        this.shooter = shooter;
        this.location = location;
        this.velocity = velocity;
    }

    /** The thrower, as a projectile's source. */
    public Object getShooter() {
        return shooter;
    }

    public Location getLocation() {
        return location.copy();
    }

    public void remove() {
        removed = true;
    }

    /** One tick of flight; false once the pearl is removed. */
    public boolean fly() {
        location.add(velocity);
        return !removed;
    }
}
