// Stand-in for the Bukkit API (a Minecraft server): only the particles EnderTp uses.
package org.bukkit;

/**
 * Bukkit's Particle has many more values.
 */
public enum Particle {
    PORTAL, CHERRY_LEAVES
}
