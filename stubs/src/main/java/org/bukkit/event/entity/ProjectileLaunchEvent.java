// Stand-in for the Bukkit API (a Minecraft server): a pearl has just been thrown.
package org.bukkit.event.entity;

import org.bukkit.entity.EnderPearl;

/**
 * Bukkit's takes any Projectile and is cancellable.
 */
public class ProjectileLaunchEvent {
    private final EnderPearl entity;

    public ProjectileLaunchEvent(EnderPearl entity) {
        this.entity = entity;
    }

    public EnderPearl getEntity() {
        return entity;
    }
}
