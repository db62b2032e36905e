// Stand-in for the Bukkit API (a Minecraft server): only the colours EnderTp uses.
package org.bukkit;

public enum ChatColor {
    /**
     * Bukkit's ChatColor has many more values.
     */
    DARK_AQUA('3'), DARK_PURPLE('5'), GOLD('6'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
